package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.apache.cordova.Bridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AppStartTest {

	@Test
	public void appStartsWithThePluginsOfConfig() throws Exception {
		assertEquals(GetseeApp.class, RuntimeEnvironment.getApplication().getClass());
		Bridge bridge = new Bridge(Robolectric.buildActivity(MainGetseeActivity.class).setup().get());
		assertNotNull(bridge.plugins().getPlugin("OrbotPlugin"));
		assertNotNull(bridge.plugins().getPlugin("MediaPlugin"));
		assertNotNull(bridge.plugins().getPlugin("DownloadPlugin"));
	}
}
