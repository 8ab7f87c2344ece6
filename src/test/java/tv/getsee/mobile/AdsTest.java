package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import standin.CatalogServer;
import tv.getsee.mobile.ads.Banner;

@RunWith(HostRunner.class)
public class AdsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private HttpServer catalog;
	private Host host;

	@Before
	public void setUp() throws Exception {
		catalog = CatalogServer.start(temp.getRoot(), 0);
		BuildConstants.CatalogServletHost = "http://127.0.0.1:" + catalog.getAddress().getPort();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		catalog.stop(0);
	}

	private View shownBanner() throws ReflectiveOperationException {
		Field field = MainGetseeActivity.class.getDeclaredField("banner");
		field.setAccessible(true);
		Banner<?> banner = (Banner<?>) field.get(host.main.get());
		return banner == null ? null : banner.getBannerView();
	}

	private void showGsBanner(int id) throws Exception {
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "showBanner", "[{\"obj_id\":\"gs\",\"type\":\"BANNER\",\"location\":\"12\",\"id\":\""
				+ id + "\",\"url\":\"http://127.0.0.1:1/ad.html\",\"clickUrl\":\"http://click.example/\",\"showPrice\":\"3\",\"clickPrice\":\"4\"}]"), 5000, "true,1"));
		host.run(200);
	}

	private boolean awaitStatistic(String part) throws Exception {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; host.run(100)) {
			synchronized (CatalogServer.STATISTICS) {
				for (String statistic : CatalogServer.STATISTICS) {
					if (statistic.contains(part)) {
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
		assertTrue(awaitStatistic("provider_id=5&stat_param=11&location=12"));
	}

	@Test
	public void aTouchOpensTheClickUrlAndSendsTheClickStatistic() throws Exception {
		showGsBanner(6);
		shownBanner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		String opened = null;
		for (long end = System.currentTimeMillis() + 5000; opened == null && System.currentTimeMillis() < end; ) {
			for (String event : host.step()) {
				opened = event.contains("click.example") ? event : opened;
			}
		}
		assertNotNull(opened);
		assertTrue(awaitStatistic("provider_id=6&stat_param=1&location=12"));
		assertTrue(awaitStatistic("provider_id=6&stat_param=3&location=12"));
	}

	@Test
	public void closeBannerHidesIt() throws Exception {
		showGsBanner(7);
		View view = shownBanner();
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "showBanner", "[{\"type\":\"BANNER\"}]"), 5000, "true,1"));
		host.run(200);
		assertEquals(View.GONE, view.getVisibility());
	}
}
