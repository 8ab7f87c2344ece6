/*
 * Tests notifications, push messages, search suggestions and the TV channel against a catalog
 * served over HTTP from a temporary folder. setUp writes the catalog's JSON files and starts
 * CatalogServer on a free port. It then points BuildConstants.CatalogServletHost at that port
 * before it builds the Host, and tearDown closes the host before stopping the server. Tests wait
 * by stepping the host in loops bounded by wall-clock time. Each pass scans the notification
 * manager's shadow or the TV provider's tables. Some tests rewrite catalog files between runs to
 * change what a later run sees.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.notification.FlurryMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.CatalogServer;

@RunWith(HostRunner.class)
public class NotificationsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Two slides, ids 42 and 43, spliced into anthologies.json and later cut down to one by the TV
	 * channel test.
	 */
	private static final String SLIDES = "[{\"id\":42,\"rusName\":\"Матрица\",\"description\":\"d\",\"posterURL\":\"http://c/p42.jpg\"},"
			+ "{\"id\":43,\"rusName\":\"Новинка года\",\"description\":\"n\",\"posterURL\":\"http://c/p43.jpg\"}]";

	private HttpServer catalog;
	private Host host;

	/**
	 * Writes UTF-8 JSON below the temporary root and creates parent folders first, so that nested
	 * names such as items/42.json work.
	 */
	private void write(String name, String json) throws Exception {
		File file = new File(temp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	@Before
	public void setUp() throws Exception {
		// Subscription 42 is unviewed and 7 is viewed, and 43 is listed as a new anthology. Items
		// 42 and 43 each get an item file.
		write("subscriptions.json", "{\"subscriptions\":{\"42\":{\"viewed\":false,\"lastUpdated\":100},\"7\":{\"viewed\":true,\"lastUpdated\":5}}}");
		write("new-anthologies.json", "{\"newAnthologies\":[43]}");
		write("items/42.json", "{\"id\":42,\"rusName\":\"Матрица\",\"type\":0}");
		write("items/43.json", "{\"id\":43,\"rusName\":\"Новинка года\",\"type\":1}");
		// Four items of types 0, 11, 6 and 1, timed by duration or chronometry. The suggestion
		// test reads their names, types and times back.
		write("anthologies.json", "{\"sections\":[{\"items\":[{\"id\":42,\"rusName\":\"Матрица\",\"description\":\"d\",\"coverMaxiURL\":\"http://c/1.jpg\",\"type\":0,\"releaseYear\":1999,\"duration\":\"2ч 16мин\"},"
				+ "{\"id\":44,\"rusName\":\"Мастер и Маргарита\",\"description\":\"a\",\"coverMaxiURL\":\"http://c/2.jpg\",\"type\":11,\"releaseYear\":2005,\"chronometry\":\"1ч 5мин\"},"
				+ "{\"id\":45,\"rusName\":\"Журнал\",\"type\":6,\"releaseYear\":2020},"
				+ "{\"id\":46,\"rusName\":\"Мамонты\",\"description\":\"m\",\"coverMaxiURL\":\"http://c/3.jpg\",\"type\":1,\"releaseYear\":2010,\"duration\":\"45мин\"}]}],\"slides\":" + SLIDES + "}");
		// Port 0 lets the server take any free port, and the real port is read back from its
		// address.
		catalog = CatalogServer.start(temp.getRoot(), 0);
		BuildConstants.CatalogServletHost = "http://127.0.0.1:" + catalog.getAddress().getPort();
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
		catalog.stop(0);
	}

	private Notification awaitNotification(String text) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			host.run(200);
			for (Notification n : shadowOf(Host.notificationManager()).getAllNotifications()) {
				if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
					return n;
				}
			}
		}
		return null;
	}

	/** The notification worker's run, at noon (it notifies from 09:00 to 22:59 only). */
	private void startNotificationService() {
		// This picks a zone whose local hour is 12 now, since with UTC hour h an offset of 12 − h
		// lands on noon. For example, at 15 UTC the offset is −3. At 00 UTC both branches give
		// +12.
		int hour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
		TimeZone.setDefault(TimeZone.getTimeZone(java.time.ZoneOffset.ofHours(hour > 0 ? 12 - hour : 12)));
		// profile-opts turns on the NEW_ANTHOLOGIES and SERIES notifications before the service
		// starts. Neither exec waits for its answer.
		host.bridge.exec("MediaPlugin", "setItem", "[\"profile-opts\",\"{\\\"notifications\\\":{\\\"NEW_ANTHOLOGIES\\\":true,\\\"SERIES\\\":true}}\"]");
		host.bridge.exec("MediaPlugin", "startNotificationService", "[[\"partner\"],\"tv.getsee.mobile\"]");
	}

	@Test
	public void startNotificationServiceNotifiesSubscriptionsAndNewAnthologies() throws Exception {
		startNotificationService();
		Notification subscription = awaitNotification("Подписка: Матрица");
		assertNotNull(subscription);
		assertNotNull(awaitNotification("Новинка: Новинка года"));
		// the user taps the subscription's notification; the page then asks what opened the app
		subscription.contentIntent.send();
		host.run(300);
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "getDataFromNotification", "[]"), 5000,
				"\"command\":\"openAnthology\"", "\\\"id\\\":42"));
	}

	/** A subscription whose details could not be had is notified by a later run, beside what is shown. */
	@Test
	public void aLaterRunRetriesASubscriptionAndKeepsTheShownNotifications() throws Exception {
		// an update of the subscription the device may have been told of before
		write("subscriptions.json", "{\"subscriptions\":{\"42\":{\"viewed\":false,\"lastUpdated\":200}}}");
		// Without item 42's file, the first run can show only the new anthology.
		new File(temp.getRoot(), "items/42.json").delete();
		startNotificationService();
		assertNotNull(awaitNotification("Новинка: Новинка года"));
		write("items/42.json", "{\"id\":42,\"rusName\":\"Матрица\",\"type\":0}");
		// The second run finds the item file again and notifies the subscription.
		startNotificationService();
		assertNotNull(awaitNotification("Подписка: Матрица"));
		List<String> shown = Host.notificationTexts();
		// Three texts are expected: the new-anthology notice from each run plus the subscription.
		// A count of 2 for that notice shows the first run's notification was kept.
		for (long end = System.currentTimeMillis() + 5000; shown.size() < 3 && System.currentTimeMillis() < end; shown = Host.notificationTexts()) {
			host.run(200);
		}
		assertEquals(3, shown.size());
		assertEquals(2, Collections.frequency(shown, "Новинка: Новинка года"));
	}

	@Test
	public void aPushedMessageShowsUnlessNewsAreOff() throws Exception {
		// The baseline count lets the later asserts count only the messages delivered here.
		int shown = shadowOf(Host.notificationManager()).getAllNotifications().size();
		FlurryMessaging.deliver(new FlurryMessage("GetSee", "Новости", Collections.<String, String>emptyMap()));
		assertEquals(shown + 1, shadowOf(Host.notificationManager()).getAllNotifications().size());
		// Once profile-opts sets NEWS to false, a plain message adds nothing. A message whose data
		// holds force still shows.
		DBDownloadInfoHelper.getInstance(RuntimeEnvironment.getApplication()).setProperty("profile-opts", "{\"notifications\":{\"NEWS\":false}}");
		FlurryMessaging.deliver(new FlurryMessage("GetSee", "Ещё", Collections.<String, String>emptyMap()));
		assertEquals(shown + 1, shadowOf(Host.notificationManager()).getAllNotifications().size());
		FlurryMessaging.deliver(new FlurryMessage("GetSee", "Важно", Collections.singletonMap("force", "y")));
		assertEquals(shown + 2, shadowOf(Host.notificationManager()).getAllNotifications().size());
		FlurryMessaging.setToken("token-1");
		// setToken stores the token in the flurry-token property.
		assertEquals("token-1", DBDownloadInfoHelper.getInstance(RuntimeEnvironment.getApplication()).getProperty("flurry-token"));
	}

	@Test
	public void searchSuggestionsComeFromTheCatalog() throws Exception {
		// The selection is " ?" with the letters as its argument. Three of the four catalog items
		// (ids 42, 44 and 46) match, and the rows come back in that order.
		Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://tv.getsee.mobile.searchable/search_suggest_query"), null, " ?", new String[] {"ма"}, null);
		assertEquals(3, rows.getCount());
		rows.moveToFirst();
		assertEquals("Матрица", rows.getString(rows.getColumnIndex("suggest_text_1")));
		assertEquals("video/mp4", rows.getString(rows.getColumnIndex("suggest_content_type")));
		// The duration text 2ч 16мин is taken as 2 hours 16 minutes: 136 min × 60,000 = 8,160,000
		// ms.
		assertEquals((2 * 60 + 16) * 60000L, rows.getLong(rows.getColumnIndex("suggest_duration")));
		rows.moveToNext();
		assertEquals("audio/mpeg", rows.getString(rows.getColumnIndex("suggest_content_type")));
		// Item 44 is type 11, so it is offered as audio/mpeg. Its chronometry of 1ч 5мин gives 65
		// × 60,000 = 3,900,000 ms.
		assertEquals(65 * 60000L, rows.getLong(rows.getColumnIndex("suggest_duration")));
		assertTrue(rows.getLong(rows.getColumnIndex("suggest_intent_data_id")) == 44);
		// minutes alone
		rows.moveToNext();
		assertEquals(45 * 60000L, rows.getLong(rows.getColumnIndex("suggest_duration")));
	}

	/** One column of a TV provider table, a row each. */
	private List<String> column(String table, String column) {
		List<String> values = new ArrayList<>();
		try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://android.media.tv/" + table), null, null, null, null)) {
			while (rows.moveToNext()) {
				values.add(rows.getString(rows.getColumnIndex(column)));
			}
		}
		return values;
	}

	@Test
	public void bootFillsTheChannelWithASlideAProgram() throws Exception {
		// QUERIED is static and shared across tests, so it is cleared first and the closing check
		// covers only this test's cursors.
		TvProvider.QUERIED.clear();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot is waited on for up to 15 s, until both slides appear as preview programs.
		for (long end = System.currentTimeMillis() + 15000; column("preview_program", "intent_uri").size() < 2 && System.currentTimeMillis() < end; ) {
			host.run(300);
		}
		assertEquals(2, column("preview_program", "intent_uri").size());
		assertEquals(Collections.singletonList("GetSee"), column("channel", "display_name"));

		// With a single slide left, a direct start of the recommendations service must remove the
		// other program.
		write("anthologies.json", "{\"sections\":[],\"slides\":[{\"id\":43,\"rusName\":\"Новинка года\",\"description\":\"n\",\"posterURL\":\"http://c/p43.jpg\"}]}");
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
				tv.getsee.mobile.tv.recommendations.services.ChannelsRecommendationsService.class));
		for (long end = System.currentTimeMillis() + 10000; column("preview_program", "intent_uri").size() > 1 && System.currentTimeMillis() < end; ) {
			host.run(300);
		}
		assertEquals(Collections.singletonList("getsee://anthologies/43"), column("preview_program", "intent_uri"));
		// the app has closed each cursor it had from the TV provider
		host.run(300);
		// Iterating a synchronizedList needs its lock held, or a cursor the app adds meanwhile
		// could break the loop.
		synchronized (TvProvider.QUERIED) {
			for (Cursor cursor : TvProvider.QUERIED) {
				assertTrue(cursor.isClosed());
			}
		}
	}
}
