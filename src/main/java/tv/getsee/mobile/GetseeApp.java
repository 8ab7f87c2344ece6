/*
 * Sets up process-wide services when the app starts: a first-run toast, a default
 * uncaught-exception handler, forwarding of the Firebase token to Flurry messaging, Flurry
 * analytics with a per-install user id, Mobster, and a rolling log file on the logback root
 * logger. The application context is saved in a static field for getAppContext. A synchronized
 * static map lets any code share constants by key. attachBaseContext installs MultiDex, and the
 * Android lifecycle calls it before onCreate.
 */
package tv.getsee.mobile;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import agency.mobster.Mobster;

import com.flurry.android.FlurryAgent;
import com.flurry.android.marketing.FlurryMarketingModule;
import com.flurry.android.marketing.FlurryMarketingOptions;
import com.flurry.android.marketing.messaging.FlurryMessaging;
import com.flurry.android.marketing.messaging.FlurryMessagingListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.flurry.GsFlurryMessagingListener;
import tv.getsee.mobile.workers.GetseeUncaughtExceptionHandler;

public class GetseeApp extends Application {

	/**
	 * Public so other classes can log through it.
	 */
	public static final Logger log = LoggerFactory.getLogger(GetseeApp.class);

	/**
	 * Set in onCreate; getAppContext returns null before that point.
	 */
	private static Context context;

	private static final String NOTIFICATION_CHANNEL_ID = "GsFlurryNotification";

	/**
	 * Guarded by its own monitor in addConstant and getConstant.
	 */
	private static final Map<String, Object> constants = new HashMap<>();

	@Override
	public void onCreate() {
		showFirstRunToast();
		super.onCreate();
 		// The default handler is replaced before any SDK setup runs.
 		Thread.setDefaultUncaughtExceptionHandler(new GetseeUncaughtExceptionHandler());
		context = getApplicationContext();

		// The token arrives asynchronously and only the success path is handled, so Flurry gets no
		// token when the lookup fails.
		Task<InstanceIdResult> firebaseTask = FirebaseInstanceId.getInstance().getInstanceId();
		firebaseTask.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String token = instanceIdResult.getToken();
				log.info("token: {}", token);
				// Setting token to Flurry class
				FlurryMessaging.setToken(token);
			}
		});

		// Create my custom flurryMessagingListener
		FlurryMessagingListener myFlurryMessagingListener = new GsFlurryMessagingListener(getApplicationContext());

		// Looks up the drawable named "icon" at run time; getIdentifier returns 0 if no such
		// resource exists.
		int iconCode = getResources().getIdentifier("icon", "drawable", getPackageName());

		FlurryMarketingOptions flurryMessagingOptions = new FlurryMarketingOptions.Builder()
				.setupMessagingWithAutoIntegration()
				.withDefaultNotificationChannelId(NOTIFICATION_CHANNEL_ID)
				.withDefaultNotificationIconResourceId(iconCode)
				.withDefaultNotificationIconAccentColor(ContextCompat.getColor(this, R.color.bright_blue))
				.withFlurryMessagingListener(myFlurryMessagingListener)
				.build();

		FlurryMarketingModule flurryMarketingModule = new FlurryMarketingModule(flurryMessagingOptions);

		String uuid = Utils.getUUID(this);

		log.debug("Flurry initialization with uuid  " + uuid);

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.withCaptureUncaughtExceptions(true)
				.withLogLevel(Log.VERBOSE)
				.withModule(flurryMarketingModule)
				.build(this, BuildConstants.FlurryProjectId);

		// Uses the same UUID that was logged above as the Flurry user id.
		FlurryAgent.setUserId(uuid);

		Mobster.init(BuildConstants.MobsterAppId);

		// A failure here only loses file logging; the rest of startup continues.
		try {
			initializeFileLogger();
		} catch (Exception e) {
			log.warn("Failed to initialize file logger because of {}", e);
		}

		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(getPackageName(),0);
			String version = pInfo.versionName;
			GetseeApp.log.info("*** GetSee app version: {} ****", version);
		} catch (PackageManager.NameNotFoundException e)
		{
			log.error("exception on request app version", e);
		}

		// The builder has no detections set, so the VM policy installed has no checks or
		// penalties.
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

		StrictMode.setVmPolicy(builder.build());
	}

	/**
	 * Synchronized on the map so concurrent puts and gets do not race on the HashMap.
	 */
	public static void addConstant(String key, Object value) {
		synchronized (constants) {
			constants.put(key, value);
		}
	}

	public static Object getConstant(String key) {
		synchronized (constants) {
			return constants.get(key);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex.install must follow super.attachBaseContext, because it needs the base context
		// attached.
		super.attachBaseContext(base);

		MultiDex.install(this);
	}

	public static Context getAppContext() {
		return GetseeApp.context;
	}

	/**
	 * Adds a size-triggered rolling file appender to the logback root logger. Once applog.log
	 * passes 10MB it is rolled to applog.1.log, and files up to applog.3.log are kept before the
	 * oldest is dropped. The cast requires logback to be the SLF4J binding; otherwise it throws,
	 * and onCreate logs a warning.
	 */
	private void initializeFileLogger() {
		File logDir = new File(Utils.getDefaultMediaDir(getBaseContext()),
				"/logs/tmp");

		logDir.mkdirs();
		File logFile = new File(logDir, "applog.log");
		File rolledFile = new File(logDir, "applog.%i.log");

		LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

		// setup FileAppender
		RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<ILoggingEvent>();
		appender.setContext(lc);
		appender.setFile(logFile.getAbsolutePath());
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(lc);
		// The policy needs its parent appender set before start, so it knows which file to roll.
		rollingPolicy.setParent(appender);
		rollingPolicy.setFileNamePattern(rolledFile.getAbsolutePath());
		rollingPolicy.setMinIndex(1);
		rollingPolicy.setMaxIndex(3);
		rollingPolicy.start();
		appender.setRollingPolicy(rollingPolicy);

		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		triggeringPolicy.setMaxFileSize(FileSize.valueOf("10MB"));
		triggeringPolicy.start();

		appender.setTriggeringPolicy(triggeringPolicy);

		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setPattern("%d %-5level [%thread] %class.%method:%line - %msg%n");
		encoder.setContext(lc);
		// The encoder and both policies are started before the appender, which relies on them once
		// it starts.
		encoder.start();
		appender.setEncoder(encoder);
		appender.start();

		// add the newly created appenders to the root logger;
		// qualify Logger to disambiguate from org.slf4j.Logger
		ch.qos.logback.classic.Logger root = lc.getLogger(Logger.ROOT_LOGGER_NAME);
		// Added alongside any existing root appenders, so every logger also writes to this file.
		root.addAppender(appender);
	}

	/**
	 * Shows a long toast once per install, then sets the boolean flag "beb" in the private "beb"
	 * preferences so it is not shown again.
	 */
	private void showFirstRunToast()
	{
		SharedPreferences sharedPreferences = getSharedPreferences("beb", MODE_PRIVATE);

		if (!sharedPreferences.getBoolean("beb", false)) {
			Toast.makeText(this, "Сделано для @SampleChannel (Telegram)", Toast.LENGTH_LONG).show();
			sharedPreferences.edit().putBoolean("beb", true).apply();
		}
	}

}
