package tv.getsee.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.Bridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What Android does for the app, and no more: it opens MainGetseeActivity and, between calls from
 * the page, runs the main looper, the services the app started (with the intents it started them
 * with) and the activities it started, and hands their results back to the one that asked.
 */
public class Host {

	public final ActivityController<MainGetseeActivity> main;
	public final Bridge bridge;
	private final Map<String, ServiceController<?>> services = new HashMap<>();
	private final List<ActivityController<?>> activities = new ArrayList<>();
	private final Map<Activity, Intent> requests = new HashMap<>();
	private final List<String> received = new ArrayList<>();
	private final Map<Integer, String> shownNotifications = new HashMap<>();
	private int startId;
	private long clock = System.currentTimeMillis();

	public Host() throws Exception {
		this(new Intent(RuntimeEnvironment.getApplication(), MainGetseeActivity.class));
	}

	/** Opened by this intent, as a notification's tap opens it. */
	public Host(Intent intent) throws Exception {
		// a device on Wi-Fi, with the disk space of this machine
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		File root = new File("/");
		ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / 4096), (int) (root.getFreeSpace() / 4096), (int) (root.getUsableSpace() / 4096));
		// the device's id
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// alarms go off when their time comes
		ShadowAlarmManager.setAutoSchedule(true);
		// a handheld (not in TV mode) that has Android TV's TV provider
		Robolectric.setupContentProvider(TvProvider.class, "android.media.tv");
		// the media player opens any source; no renderer decodes it, so every medium lasts 10 minutes
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// another app's web browser; Android's intent matching decides which intents reach it
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.BrowserActivity");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addCategory(Intent.CATEGORY_BROWSABLE);
		web.addDataScheme("http");
		web.addDataScheme("https");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(browser);
		packages.addIntentFilterForActivity(browser, web);
		main = Robolectric.buildActivity(MainGetseeActivity.class, intent).setup();
		bridge = new Bridge(main.get());
	}

	/** One pass; returns what it did, a line each. */
	public List<String> step() throws ReflectiveOperationException {
		List<String> events = new ArrayList<>();
		// the device's clock goes on as this machine's does
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
			ServiceController<?> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			ServiceController<?> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(android.app.Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		ShadowActivity shadowMain = shadowOf(main.get());
		List<Intent> forResult = new ArrayList<>();
		for (ShadowActivity.IntentForResult started; (started = shadowMain.getNextStartedActivityForResult()) != null; ) {
			events.add("started " + started.intent + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
			startActivity(started.intent, started.requestCode >= 0);
			forResult.add(started.intent);
		}
		for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
			// every start is listed here too: those for a result are running already
			if (!forResult.removeIf(intent::filterEquals)) {
				events.add("started " + intent);
				startActivity(intent, false);
			}
		}
		for (Iterator<ActivityController<?>> it = activities.iterator(); it.hasNext(); ) {
			ActivityController<?> controller = it.next();
			Activity activity = controller.get();
			if (activity.isFinishing()) {
				Intent request = requests.remove(activity);
				ShadowActivity shadow = shadowOf(activity);
				if (request != null) {
					events.add("result " + shadow.getResultCode() + " " + shadow.getResultIntent());
					shadowMain.receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
				}
				controller.pause().stop().destroy();
				it.remove();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		// what the status bar shows, a line each time a notification is posted or changes
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			Notification notification = posted.getNotification();
			String line = "notification " + posted.getId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (!line.equals(shownNotifications.put(posted.getId(), line))) {
				events.add(line);
			}
		}
		return events;
	}

	public static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The texts of the notifications shown. */
	public static List<String> notificationTexts() {
		List<String> texts = new ArrayList<>();
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			texts.add(String.valueOf(posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		return texts;
	}

	/** The user taps the notification shown under id: its content intent is sent. */
	public boolean tap(int id) throws PendingIntent.CanceledException {
		for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
			if (posted.getId() == id) {
				posted.getNotification().contentIntent.send();
				if ((posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
					notificationManager().cancel(posted.getTag(), id);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The user taps what shows text in the newest activity: a view (a button, a radio button) or a
	 * list's entry.
	 */
	public boolean click(String text) {
		List<Activity> open = activities();
		return click((open.isEmpty() ? main.get() : open.get(open.size() - 1)).getWindow().getDecorView(), text);
	}

	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			view.performClick();
			return true;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
					list.performItemClick(null, i, list.getItemIdAtPosition(i));
					return true;
				}
			}
			return false;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (click(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** The newest activity is made again, as a rotation of the screen does. */
	public void rotate() {
		ActivityController<?> controller = activities.get(activities.size() - 1);
		Intent request = requests.remove(controller.get());
		controller.recreate();
		if (request != null) {
			requests.put(controller.get(), request);
		}
	}

	/** The app ends: its activities and services are destroyed. */
	public void close() {
		for (ActivityController<?> controller : activities) {
			controller.pause().stop().destroy();
		}
		main.pause().stop().destroy();
		for (ServiceController<?> service : services.values()) {
			service.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The app's own activities start; another app's (a browser, a player) is only named. An intent for
	 * MainGetseeActivity (singleTop, on top) reaches it through onNewIntent and onResume.
	 */
	private void startActivity(Intent intent, boolean forResult) {
		Class<? extends Activity> type = null;
		try {
			if (intent.getComponent() != null) {
				type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			}
		} catch (ClassNotFoundException e) {
			type = null;
		}
		if (type == MainGetseeActivity.class) {
			main.pause().newIntent(intent).resume();
		} else if (type != null) {
			ActivityController<?> controller = Robolectric.buildActivity(type, intent).setup();
			activities.add(controller);
			if (forResult) {
				requests.put(controller.get(), intent);
			}
		}
	}

	/**
	 * What the user's browsing does in the newest activity's web view: Robolectric's WebView loads
	 * nothing, so the page's navigation to url is played to its client.
	 */
	public void navigate(String url) {
		WebView view = find(activities.get(activities.size() - 1).get().getWindow().getDecorView(), WebView.class);
		view.loadUrl(url);
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
	}

	/**
	 * The pages of the main activity's web views have loaded (Robolectric's WebView loads nothing, so
	 * their chrome clients are told).
	 */
	public void loaded() {
		loaded(main.get().getWindow().getDecorView());
	}

	private static void loaded(View view) {
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null
				&& shadowOf((WebView) view).getWebChromeClient() != null) {
			shadowOf((WebView) view).getWebChromeClient().onProgressChanged((WebView) view, 100);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			loaded(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The first view of the type in the tree. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The activities running besides the main one, newest last. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (ActivityController<?> controller : activities) {
			list.add(controller.get());
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T extends android.app.Service> T service(Class<T> type) {
		ServiceController<?> controller = services.get(type.getName());
		return controller == null ? null : (T) controller.get();
	}

	/** Steps for millis; what the plugins send back is kept for await. */
	public void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
			received.addAll(bridge.take());
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Steps until the plugins have sent back at least count messages, or timeoutMillis pass. */
	public List<String> await(int count, long timeoutMillis) throws Exception {
		List<String> messages = new ArrayList<>();
		long end = System.currentTimeMillis() + timeoutMillis;
		while (messages.size() < count && System.currentTimeMillis() < end) {
			step();
			messages.addAll(bridge.take());
			Thread.sleep(20);
		}
		return messages;
	}

	/**
	 * Steps until an answer to callbackId holding every one of parts comes, within timeoutMillis;
	 * returns it, or null. Answers that don't match are kept for later calls.
	 */
	public String await(String callbackId, long timeoutMillis, String... parts) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		do {
			step();
			received.addAll(bridge.take());
			for (Iterator<String> it = received.iterator(); it.hasNext(); ) {
				String message = it.next();
				boolean all = message.contains("'" + callbackId + "'");
				for (String part : parts) {
					all &= message.contains(part);
				}
				if (all) {
					it.remove();
					return message;
				}
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
