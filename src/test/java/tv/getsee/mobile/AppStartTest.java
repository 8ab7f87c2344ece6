/*
 * Checks how the app starts under HostRunner: each test builds a Host, which opens
 * MainGetseeActivity, either plainly or with a launch intent. The test then inspects the
 * application object, the bridge's plugin registry or logback's root logger. Every test assigns
 * host, so tearDown can close it.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(HostRunner.class)
public class AppStartTest {

	private Host host;

	@After
	public void tearDown() {
		// Destroys the extra activities, the main activity and every started service, then idles
		// the main looper.
		host.close();
	}

	@Test
	public void appStartsWithThePluginsOfConfig() throws Exception {
		host = new Host();
		assertEquals(GetseeApp.class, RuntimeEnvironment.getApplication().getClass());
		assertNotNull(host.bridge.plugins().getPlugin("OrbotPlugin"));
		assertNotNull(host.bridge.plugins().getPlugin("MediaPlugin"));
		assertNotNull(host.bridge.plugins().getPlugin("DownloadPlugin"));
	}

	@Test
	public void launchDataReachesThePageThroughGetIntent() throws Exception {
		// The extras stand in for what a notification's tap would carry, and Host opens the
		// activity with this intent.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainGetseeActivity.class)
				.putExtra("command", "openAnthology").putExtra("data", "{\"id\":42}");
		host = new Host(intent);
		host.bridge.exec("MediaPlugin", "getDataFromNotification", "[]");
		List<String> answer = host.await(1, 5000);
		// The data extra comes back escaped once more inside the answer, so the test looks for
		// {\"id\":42} with backslashes before the quotes.
		assertTrue(answer.toString(), answer.get(0).contains("openAnthology") && answer.get(0).contains("{\\\"id\\\":42}"));
	}

	@Test
	public void loggedErrorsGoToTheAnalyticsAppender() throws Exception {
		host = new Host();
		ch.qos.logback.classic.Logger root = ((ch.qos.logback.classic.LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory())
				.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
		assertTrue(root.getAppender("analytics") instanceof tv.getsee.mobile.loggers.AnalyticsAppender);
		assertTrue(root.getAppender("analytics").isStarted());
		// Nothing is asserted after this call; the test fails only if logging an error with a
		// throwable throws through the started appender.
		org.slf4j.LoggerFactory.getLogger(AppStartTest.class).error("reported", new IllegalStateException("x"));
	}
}
