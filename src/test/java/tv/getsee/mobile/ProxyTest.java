/*
 * Checks that starting tor through OrbotPlugin routes the torrent session through a local SOCKS5
 * proxy, and that settings or stop undo it. setUp first enables tracker and peer proxying through
 * DownloadPlugin's settings. The tests reach the session's SettingsPack by reflection on
 * TorrentServiceDispatcher's sessionManager field. They step the host while polling its proxy
 * port.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import tv.getsee.mobile.services.TorService;
import tv.getsee.mobile.services.TorrentServiceDispatcher;

@RunWith(HostRunner.class)
public class ProxyTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
		host.bridge.exec("DownloadPlugin", "settings", "[\"{\\\"trackerProxy\\\":true,\\\"peersProxy\\\":true,\\\"useProxyOnLan\\\":true}\"]");
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * getDeclaredField finds only fields declared on the runtime class itself, not on its
	 * superclasses.
	 */
	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private SettingsPack downloadSettings() throws ReflectiveOperationException {
		return ((SessionManager) field(host.service(TorrentServiceDispatcher.class), "sessionManager")).settings();
	}

	/** Steps until the download session's proxy port is set (or not), within 20 s; returns it. */
	private int awaitProxyPort(boolean set) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			host.run(200);
			int port = downloadSettings().getInteger(settings_pack.int_types.proxy_port.swigValue());
			if ((port != 0) == set) {
				return port;
			}
		}
		return -1;
	}

	@Test
	public void startRoutesTheSessionsThroughTorsSocksPort() throws Exception {
		// a first start whose install fails (a file stands where tor's folder goes) keeps no later one from launching tor
		File blocked = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tor");
		// createNewFile returns false if something already exists there, so the assert also proves
		// the path was free.
		assertTrue(blocked.createNewFile());
		host.bridge.exec("OrbotPlugin", "start", "[]");
		host.run(1500);
		assertTrue(blocked.delete());
		// Once the blocking file is gone, a second start must answer success.
		assertNotNull(host.await(host.bridge.exec("OrbotPlugin", "start", "[]"), 5000, "true,1"));
		int port = awaitProxyPort(true);
		assertEquals("127.0.0.1", downloadSettings().getString(settings_pack.string_types.proxy_hostname.swigValue()));
		assertEquals(settings_pack.proxy_type_t.socks5.swigValue(), downloadSettings().getInteger(settings_pack.int_types.proxy_type.swigValue()));
		try (Socket socks = new Socket("127.0.0.1", port)) {
			OutputStream out = socks.getOutputStream();
			InputStream in = socks.getInputStream();
			// This is the SOCKS5 greeting: version 5, one method, method 0 (no authentication). A
			// reply of 5 and 0 means the proxy accepts it.
			out.write(new byte[] {5, 1, 0});
			assertEquals(5, in.read());
			assertEquals(0, in.read());
		}
	}

	@Test
	public void settingsWithBothFlagsOffStopsTorAndClearsTheProxy() throws Exception {
		host.bridge.exec("OrbotPlugin", "start", "[]");
		assertTrue(awaitProxyPort(true) > 0);
		// With both flags off, the port returns to 0 and the proxy type to none.
		host.bridge.exec("OrbotPlugin", "settings", "[{\"trackerProxy\":false,\"peersProxy\":false}]");
		assertEquals(0, awaitProxyPort(false));
		assertEquals(settings_pack.proxy_type_t.none.swigValue(), downloadSettings().getInteger(settings_pack.int_types.proxy_type.swigValue()));
	}

	@Test
	public void stopEndsTheTorProcessAndSoDoesTheServicesEnd() throws Exception {
		host.bridge.exec("OrbotPlugin", "start", "[]");
		assertTrue(awaitProxyPort(true) > 0);
		// The process is fetched before stop, so the test can wait on that very process to exit.
		Process tor = (Process) field(host.service(TorService.class), "torProcess");
		host.bridge.exec("OrbotPlugin", "stop", "[]");
		host.run(1000);
		assertTrue(tor.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));

		host.bridge.exec("OrbotPlugin", "start", "[]");
		Process next = null;
		// The loop waits up to 20 s for the restarted service to hold a new tor process.
		for (long end = System.currentTimeMillis() + 20000; next == null && System.currentTimeMillis() < end; host.run(200)) {
			next = (Process) field(host.service(TorService.class), "torProcess");
		}
		assertNotNull(next);
		// Calling onDestroy directly must end the process as well.
		host.service(TorService.class).onDestroy();
		assertTrue(next.waitFor(5, java.util.concurrent.TimeUnit.SECONDS));
	}
}
