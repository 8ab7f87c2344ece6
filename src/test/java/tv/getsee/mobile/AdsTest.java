/*
 * Robolectric tests of the ad banners. They run in a Host with Cordova's bridge, one local HTTPS
 * ad server for the whole class, and a fresh catalog server for each test. Each test calls
 * MediaPlugin's showBanner through the bridge, then steps the host and polls the lists of requests
 * the servers record. The tests check loaded URLs, statistics lines, banner visibility and the
 * Mobster close flow.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import agency.mobster.InlineBanner;
import agency.mobster.Mobster;
import agency.mobster.extensions.CloseButton;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import standin.CatalogServer;
import standin.MobsterServer;
import tv.getsee.mobile.ads.Banner;

@RunWith(HostRunner.class)
public class AdsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Static because the ad server and its folder live for the whole class.
	 */
	private static File mobsterData;
	private static HttpsServer mobster;

	/** One ad server, at the address the app reads once (mobster.baseUrl, set in the pom). */
	@BeforeClass
	public static void startMobster() throws Exception {
		mobsterData = Files.createTempDirectory("mobster").toFile();
		String base = Mobster.getBaseUrl();
		// Its port comes from Mobster's base URL, so the app's requests reach it.
		mobster = MobsterServer.start(mobsterData, URI.create(base).getPort());
		// The ad answer has height 20, close_delay 0, a resource ending in banner.html and a
		// close_url ending in /closed, which the Mobster test checks in that order.
		Files.write(new File(mobsterData, "inline.json").toPath(), ("{\"height\":20,\"close_delay\":0,\"close_pos\":\"TOP_RIGHT\","
				+ "\"resource\":\"" + base + "banner.html\",\"close_url\":\"" + base + "closed\",\"banner_data\":{\"a\":1}}").getBytes(StandardCharsets.UTF_8));
		// the device trusts the ad server's certificate
		HttpsURLConnection.setDefaultSSLSocketFactory(MobsterServer.context(mobsterData).getSocketFactory());
	}

	@AfterClass
	public static void stopMobster() {
		mobster.stop(0);
	}

	private HttpServer catalog;
	private Host host;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes a free port. That port is written into the mutable
		// BuildConstants.CatalogServletHost so the app's statistics go to this test's server.
		catalog = CatalogServer.start(temp.getRoot(), 0);
		BuildConstants.CatalogServletHost = "http://127.0.0.1:" + catalog.getAddress().getPort();
		host = new Host();
	}

	@After
	public void tearDown() {
		// The host closes before its catalog server stops.
		host.close();
		catalog.stop(0);
	}

	private View shownBanner() throws ReflectiveOperationException {
		Field field = MainGetseeActivity.class.getDeclaredField("banner");
		field.setAccessible(true);
		// Reads the activity's private banner field; the result is null when no banner is shown.
		Banner<?> banner = (Banner<?>) field.get(host.main.get());
		return banner == null ? null : banner.getBannerView();
	}

	private void showGsBanner(int id) throws Exception {
		// Shows a GS banner at location 12 with the given id, a show price of 3 and a click price
		// of 4. host.await, given 5000 and "true,1", must return non-null, and then the host runs
		// for 200 ms.
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "showBanner", "[{\"obj_id\":\"gs\",\"type\":\"BANNER\",\"location\":\"12\",\"id\":\""
				+ id + "\",\"url\":\"http://127.0.0.1:1/ad.html\",\"clickUrl\":\"http://click.example/\",\"showPrice\":\"3\",\"clickPrice\":\"4\"}]"), 5000, "true,1"));
		host.run(200);
	}

	/** Steps until one of the entries a stand-in server took holds part, within 8 s. */
	private boolean awaitTaken(java.util.List<String> taken, String part) throws Exception {
		for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; host.run(100)) {
			// Locked because the servers add entries from their own threads while the test reads
			// them.
			synchronized (taken) {
				for (String entry : taken) {
					if (entry.contains(part)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Test
	public void gsBannerLoadsItsUrlAndSendsTheShowStatistic() throws Exception {
		showGsBanner(5);
		WebView view = (WebView) shownBanner();
		assertEquals("http://127.0.0.1:1/ad.html", shadowOf(view).getLastLoadedUrl());
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(awaitTaken(CatalogServer.STATISTICS, "provider_id=5&stat_param=11&location=12"));
	}

	@Test
	public void aTapOpensTheClickUrlAndSendsOneClickStatistic() throws Exception {
		showGsBanner(6);
		// Down, two moves and up, all at (1, 1), form a tap without movement.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			shownBanner().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		String opened = null;
		for (long end = System.currentTimeMillis() + 5000; opened == null && System.currentTimeMillis() < end; ) {
			// Each step's events are scanned until one mentions the click URL or 5 s pass.
			for (String event : host.step()) {
				opened = event.contains("click.example") ? event : opened;
			}
		}
		assertNotNull(opened);
		assertTrue(awaitTaken(CatalogServer.STATISTICS, "provider_id=6&stat_param=1&location=12"));
		assertTrue(awaitTaken(CatalogServer.STATISTICS, "provider_id=6&stat_param=3&location=12"));
		// One more second of running lets any repeated click statistic arrive before counting. The
		// trailing "&" keeps stat_param=11 entries out of the count.
		host.run(1000);
		int clicks = 0;
		synchronized (CatalogServer.STATISTICS) {
			for (String entry : CatalogServer.STATISTICS) {
				clicks += entry.contains("provider_id=6&stat_param=1&") ? 1 : 0;
			}
		}
		assertEquals(1, clicks);
	}

	@Test
	public void closeBannerHidesIt() throws Exception {
		showGsBanner(7);
		View view = shownBanner();
		// A second showBanner call with only a type and no obj_id must leave the earlier banner's
		// view GONE.
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "showBanner", "[{\"type\":\"BANNER\"}]"), 5000, "true,1"));
		host.run(200);
		assertEquals(View.GONE, view.getVisibility());
	}

	/** A device in a zone where it is now 15:00 or later asks for its ad at that local time. */
	@Test
	public void mobsterBannerFetchesItsAdAndItsCloseButtonClosesIt() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The offset is 15 minus the current UTC hour, with a sign and two digits: at 09:xx UTC it
		// is GMT+06:00 and at 20:xx UTC GMT-05:00, so local time is 15:xx either way.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - (int) (System.currentTimeMillis() / 3600000 % 24))));
		try {
			assertNotNull(host.await(host.bridge.exec("MediaPlugin", "showBanner",
					"[{\"obj_id\":\"mobster\",\"location\":\"13\",\"id\":\"8\",\"url\":\"PHASH8\"}]"), 5000, "true,1"));
			assertTrue(awaitTaken(MobsterServer.REQUESTS, "/app/ssp/inline?"));
			// Takes the newest recorded request.
			Matcher time = Pattern.compile("[?&]t=([^&]*)").matcher(MobsterServer.REQUESTS.get(MobsterServer.REQUESTS.size() - 1));
			assertTrue(time.find());
			// Parsed inside the try, while the shifted zone is still the default, so a time sent
			// in local time lands within 10 minutes of now.
			long asked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(URLDecoder.decode(time.group(1), "UTF-8")).getTime();
			assertTrue(time.group(1), Math.abs(asked - System.currentTimeMillis()) < 600000);
		} finally {
			TimeZone.setDefault(zone);
		}
		// phash comes from the banner's url field, PHASH8.
		assertTrue(awaitTaken(MobsterServer.REQUESTS, "phash=PHASH8"));
		assertTrue(awaitTaken(MobsterServer.REQUESTS, "appid=" + BuildConstants.MobsterAppId));
		host.run(500);
		WebView page = Host.find(shownBanner(), WebView.class);
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/banner.html"));
		host.loaded();
		host.run(500);
		CloseButton close = Host.find(shownBanner(), CloseButton.class);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertTrue(awaitTaken(MobsterServer.REQUESTS, "/closed"));
		// Closing loads about:blank into the banner's page.
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
		// the closed banner's worker ends with its activity
		Field worker = InlineBanner.class.getDeclaredField("bannerWorker");
		worker.setAccessible(true);
		// The worker thread is read from the InlineBanner that holds the page.
		Thread thread = (Thread) worker.get(page.getParent());
		host.main.get().finish();
		host.run(1500);
		// Waits up to 2 s for the thread to end after the activity finishes.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}
