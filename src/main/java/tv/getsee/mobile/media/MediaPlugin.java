/*
 * Connects the web layer's JavaScript actions to Android features: audio and video playback,
 * torrent streaming through TorrentServiceDispatcher, directory and browser pickers, key-value
 * properties kept by DBDownloadInfoHelper, and analytics events. Each execute call stores its
 * CallbackContext in callbacks under a new id. That id travels inside intents to activities and
 * services, and comes back through onActivityResult or a local broadcast, whose handler looks it
 * up and answers JavaScript. For video, playVideoLogic chooses between a downloaded file, the
 * torrent's own storage or a stream; a stream starts when the service broadcasts "stream-start"
 * and the ads flag is set. Player choice, media folder and hardware mode come from the
 * "profile-opts" JSON property, and playback positions are kept in the "play-position" property.
 */
package tv.getsee.mobile.media;

import android.app.Activity;
import android.app.UiModeManager;
import android.arch.core.util.Function;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.AbstractTorrentPlugin;
import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.Utils;
import tv.getsee.mobile.VkontakteActivity;
import tv.getsee.mobile.ads.BannerTypeEnum;
import tv.getsee.mobile.dirchooser.DirectoryChooserActivity;
import tv.getsee.mobile.dirchooser.StorageChooserActivity;
import tv.getsee.mobile.download.TorrentSearchCallback;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobile.download.jlibtorrent.DownloadState;
import tv.getsee.mobile.media.Apps.AppTypes;
import tv.getsee.mobile.media.Apps.IntentHandlerType;
import tv.getsee.mobile.services.TorrentServiceDispatcher;
import tv.getsee.mobile.utils.GetSeePathUtils;
import tv.getsee.mobile.utils.LogReporter;
import tv.getsee.mobile.utils.NameAnalyzer;
import tv.getsee.mobile.utils.SpaceChecker;
import tv.getsee.mobile.workers.NotificationWorker;

public class MediaPlugin extends AbstractTorrentPlugin {
    private static final Logger log = LoggerFactory.getLogger(MediaPlugin.class);
    /**
     * One shared single-thread scheduler runs the stream-start polling, and the object also serves
     * as the lock that guards the future field.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final String ANDROID = "android";
    private static final String HW_MODE = "hwMode";
    private static final String GS_BROWSER_SELECT = "gs.browser.select";
    private static final String APP_COMPONENT = "component";
    private static final String APP_NAME = "name";
    private static final String APP_TYPE = "type";
    /**
     * incrementAndGet makes the first id 1, so 0 and negative ids never match a registered
     * callback; handlers that read a missing "callback" extra as 0 or -1 simply find nothing.
     */
    private final AtomicLong callbackIdGenerator = new AtomicLong();
    /**
     * Final answers use remove so each context is answered once; progress answers use get together
     * with keepCallback so the JavaScript side keeps listening.
     */
    private final Map<Long, CallbackContext> callbacks = new ConcurrentHashMap<Long, CallbackContext>();
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to know
     * which flow a returning activity belongs to.
     */
    private static final int ACTIVITY_CODE_PLAY_MEDIA = 7;
    private static final int ACTIVITY_CODE_SELECT_DIR = 8;
    public static final int ACTIVITY_CODE_STREAM_TORRENT = 9;
    private static final int AUTH_VK = 11;
    private static final int YOUTUBE_VIDEO = 12;
    private static final int REQUEST_CODE_MY_PICK=13;
    private static final String BROWSER_NAME= "browser_name";
    /**
     * Component prefixes checked by initDefaultPlayerSettings; a component starting with MX_PRO
     * wins over one starting with MX_FREE.
     */
    public static final String MX_PRO = "com.mxtech.videoplayer.pro";
    public static final String MX_FREE = "com.mxtech.videoplayer.ad";
    /**
     * Set by initUtmSource from the saved postback file and added to every analytics event; it
     * stays null until a file with a non-null "GET_utm_source" has been read.
     */
    public static volatile String UTM_SOURCE;
    public static final String GETSEE_FILE_SERVICE = "tv.getsee.mobile.services.TorrentFileService";
    public static final String MAIN_GETSEE_ACTIVITY = "tv.getsee.mobile.MainGetseeActivity";
    public static final String TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER = "tv.getsee.mobile.media.MediaPlugin";
    public static final String TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE = "tv.getsee.mobile.services.StreamerService";
    /**
     * True from the start of playVideoLogic until a torrent is found or a local file is played;
     * cancelPlay uses it to choose which cancel event to log.
     */
    private final AtomicBoolean searchSources = new AtomicBoolean();
    /**
     * Cleared when a video request starts and set by the "adsFinished" action; the stream-start
     * poll waits for it before playing.
     */
    private final AtomicBoolean adsFinished = new AtomicBoolean();
    /**
     * Guards checkTokenSended so the token event is tried once per process after the persisted
     * flag has been read.
     */
    private final AtomicBoolean tokenSended = new AtomicBoolean();
    private final AtomicInteger notificationId = new AtomicInteger();
    /**
     * Last saved position for the current share and file, loaded by playVideoLogic and handed to
     * the embedded player as its start point.
     */
    private volatile int position;
    /**
     * currentShareId and fileIndex name the item being played, so onActivityResult can save the
     * returned position under the right keys.
     */
    private volatile Long currentShareId;
    private volatile Integer fileIndex;
    /**
     * Pending poll task for a stream start; read and replaced only while holding the scheduler
     * lock.
     */
    private ScheduledFuture<?> future;
    private GetSeePathUtils getSeePathUtils;
    /**
     * Handles broadcasts from the streamer service: "progress" updates, "exception" failures and
     * "stream-start" readiness, each tied to a JavaScript callback by the "callback" extra.
     */
    private volatile BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = "";
            // -2 is only a value for the error log if reading the extras fails; a missing
            // "callback" extra reads as -1, which matches no registered id.
            long id = -2;
            try {
                command = intent.getExtras().getString("command");
                id = intent.getExtras().getLong("callback", -1);
                log.info("received service command {}", command);
                if ("progress".equals(command)) {
                    int progress = intent.getExtras().getInt("progress");
                    // A value of 100 or more ends the request: the callback is removed and
                    // answered with true, then the dispatcher is told to stop sending progress.
                    // For example 100 closes the callback, while 99 takes the keep-alive branch
                    // below.
                    if(progress >= 100){
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null)
                            callback.sendPluginResult(new PluginResult(
                                    PluginResult.Status.OK, 
                                    true));
                        final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                        serviceIntent.putExtra("command", "stop-send-progress");
                        // startService goes through the Cordova thread pool so the broadcast
                        // handler returns without waiting on the service call.
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                cordova.getActivity().startService(serviceIntent);
                            }
                        });
                    }
                    else
                    {
                        // Values below 100 are sent with keepCallback set and the entry is read
                        // with get, so later progress broadcasts can still reach the same
                        // callback.
                        PluginResult result = new PluginResult(PluginResult.Status.OK,
                            progress);
                        result.setKeepCallback(true);
                        CallbackContext callback = callbacks.get(id);
                        if (callback != null)
                            callback.sendPluginResult(result);
                    }
                } else if ("exception".equals(command)) {
                    // Any failure reported by the service first stops the stream, then answers the
                    // callback with an error.
                    final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                    serviceIntent.putExtra("command", "stream-stop");
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            cordova.getActivity().startService(serviceIntent);
                        }
                    });
                    // The exception extra may be a numeric code or free text: "3" is sent as the
                    // integer 3, while text such as "timeout" fails Integer.valueOf and is sent as
                    // a string.
                    Object exceptionObj = intent.getExtras().get("exception");
                    try {
                        int exceptionCode = Integer.valueOf(exceptionObj.toString());
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null)
                            callback.error(exceptionCode);
                    }catch (NumberFormatException ex){
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null)
                            callback.error(exceptionObj.toString());
                    }

                } 

                else if ("stream-start".equals(command)) {
                   // Player type and URL are stored for playVideo, which runs later from the
                   // scheduled task rather than inside this handler.
                   streamPlayerType  = intent.getExtras().getString("playerType");
                   streamUrl = intent.getExtras().getString("url");
                   // Cancelling any earlier future keeps a single poll chain running when several
                   // stream-start broadcasts arrive in a row.
                   synchronized (scheduler) {
                    if (future != null) {
                        future.cancel(true);
                    }
                    // The task checks once a second and reschedules itself until the ads flag is
                    // set. Because it reschedules the same object, startTime keeps the first run's
                    // time. If the ads finish at 5 s the stream starts on the next tick; if they
                    // never finish, the check that finds more than 60 s gone does nothing and the
                    // chain stops without playing.
                    future = scheduler.schedule(new Runnable() {
                        private final Date startTime = Calendar.getInstance().getTime();
                        @Override
                        public void run() {
                                  synchronized (scheduler) {
                                        Date now = Calendar.getInstance().getTime();
                                        if (now.getTime() - startTime.getTime() <= 60 * 1000) {
                                            if (adsFinished.get()) {
                                                startStream();
                                            } else {
                                                future = scheduler.schedule(this, 1L, TimeUnit.SECONDS);
                                            }
                                        }
                                    }
                        }
                    }, 1L, TimeUnit.SECONDS);
                   }
                }
                else {
                    log.error("unknown service command {}", command);
                }
            } catch (Exception e) {
                log.error("command: {}, callback: {}", command, id, e);
            }

        }
    };



    /**
     * Only logs the intent; it is registered for GS_BROWSER_SELECT in onResume but not in
     * pluginInitialize.
     */
    private volatile BroadcastReceiver browserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log.info("intent received");
        }
    };

    /**
     * Forwards the bundle of a finished "downloadTorrentFile" request to onSearchTorrentCallback,
     * which finds the waiting search callback.
     */
    private volatile BroadcastReceiver fileServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                onSearchTorrentCallback(data);
            }
        }
    };

    /**
     * Asks the dispatcher to resume the torrent session on a pool thread, then plays the URL saved
     * from the stream-start broadcast.
     */
    private void startStream(){
        final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        serviceIntent.putExtra("command", "session-resume");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().startService(serviceIntent);
            }
        });
        playVideo();

    }

    /**
     * Search callbacks use their own id space: the generator starts at 1 and is pre-incremented,
     * so the first id is 2 and never equals the 0 that a missing extra reads as.
     */
    private Map<Long, TorrentSearchCallback> searchFileCallbacks = new ConcurrentHashMap<Long, TorrentSearchCallback>();
    private AtomicLong searchFileCallbackId = new AtomicLong(1);

    /**
     * Bundle from an app start through a notification; receiverFromMain writes it and
     * getDataFromNotification reads it, both while holding syncDataFromNotyfication.
     */
    private Bundle dataFromNotyfication;

    private NotificationCompat.Builder notificationBuilder;

    private DBDownloadInfoHelper dbHelper;

    /**
     * Starting value put into notificationId each time the plugin initialises.
     */
    private static final int FIRST_NOTIFICATION_ID = 20051;

    /**
     * Receives commands broadcast to the MAIN_GETSEE_ACTIVITY filter; only
     * "appStartFromNotification" is handled, the rest are logged.
     */
    private volatile BroadcastReceiver receiverFromMain = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                Bundle data = intent.getExtras();
                if (data != null) {
                    String command = data.getString("command");
                    if ("appStartFromNotification".equals(command)) {
                        // The data is stored and notify is called inside the same lock, so a
                        // thread waiting in getDataFromNotification wakes and sees the new bundle.
                        synchronized (syncDataFromNotyfication) {
                            dataFromNotyfication = data;
                            syncDataFromNotyfication.notify();
                        }
                    } else {
                        log.info("receiverFromMain receive strange command " + command);
                    }
                }
            } catch (Exception e) {
                log.error("receiverFromMain error", e);
            }
        }
    };
    /**
     * Written by the stream-start handler; playVideo() takes streamUrl once and clears it.
     */
    private String streamPlayerType;
    private String streamUrl;
    /**
     * Tracks whether the local receivers are registered, so onResume and onPause register and
     * unregister them only once per cycle.
     */
    private final AtomicBoolean broadcasterRegistered = new AtomicBoolean();


    /**
     * Parses the "profile-opts" property and returns the object stored under android and the
     * type's property name, such as the "player" entry written by initDefaultPlayerSettings. It
     * returns null for UNKNOWN or when no profile is stored, and throws JSONException when either
     * key is missing; callers catch that and fall back.
     */
    private JSONObject getAppHandlingOpts(AppTypes type) throws JSONException {
        JSONObject result = null;
        if (type != AppTypes.UNKNOWN) {
            String profileOpt = dbHelper.getProperty("profile-opts");
            if (profileOpt != null) {
                JSONObject opts = new JSONObject(profileOpt);
                JSONObject androidOpt = opts.getJSONObject(ANDROID);
                result = androidOpt.getJSONObject(type.getPropertyName());
            }
        }
        return result;
    }

    /**
     * Hardware mode sent to the embedded player: 1 unless "profile-opts" holds android.hwMode, and
     * also 1 if the JSON cannot be parsed.
     */
    private int getHwMode() {
        int result = 1;
        String profileOpt = dbHelper.getProperty("profile-opts");
        if (profileOpt != null) {
            try {
                JSONObject opts = new JSONObject(profileOpt);
                if (!opts.isNull(ANDROID)) {
                    JSONObject androidOpt = opts.getJSONObject(ANDROID);
                    if (!androidOpt.isNull(HW_MODE)) {
                        result = androidOpt.getInt(HW_MODE);
                    }
                }
            } catch (JSONException e) {
                log.warn("getHwMode exception: {}", e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * Turns the stored "type" integer for an app category into a handler kind. UNKNOWN, a missing
     * profile, a missing entry or any JSON error all give INTERNAL, so playback falls back to the
     * built-in player or streamer.
     */
    private IntentHandlerType getIntentHandlerType(AppTypes appType) {
        IntentHandlerType result;
        if (appType == AppTypes.UNKNOWN) {
            result = IntentHandlerType.INTERNAL;
        } else {
            try {
                JSONObject appTypeConfig = getAppHandlingOpts(appType);
                if (appTypeConfig == null) {
                    result = IntentHandlerType.INTERNAL;
                } else {
                    int type = appTypeConfig.getInt(APP_TYPE);
                    result = IntentHandlerType.fromInt(type);
                }
            } catch (JSONException e) {
                log.warn("exception on get profile settings", e);
                result = IntentHandlerType.INTERNAL;
            }

        }
        return result;
    }

    /**
     * Returns the stored "component" string for a category, or null for UNKNOWN, a missing profile
     * or any JSON error.
     */
    private String getAppComponent(AppTypes appType) {
        String result = null;
        if (appType != AppTypes.UNKNOWN) {
            try {
                JSONObject appTypeConfig = getAppHandlingOpts(appType);
                if (appTypeConfig != null) {
                    result = appTypeConfig.getString(APP_COMPONENT);
                }
            } catch (JSONException e) {
                log.warn("exception on get profile settings", e);
            }
        }
        return result;
    }

    @Override
    protected void pluginInitialize() {
        // Setup order matters: path utils and the UTM source come first so the start event already
        // carries utm_source.
        super.pluginInitialize();
        getSeePathUtils = new GetSeePathUtils(cordova.getActivity());
        initUtmSource();
        FlurryAgent.logEvent("Android:App:Started", Collections.singletonMap("utm_source", UTM_SOURCE));

        Context context = cordova.getActivity().getApplicationContext();
        log.info("context: " + context);
        Resources resources = context.getResources();
        log.info("resources: " + resources);
        String packageName = context.getPackageName();
        log.info("packageNameL " + packageName);
        // The notification icon is looked up by name at run time; getIdentifier returns 0 when no
        // drawable named "icon" exists.
        int resId = resources.getIdentifier("icon", "drawable", packageName);
        log.info("iconCode " + resId);
        NotificationManagerCompat.from(context);
        notificationBuilder = new NotificationCompat.Builder(cordova.getActivity().getApplicationContext());
        notificationBuilder.setSmallIcon(resId);
        notificationBuilder.setContentTitle("GetSee");
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setAutoCancel(false);
        // Notification grouping is set only on API level 24 and later.
        if (Build.VERSION.SDK_INT >= 24) {
            notificationBuilder.setGroup("GetSeeNotificationWork");
            notificationBuilder.setGroupSummary(true);
        }
        // Notification ids restart from the fixed first value on each initialisation.
        notificationId.set(FIRST_NOTIFICATION_ID);
        dataFromNotyfication = null;
        // Marks the receivers as registered so the first onResume does not register them again;
        // browserReceiver is left out here and added only by onResume.
        broadcasterRegistered.set(true);
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(
                this.receiverFromMain, new IntentFilter(MediaPlugin.MAIN_GETSEE_ACTIVITY));
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(
                this.receiver, new IntentFilter(MediaPlugin.TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE));
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(
                this.fileServiceReceiver, new IntentFilter(MediaPlugin.GETSEE_FILE_SERVICE));
        // The field was cleared a few steps earlier, so this check always passes here and a
        // "getIntent" command is broadcast to the MEDIA_PLUGIN filter on every initialisation.
        if (dataFromNotyfication == null) {
            Intent intent = new Intent(MediaPlugin.TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER);
            intent.putExtra("command", "getIntent");
            LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
        }

        // dbHelper must be set before initDefaultPlayerSettings, which reads and writes
        // "profile-opts" through it.
        dbHelper = DBDownloadInfoHelper.getInstance(cordova.getActivity().getApplicationContext());
        // The connectivity manager is used later by playVideoLogic to read the active network type
        // and by saveLogs to collect network data.
        connectivityManager = (ConnectivityManager) cordova.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        initDefaultPlayerSettings();
    }

    /**
     * Runs only when no "profile-opts" exists yet. It looks for an installed player whose
     * component starts with MX_PRO or MX_FREE and stores it as the DEFAULT player. For example,
     * with components [free/.A, pro/.B] the free one is picked first, then replaced by the pro one
     * and the loop stops.
     */
    private void initDefaultPlayerSettings(){
        String config = dbHelper.getProperty("profile-opts");
        if (config == null){
            Map<String, String> players = getApps(AppTypes.PLAYERS);
            Set<String> components = players.keySet();
            String pkgForUse = null;
            for (String component : components) {
                // Break on the first MX_PRO match; an MX_FREE match is only remembered, so a later
                // MX_PRO entry can still replace it.
                if (component.startsWith(MX_PRO)) {
                    pkgForUse = component;
                    break;
                }
                if (component.startsWith(MX_FREE)) {
                    pkgForUse = component;
                }
            }
            if (pkgForUse != null) {
                try {
                    JSONObject appConfig = new JSONObject();
                    // The handler kind is stored as the enum ordinal, the same integer
                    // getIntentHandlerType later reads back from "type".
                    appConfig.put(APP_TYPE, IntentHandlerType.DEFAULT.ordinal());
                    appConfig.put(APP_NAME, players.get(pkgForUse));
                    appConfig.put(APP_COMPONENT, pkgForUse);

                    JSONObject playerConfig = new JSONObject();
                    playerConfig.put("player", appConfig);

                    JSONObject opts = new JSONObject();
                    opts.put(ANDROID, playerConfig);
                    // The new profile holds only android.player; there is no mediaFolder, so
                    // streaming uses the default media directory until one is set.
                    dbHelper.setProperty("profile-opts", opts.toString());
                } catch (JSONException e) {
                    log.warn("initDefaultPlayerSettings JSONException: {}", e);
                }

            }
        }
    }

    /**
     * Registers all four receivers again, including browserReceiver, when onPause unregistered
     * them.
     */
    @Override
    public void onResume(boolean multitasking) {
        if (!broadcasterRegistered.get()) {
            log.info("register  BroadcastReceiver");
            broadcasterRegistered.set(true);
            LocalBroadcastManager localBroadcasterManager = LocalBroadcastManager.getInstance(cordova.getActivity());
            localBroadcasterManager.registerReceiver(this.receiverFromMain, new IntentFilter(MediaPlugin.MAIN_GETSEE_ACTIVITY));
            localBroadcasterManager.registerReceiver(this.receiver, new IntentFilter(MediaPlugin.TV_GETSEE_MOBILE_SERVICES_TORRENT_STREAMER_SERVICE));
            localBroadcasterManager.registerReceiver(this.browserReceiver, new IntentFilter(GS_BROWSER_SELECT));
            localBroadcasterManager.registerReceiver(this.fileServiceReceiver,
                    new IntentFilter(MediaPlugin.GETSEE_FILE_SERVICE));
        }
        super.onResume(multitasking);

        log.info("stream: stream-vlc: media-plugin resume");
    }

    /**
     * Unregisters the receivers while the activity is paused, so service broadcasts sent in that
     * time are not handled. LocalBroadcastManager simply returns for a receiver it does not hold,
     * which covers browserReceiver never having been registered.
     */
    @Override
    public void onPause(boolean multitasking) {

        super.onPause(multitasking);
        if (broadcasterRegistered.get()) {
            broadcasterRegistered.set(false);
            log.info("unregister  BroadcastReceiver");
            LocalBroadcastManager localBroadcasterManager = LocalBroadcastManager.getInstance(cordova.getActivity());
            if (this.receiverFromMain != null) {
                localBroadcasterManager.unregisterReceiver(this.receiverFromMain);
            }
            if (this.receiver != null) {
                localBroadcasterManager.unregisterReceiver(this.receiver);
            }
            if (this.browserReceiver != null) {
                localBroadcasterManager.unregisterReceiver(this.browserReceiver);
            }
            if(this.fileServiceReceiver != null) {
                localBroadcasterManager.unregisterReceiver(this.fileServiceReceiver);
            }
            }
        log.info("stream: stream-vlc: media-plugin pause");
    }

    /**
     * Reads "postback_json" from the default media directory and takes its GET_utm_source value.
     * If the file is missing or the key is null the previous UTM_SOURCE stays; parse errors are
     * logged with the raw content.
     */
    private void initUtmSource() {
        String content = null;
        try {
            File contentFile = new File(Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath() + "/postback_json");
            if (contentFile.exists()) {
                content = FileUtils.readFileToString(contentFile, Charset.defaultCharset());
                JSONObject data = new JSONObject(content);
                if (!data.isNull("GET_utm_source")) {
                    UTM_SOURCE = data.getString("GET_utm_source");
                }
            }
        } catch (Exception ex) {
            log.error("exception on init utm source from json {}", content, ex);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info("stream: stream-vlc: media-plugin destroy");
    }

    /**
     * Every action gets a fresh id and a callbacks entry before dispatch, even actions that never
     * answer, such as vkLogoutEvent, minimizeApp or adsFinished. A false return lets Cordova
     * report the action as not handled; unknown actions also get an explicit error.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        log.info("handle incoming request. {} {}", action, args);
        boolean result = true;
        long callbackId = callbackIdGenerator.incrementAndGet();
        callbacks.put(callbackId, callbackContext);
        if ("logEvent".equals(action)) {
            result = logEvent(args, callbackId);
        } else if ("saveLogs".equals(action)) {
            result = saveLogs(args, callbackId);
        } else if ("gaLogEvent".equals(action)) {
            result = gaLogEvent(args, callbackId);
        } else if ("gaBusinessEvent".equals(action)) {
            result = gaBusinessEvent(args, callbackId);
        } else if ("vkLogEvent".equals(action)) {
            // The VK flow reads the app id and auth URL from args 2 and 3, and passes the callback
            // id so the AUTH_VK result can find the waiting context.
            Intent in = new Intent(cordova.getActivity(), VkontakteActivity.class);
            // vkAppId, vkAuthUrl
            in.putExtra("vkAppId", args.getString(2));
            in.putExtra("vkAuthUrl", args.getString(3));
            in.putExtra("callback", callbackId);
            cordova.startActivityForResult(this, in, AUTH_VK);
        } else if ("vkLogoutEvent".equals(action)) {
            // Clears every WebView cookie for the app as a logout; no answer is sent to the
            // callback.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        } else if ("playAudio".equals(action)) {
            result = playAudio(args, callbackId);
        } else if ("playVideo".equals(action)) {
            result = playVideoLogic(args, callbackId);
        } else if ("cancelPlay".equals(action)) {
            result = cancelPlay();
        } else if ("playYoutube".equals(action)) {
            result = playYoutube(args, callbackId);
        } else if ("openUrl".equals(action)) {
            result = openUrl(args, callbackId);
        } else if ("selectDir".equals(action)) {
            result = selectDir(args, callbackId);
        } else if ("defaultMediaFolder".equals(action)) {
            result = defaultDir(args, callbackId);
        } else if ("getPostbackData".equals(action)) {
            result = getPostbackData(args, callbackId);
        } else if ("showBanner".equals(action)) {
            result = this.showBanner(args, callbackId);
        } else if ("startNotificationService".equals(action)) {
            result = this.startNotificationService(args, callbackId);
        } else if ("stopNotificationService".equals(action)) {
            result = this.stopNotificationService(args, callbackId);
        } else if ("sendConstants".equals(action)) {
            result = this.sendConstants(args, callbackId);
        } else if ("getDataFromNotification".equals(action)) {
            result = this.getDataFromNotification(callbackId);
        } else if ("minimizeApp".equals(action)) {
            result = this.minimizeApp();
        } else if ("postback_json".equals(action)) {
            result = this.storePostback(args);
        } else if ("setItem".equals(action)) {
            result = this.setItem(args, callbackId);
        } else if ("getItem".equals(action)) {
            result = this.getItem(args, callbackId);
        } else if ("getItems".equals(action)) {
            result = this.getItems(callbackId);
        } else if ("removeItem".equals(action)) {
            result = this.removeItem(args, callbackId);
        } else if ("adsFinished".equals(action)) {
            result = this.adsFinished();
        } else if ("isCurrentDeviceTv".equals(action)) {
            result = this.isCurrentDeviceTv(callbackId);
        } else if ("getDeviceDiagonal".equals(action)) {
            result = this.getDeviceDiagonal(callbackId);
        } else if ("getAppsList".equals(action)) {
            result = this.getAppsList(args, callbackId);
        } else if ("shareLink".equals(action)) {
            result = this.shareLink(args, callbackId);
        } else {
            log.warn("MediaPlugin. {} is not a supported method.", action);
            callbackContext.error("MediaPlugin." + action + " is not a supported method.");
            result = false;
        }
        return result;
    }

    /**
     * Offers the URL in args[0] to any app that takes plain-text ACTION_SEND, through a system
     * chooser. It answers OK when such an app exists, INVALID_ACTION with a user message when none
     * does, and ERROR when the argument is missing.
     */
    private boolean shareLink(JSONArray args, long callbackId) {
        boolean result = false;
        try {
            String url = args.getString(0);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            Activity activity = cordova.getActivity();
            if (shareIntent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(Intent.createChooser(shareIntent, "Share URL"));
                sendResult(new PluginResult(
                        PluginResult.Status.OK), callbackId);
                result = true;
            } else {
                sendResult(new PluginResult(
                        PluginResult.Status.INVALID_ACTION,
                        "Нет приложения, способного обработать ссылку."), callbackId);
            }
        } catch (JSONException e) {
            log.warn("incorrect args in shareLink: {}", args);
            sendResult(new PluginResult(
                    PluginResult.Status.ERROR), callbackId);
        }
        return result;
    }

    /**
     * Removes and answers the callback for an id; returns false when the id is unknown or was
     * already answered.
     */
    private boolean sendResult(PluginResult result, long callbackId) {
        boolean sent;
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback == null) {
            sent = false;
        } else {
            callback.sendPluginResult(result);
            sent= true;
        }
        return sent;
    }

    /**
     * Takes the callback out at once and builds the list on a pool thread. args[0] picks the app
     * category; the answer is a JSON array of {name, component} objects, and any failure,
     * including a bad argument, is answered with INVALID_ACTION.
     */
    private boolean getAppsList(final JSONArray args, final long callbackId) {
        boolean result;
        final CallbackContext callback = callbacks.remove(callbackId);
        if (callback == null) {
            result = false;
        } else {
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int typeId = args.getInt(0);
                        AppTypes appType = AppTypes.fromInt(typeId);
                        Map<String, String> apps = getApps(appType);
                        JSONArray appList = new JSONArray();
                        Set<String> components = apps.keySet();
                        for (String key : components) {
                            JSONObject app = new JSONObject();
                            app.put(APP_NAME, apps.get(key));
                            app.put(APP_COMPONENT, key);
                            appList.put(app);
                        }
                        callback.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK, 
                                appList));
                    } catch (Exception e) {
                        callback.sendPluginResult(new PluginResult(
                                PluginResult.Status.INVALID_ACTION));
                        log.warn("getAppsList exception", e);
                    }
                }
            });
            result = true;
        }
        return result;
    }

    /**
     * Lists activities that can open an http URI with the category's MIME type, keyed by flattened
     * short component, e.g. "com.example/.PlayerActivity", mapped to the app label. LinkedHashMap
     * keeps PackageManager's order, and a repeated component keeps one entry. UNKNOWN gives an
     * empty map.
     */
    private Map<String, String> getApps(AppTypes appType) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (appType == AppTypes.UNKNOWN) {
            log.warn("Unsupported type: {}", appType.name());
        } else {
            intent.setDataAndType(Uri.parse("http://"), appType.getMime());
            PackageManager pm = cordova.getActivity().getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
            for (ResolveInfo info : list) {
                ActivityInfo activity = info.activityInfo;
                ApplicationInfo app = activity.applicationInfo;
                String appLabel = pm.getApplicationLabel(app).toString();
                ComponentName componentName = new ComponentName(app.packageName, activity.name);
                String componentString = componentName.flattenToShortString();
                result.put(componentString, appLabel);
            }
        }
        return result;
    }

    /**
     * Answers true only when UiModeManager reports television mode; returns false when the
     * callback was already gone.
     */
    private boolean isCurrentDeviceTv(long callbackId) {
        boolean result = false;
        UiModeManager uiModeManager = (UiModeManager) cordova.getActivity().getSystemService(Context.UI_MODE_SERVICE);
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                //TV device
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK, 
                        true));
            } else {
                //Other device
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK, 
                        false));
            }
            result = true;
        }

        return result;
    }

    /**
     * Computes the screen diagonal in inches from the pixel size and the physical dpi on each
     * axis, sent as a string. For 1080×1920 pixels at 440 dpi: 2.45² + 4.36² ≈ 25.07, so the
     * result is about 5.0. The int divided by the float dpi gives a float division.
     */
    private boolean getDeviceDiagonal(long callbackId) {
        boolean result;
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback == null) {
            result = false;
        } else {
            try {
                Display display = cordova.getActivity().getWindowManager().getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                // widthPixels is an int and xdpi a float, so this divides in floating point and
                // keeps the fraction.
                double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
                double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
                double screenInches = Math.sqrt(x + y);
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK, 
                        String.valueOf(screenInches)));
            } catch (Exception e) {
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, 
                        e.toString()));
            }
            result = true;
        }
        return result;
    }

    /**
     * Sets the flag the stream-start poll waits for; returns without answering the callback.
     */
    private boolean adsFinished() {
        adsFinished.set(true);
        return true;
    }

    /**
     * Double-checked once-only send of the stored push token with the given uuid. The persisted
     * "flurry-token-sended" flag is read inside the lock, and it is set to "true" before the token
     * is checked, so a missing token also counts as the one attempt.
     */
    private void checkTokenSended(String uuid) {
        if (uuid != null && !tokenSended.get()) {
            synchronized (tokenSended) {
                if (!tokenSended.get()) {
                    tokenSended.set("true".equals(dbHelper.getProperty("flurry-token-sended")));
                    if (!tokenSended.get()) {
                        String token = dbHelper.getProperty("flurry-token");
                        tokenSended.set(true);
                        dbHelper.setProperty("flurry-token-sended", "true");
                        if (token != null) {
                            Map<String, String> data = new HashMap<String, String>();
                            data.put("flurry-token", token);
                            data.put("uuid", uuid);
                            FlurryAgent.logEvent("push::flurry::token", data);
                        }
                    }
                }
            }
        }
    }

    /**
     * A "uuid" key first triggers the token check with the new value; the property is stored only
     * while the callback is still registered, which it is right after execute.
     */
    private boolean setItem(JSONArray args, long callbackId) throws JSONException {
        if ("uuid".equals(args.getString(0))) {
            checkTokenSended(args.getString(1));
        }
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            dbHelper.setProperty(args.getString(0), args.getString(1));
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Answers with the stored string for args[0]; a missing key is sent as a null message.
     */
    private boolean getItem(JSONArray args, long callbackId) throws JSONException {
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            String property = dbHelper.getProperty(args.getString(0));
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, 
                    property));
        }
        return true;
    }

    /**
     * Answers with all stored properties as one JSON object; a null map becomes an empty object.
     */
    private boolean getItems(long callbackId) {
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            Map<String, String> props = dbHelper.getProperties();
            JSONObject propsObj = props == null ? new JSONObject() : new JSONObject(props);
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, 
                    propsObj));
        }
        return true;
    }
    private boolean removeItem(JSONArray args, long callbackId) throws JSONException {
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            String key = args.getString(0);
            dbHelper.removeProperty(key);
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Writes args[0] as bytes in the platform default charset to "postback_json", then re-reads it
     * with initUtmSource. The re-read runs even when writing failed, so the old UTM value stays in
     * that case.
     */
    private boolean storePostback(JSONArray args) {
        try {
            String content = args.getString(0);
            byte[] bytes = content.getBytes();
            FileOutputStream fileOutput = new FileOutputStream(Utils.getDefaultMediaDir(
                            cordova.getActivity()).getAbsolutePath() + "/postback_json");
            fileOutput.write(bytes);
            fileOutput.close();
        }catch (Exception ex){
            log.error("exception on persist postback data", ex);
        }
        initUtmSource();
        return true;
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background; its boolean becomes the execute
     * result and no callback answer is sent.
     */
    private boolean minimizeApp() {
        return cordova.getActivity().moveTaskToBack(true);
    }

    /**
     * args[0] is an array whose first element is stored app-wide as "devicePixelRatio"; failures
     * are answered with ERROR and still return true.
     */
    private boolean sendConstants(JSONArray args, long callbackId) {
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            try {
                GetseeApp.addConstant("devicePixelRatio", args.getJSONArray(0).getString(0));
            } catch (Exception e) {
                log.debug("Failed to set constants ", e);
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, 
                        e.getMessage()));
                return true;
            }
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;

    }

    /**
     * Monitor used for wait and notify on dataFromNotyfication between this plugin's pool thread
     * and receiverFromMain.
     */
    private final Object syncDataFromNotyfication = new Object();

    /**
     * Runs on a pool thread because it may block. With no notification data yet it waits up to 10
     * seconds for receiverFromMain, and on timeout or interrupt returns without answering.
     * Otherwise it sends {command, data} with data left out when null. The bundle is not cleared,
     * so later calls get the same data at once.
     */
    private boolean getDataFromNotification(final long callbackId) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (syncDataFromNotyfication) {
                    if (dataFromNotyfication == null) {
                        try {

                            syncDataFromNotyfication.wait(TimeUnit.SECONDS.toMillis(10));
                            if (dataFromNotyfication == null) {
                                return;
                            }
                        } catch (InterruptedException e) {
                            log.error("getDataFromNotification sync error", e);
                            return;
                        }
                    }
                    String commandFromNotification = dataFromNotyfication.getString("commandFromNotification");
                    String data = dataFromNotyfication.getString("data");
                    JSONObject result = new JSONObject();
                    try {
                        result.put("command", commandFromNotification);
                        if (data != null) {
                            result.put("data", data);
                        }
                    } catch (JSONException e) {
                        log.error("error in MediaPlugin.getDataFromNotification command", e);
                        return;
                    }
                    callbacks.get(callbackId).success(result);
                    callbacks.remove(callbackId);
                }
            }
        });
        return true;
    }

    /**
     * Stops the notification worker; no answer is sent to the callback.
     */
    private boolean stopNotificationService(JSONArray args, long callbackId) {
        NotificationWorker.stop(cordova.getActivity().getApplicationContext());
        return true;
    }

    /**
     * Answers with the absolute path of the default media directory.
     */
    private boolean defaultDir(JSONArray args, long callbackId) {
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            callback.sendPluginResult(
                    new PluginResult(
                            PluginResult.Status.OK, 
                            Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath()));
        }
        return true;
    }

    /**
     * Routes activity results by request code; the callback id is read back from the returned
     * intent's "callback" extra, which the launched activity has to copy into its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        log.info("stream: stream-vlc: activity result");
        log.info("onActivityResult: requestCode {} resultCode {}", requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case ACTIVITY_CODE_PLAY_MEDIA:
                if (intent == null || intent.getExtras() == null) {
                    log.info("player intent or extras is null");
                } else {
                    // A missing extra reads as 0, which matches no id, so no answer is sent.
                    long id = intent.getExtras().getLong("callback");
                    if (resultCode == Activity.RESULT_OK) {
                        int position = intent.getExtras().getInt("position");
                        // A position of 0 or less just completes the callback. A positive one is
                        // saved for the current share and file (file 0 when unset) and returned;
                        // e.g. 120 is stored under play-position[shareId]["0"] = 120.
                        if (position <= 0) {
                            CallbackContext callback = callbacks.remove(id);
                            if (callback != null) {
                                callback.success();
                            }
                        } else {
                            saveLastPosition(currentShareId, fileIndex == null ? 0 : fileIndex, position);
                            CallbackContext callback = callbacks.remove(id);
                            if (callback != null) {
                                callback.success(position);
                            }
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        String message = "Error";
                        if (intent != null && intent.hasExtra("message")) {
                            message = intent.getStringExtra("message");
                        }
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null) {
                            callback.error(message);
                        }
                    }
                    // Whatever the result code, the stream service is stopped when players are
                    // handled internally, including when no player config exists, since that also
                    // gives INTERNAL.
                    IntentHandlerType type = getIntentHandlerType(AppTypes.PLAYERS);

                    if (IntentHandlerType.INTERNAL.equals(type)) {
                        Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                        serviceIntent.putExtra("command", "stream-stop");
                        cordova.getActivity().startService(serviceIntent);
                    }
                }
                break;
            // Directory chooser result: OK shows the path in a toast and returns it, any other
            // code errors with a null message. A null intent means no answer at all.
            case ACTIVITY_CODE_SELECT_DIR:
                try {
                    if (intent == null || intent.getExtras() == null) {
                        break;
                    }
                    long id = intent.getExtras().getLong("callback");
                    if (resultCode == Activity.RESULT_OK) {
                        String dir = intent.getExtras().getString("selected_dir");
                        log.warn("Selected dir: " + dir);
                        Toast.makeText(cordova.getActivity(), dir, Toast.LENGTH_SHORT).show();
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null) {
                            callback.success(dir);
                        }
                    } else {
                        CallbackContext callback = callbacks.remove(id);
                        if (callback != null) {
                            callback.error((String) null);
                        }

                    }
                } catch (Exception ex) {
                    log.error("", ex);
                }
                break;
            // Result from a streaming player: positive positions are saved as for PLAY_MEDIA, but
            // no JavaScript callback is answered here.
            case ACTIVITY_CODE_STREAM_TORRENT:
                if (intent == null || intent.getExtras() == null) {
                    log.info("player intent or extras is null");
                } else {
                    int position = intent.getExtras().getInt("position");
                    if (position > 0) {
                        saveLastPosition(currentShareId, fileIndex == null ? 0 : fileIndex, position);
                    }
                    // Dumps every extra as "key : value;" with newlines only between entries, e.g.
                    // "position : 120;\nextra : null;", for the debug log below.
                    Set<String> keys = intent.getExtras().keySet();
                    StringBuilder sb = new StringBuilder();
                    int i = 0;
                    for (String key : keys) {
                        sb.append(key).append(" : ");
                        Object ext = intent.getExtras().get(key);
                        if (ext != null) {
                            sb.append(ext);
                        } else {
                            sb.append("null");
                        }
                        sb.append(";");
                        if (i < keys.size() - 1) {
                            sb.append("\n");
                        }
                        i++;
                    }
                    IntentHandlerType type = getIntentHandlerType(AppTypes.PLAYERS);

                    if (IntentHandlerType.INTERNAL.equals(type)) {
                        Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                        serviceIntent.putExtra("command", "stream-stop");
                        cordova.getActivity().startService(serviceIntent);
                    }

                    log.info("data returned by mx player: \n{}", sb.toString());
                }
                break;
    
            // On success, answers with the auth URL plus "?code=" and the returned code, e.g. "X"
            // and "abc" give "X?code=abc". Other result codes leave the callback unanswered.
            case AUTH_VK:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        long authId = intent.getLongExtra("callback", -1);
                        StringBuilder data = new StringBuilder(intent.getStringExtra("vkAuthUrl"));
                        data.append("?code=").append(intent.getStringExtra("code"));
                        PluginResult result = new PluginResult(
                                PluginResult.Status.OK, 
                                data.toString());
                        CallbackContext ctx = callbacks.remove(authId);
                        if (ctx != null) ctx.sendPluginResult(result);
                    } catch (Exception ex) {
                        log.error("Cannot auth on vk. {}", ex);
                    }
                }
                break;
            // When the YouTube player activity returns result code -2, the watch page for the
            // returned "vid" extra is opened with ACTION_VIEW on the UI thread.
            case YOUTUBE_VIDEO:
                if (resultCode == -2) {
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Intent youtubeActivity = new Intent("android.intent.action.VIEW",
                                    Uri.parse("http://www.youtube.com/watch?v=" + intent.getStringExtra("vid")));
                            cordova.getActivity().startActivity(youtubeActivity);
                        }
                    });

                }
                break;
            // The pick-activity result is the chosen view intent, now with an explicit component;
            // handleBrowserIntent remembers that browser and launches it.
            case REQUEST_CODE_MY_PICK:
                handleBrowserIntent(intent, true);
                break;
            default:
                log.warn("onActivityResult: unknown request code {} and result code {}", requestCode, resultCode);
        }
        log.info("stream: stream-vlc: activity result end");
    }



    /**
     * Stores the chosen component as BROWSER_NAME, so the next openUrl goes straight to it without
     * asking. The callback id comes from the extra openUrl put on the view intent, which the pick
     * result carries along. The launch and the answer run on a pool thread, and only ids above -1
     * are answered.
     */
    private void handleBrowserIntent(final Intent intent, final boolean shouldRun) {
        if (intent == null) {
            return;
        }
        ComponentName componentName = intent.getComponent();
        String packageString = componentName.flattenToShortString();
        final long callbackId = intent.getExtras().getLong("callback", -1);
        dbHelper.setProperty(BROWSER_NAME, packageString);

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (shouldRun) {
                    cordova.getActivity().startActivity(intent);
                }
                if (callbackId > -1) {
                    CallbackContext callback = callbacks.remove(callbackId);
                    if (callback != null) {
                        callback.success();
                    }
                }
            }
        });
    }



    /**
     * Needs an event id string at args[0] and an options object at args[1]. If either is missing
     * it answers with an error and returns false; a valid event is logged without answering the
     * callback.
     */
    private boolean logEvent(JSONArray args, long callbackId) {
        boolean result = true;
        final String eventId;
        final JSONObject options;
        final int argLen = (args != null) ? args.length() : 0;
        if (argLen > 0) {
            eventId = args.optString(0, null);
        } else {
            eventId = null;
        }
        if (argLen > 1) {
            options = args.optJSONObject(1);
        } else {
            options = null;
        }
        if (eventId == null || options == null) {
            log.error("logEvent mandatory arguments not specified. Aborted.");
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.error("StreamingMedia.logEvent has incorrect arguments");
            }
            result = false;
        } else {
            logEvent(eventId, null, options);
        }
        return result;
    }

    /**
     * Maps obj_id "mobster" or "gs" to the matching BannerTypeEnum show command; otherwise type
     * "BANNER" becomes "closeBanner", and anything else gives an empty command. Every property is
     * copied as an extra, with the string "null" sent as a null extra. Example:
     * {"type":"BANNER","obj_id":"null"} gives closeBanner with obj_id null.
     */
    private boolean showBanner(final JSONArray args, long callbackId){

            try{
                JSONObject data = args.optJSONObject(0);
                String commandName = "";
                // Missing keys become the string "null" so the equals checks below never meet a
                // null reference.
                String type = (data != null && data.has("type")) ? data.getString("type") : "null";
                String objId =  (data != null && data.has("obj_id")) ? data.getString("obj_id") : "null";
                if(objId.equals("mobster")){
                    commandName = BannerTypeEnum.Mobster.showCommandName;
                } else if (objId.equals("gs")){
                    commandName = BannerTypeEnum.Getsee.showCommandName;
                } else if(type.equals("BANNER")){
                    commandName = "closeBanner";
                }
                Intent intent = new Intent(TV_GETSEE_MOBILE_SERVICES_MEDIA_PLUGIN_FILTER);
                intent.putExtra("command", commandName);
                if(data != null) {
                    Iterator<?> iter = data.keys();
                    while (iter.hasNext()) {
                        String property = (String) iter.next();
                        intent.putExtra(property, data.getString(property).equals("null") ? null : data.getString(property));
                    }
                }

                LocalBroadcastManager.getInstance(cordova.getActivity()).sendBroadcast(intent);
            }
            catch(Exception ex){
                log.error("Failed to show banner because of exception " + ex.getMessage());
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, 
                            "Failed to show banner because of exception " + ex.getMessage()));
                }
                // On failure the callback gets ERROR and false is returned; the OK answer below is
                // reached only after a broadcast was sent.
                return false;
            }

        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Runs on the calling thread. Network data, the media file tree and the external cache tree
     * are written to logs/tmp, zipped into logs, and then every temp file whose name lacks
     * "applog" is deleted. Answers with the zip path, or ERROR when zipping gave no file.
     */
    private boolean saveLogs(final JSONArray args, final long callbackId) {
        File mediaDir = Utils.getDefaultMediaDir(cordova.getActivity());
        File logDir = new File(mediaDir, "logs");
        File tmpLogDir = new File(logDir, "tmp");
        tmpLogDir.mkdirs();
        LogReporter.saveNetworkData(this.connectivityManager, tmpLogDir);
        LogReporter.saveFileTree(mediaDir, tmpLogDir);
        LogReporter.saveCacheTree(webView.getContext().getExternalCacheDir(), tmpLogDir);
        File zip = LogReporter.zipLogFiles(tmpLogDir, logDir);
        // Files containing "applog" are kept in tmp, so app logs written there stay for the next
        // report.
        for (File f : tmpLogDir.listFiles()) {
            if (!f.getName().contains("applog"))
                FileUtils.deleteQuietly(f);
        }

        if (zip != null) {
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.OK, 
                        zip.getAbsolutePath()));
            }
        }
        else
        {
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.sendPluginResult(new PluginResult(
                        PluginResult.Status.ERROR, 
                        "Не удалось сохранить лог"));
            }
        }
        return true;
    }

    /**
     * optDouble gives NaN when args[1] is missing or not numeric, and NaN is the only value not
     * equal to itself. So ["open"] logs without eventValue, while ["open", 3] adds eventValue
     * "3.0".
     */
    private boolean gaLogEvent(JSONArray args, long callbackId) throws JSONException{
        String event = args.getString(0);
        double eventValue = args.optDouble(1);
        Map<String, String> options = new HashMap<>();
        options.put("utm_source", UTM_SOURCE);
        // NaN when no value was passed
        if (eventValue != eventValue) {
            FlurryAgent.logEvent(event, options);
        }
        else {
            options.put("eventValue", Double.toString(eventValue));
            FlurryAgent.logEvent(event, options);
        }
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Logs an event named "Android:" + type + ":" + id, e.g. type "Purchase" and id "42" give
     * "Android:Purchase:42", with bannerId, amount and utm_source. A non-integer amount throws
     * JSONException out of execute.
     */
    private boolean gaBusinessEvent(JSONArray args, long callbackId) throws JSONException{
        String itemId = args.getString(0);
        Integer amount = args.getInt(1);
        String bannerId = args.getString(2);
        String itemName = args.getString(3);
        if(itemName.equals("null"))
            itemName = itemId;
        String itemType = args.getString(4);

        Map<String, String> options = new HashMap<>();
        options.put("bannerId", bannerId);
        options.put("amount", amount.toString());
        options.put("utm_source", UTM_SOURCE);

        FlurryAgent.logEvent("Android:" + itemType + ":" + itemId, options);
        CallbackContext callback = callbacks.remove(callbackId);
        if (callback != null) {
            callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK));
        }
        return true;
    }

    /**
     * Parses a "package/class" string and returns an ACTION_VIEW intent limited to that package,
     * but only when the package still has a launch intent. An unparsable string, a null input or
     * an uninstalled package all give null.
     */
    private Intent componentNameToIntent(String componentNameString) {
        Intent intent = null;
        if (componentNameString != null) {
            ComponentName componentName = ComponentName.unflattenFromString(componentNameString);
            if (componentName != null) {
                Intent appLaunchIntent = cordova.getActivity().getPackageManager().getLaunchIntentForPackage(componentName.getPackageName());
                if (appLaunchIntent != null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage(componentName.getPackageName());
                }
            }
        }
        return intent;

    }

    /**
     * Opens args[0] in three ways: the remembered browser package; else a pick-activity chooser
     * whose result goes through handleBrowserIntent; else the first activity that resolves the
     * URL. A null URL, or no matching activity at all, returns true without answering.
     */
    private boolean openUrl(JSONArray args, final long callbackId) {
        final String url;
        final int argLen = (args != null) ? args.length() : 0;
        if (argLen > 0) {
            url = args.optString(0, null);
        } else {
            url = null;
        }
        if (url != null) {
            PackageManager packageManager = cordova.getActivity().getPackageManager();
            String appName = dbHelper.getProperty(BROWSER_NAME);
            Intent intent = componentNameToIntent(appName);
            if (intent != null) {
                intent.setData(Uri.parse(url));
                final  Intent browserIntent = intent;
                cordova.getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        cordova.getActivity().startActivity(browserIntent);
                        CallbackContext callback = callbacks.remove(callbackId);
                        if (callback != null) {
                            callback.success();
                        }
                    }
                });
            } else {
                final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The callback id rides on the inner view intent, so the chosen intent returned by
                // the picker still carries it.
                viewIntent.putExtra("callback", callbackId);
                final  Intent intentPick =  new Intent();
                intentPick.setAction(Intent.ACTION_PICK_ACTIVITY);
                intentPick.putExtra(Intent.EXTRA_TITLE,"Launch using");
                intentPick.putExtra(Intent.EXTRA_INTENT,viewIntent);
                if (intentPick.resolveActivity(packageManager) != null) {
                    cordova.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            cordova.startActivityForResult(MediaPlugin.this, intentPick, REQUEST_CODE_MY_PICK);
                        }
                    });

                }  else {
                    List<ResolveInfo> browserList = packageManager.queryIntentActivities(viewIntent, 0);
                    if (browserList.size() > 0) {
                        ActivityInfo activityInfo = browserList.get(0).activityInfo;
                        ComponentName componentName = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);
                        viewIntent.setComponent(componentName);
                        final  Intent browserIntent = viewIntent;
                        cordova.getThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                cordova.getActivity().startActivity(browserIntent);
                                CallbackContext callback = callbacks.remove(callbackId);
                                if (callback != null) {
                                    callback.success();
                                }
                            }
                        });
                    } else {
                        log.error("cannot create browser chooser for current device");
                    }
                }
            }
        }
        return true;
    }

    /**
     * args[0] is the starting directory; a missing, empty or non-directory value becomes the
     * default media directory. args[1] true opens DirectoryChooserActivity instead of
     * StorageChooserActivity. Both report back under ACTIVITY_CODE_SELECT_DIR with the callback
     * id.
     */
    private boolean selectDir(JSONArray args, final long callbackId) {
        final String initialDir;
        final CordovaInterface cordovaObj = cordova;
        final MediaPlugin plugin = this;
        String dir = null;
        boolean browser = false;
        if (args != null) dir = args.optString(0, null);
        if (args != null) browser = args.optBoolean(1, false);
        if (dir == null || dir.isEmpty() || !new File(dir).isDirectory()) {
            dir = Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath();
        }
        initialDir = dir;
        if (!browser) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(cordovaObj.getActivity().getApplicationContext(), StorageChooserActivity.class);
                    intent.putExtra("callback", callbackId);
                    intent.putExtra("initial_directory", initialDir);
                    cordovaObj.startActivityForResult(plugin, intent, ACTIVITY_CODE_SELECT_DIR);
                }
            });
        }
        else {
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(cordovaObj.getActivity().getApplicationContext(), DirectoryChooserActivity.class);
                    intent.putExtra("callback", callbackId);
                    intent.putExtra("initial_directory", initialDir);
                    cordovaObj.startActivityForResult(plugin, intent, ACTIVITY_CODE_SELECT_DIR);
                }
            });
        }
        return true;
    }

    private boolean playYoutube(JSONArray args, long callbackId) {
        boolean result = true;
        final String videoUrl;
        final JSONObject vlcOptions;
        final JSONObject options;
        final int argLen = (args != null) ? args.length() : 0;
        if (argLen > 0) {
            videoUrl = args.optString(0, null);
        } else {
            videoUrl = null;
        }
        if (argLen > 1) {
            vlcOptions = args.optJSONObject(1);
        } else {
            vlcOptions = null;
        }
        if (argLen > 2) {
            options = args.optJSONObject(2);
        } else {
            options = null;
        }
        if (videoUrl == null || videoUrl.isEmpty()) {
            log.error("An youtube video URL not specified. Activity can't be started.");
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.error("StreamingMedia.playYoutube has incorrect arguments");
            }
            result = false;
        } else {
            logEvent("play-youtube", videoUrl, options);
            final String vid = videoUrl;
            final MediaPlugin plugin = this;
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    Intent youtubeActivity = new Intent(null,
                            Uri.parse("ytv://" + vid),
                            MediaPlugin.this.cordova.getActivity(),
                            OpenYouTubePlayerActivity.class);
                    cordova.startActivityForResult(plugin, youtubeActivity, YOUTUBE_VIDEO);
                }
            });

        }
        return result;
    }

    /**
     * Reads the first line of the bundled /install.info resource as "install_id=N" and answers
     * with N, e.g. "install_id=123" gives 123. A missing resource returns true without answering.
     * A missing line or a non-number errors, and a parsed value of -1 errors as null.
     */
    private boolean getPostbackData(JSONArray args, final long callbackId) {
        boolean l_ret = false;
        InputStream configStream = getClass().getResourceAsStream("/install.info");
        Integer install_id;
        if (configStream != null) {
            install_id = -1;
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(configStream));
                install_id = Integer.parseInt(reader.readLine().replaceFirst("install_id=", ""));
                reader.close();

                log.info("Found install id for postback: {}", install_id);
            } catch (Exception ex) {
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.error("Failed to read install_id from install.info! " + ex.getMessage());
                }
                return l_ret;
            }
            if (install_id == -1) {
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.error("Install_id is null");
                }
                return l_ret;
            } else {
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.sendPluginResult(new PluginResult(
                            PluginResult.Status.OK,
                            install_id));
                }
                return true;
            }
        }
        else
            return true;
    }

    private boolean playAudio(JSONArray args, long callbackId) {
        boolean result = false;
        final String url;
        final JSONObject options;
        final JSONObject params;
        final int argLen = (args != null) ? args.length() : 0;
        if (argLen > 0) {
            url = args.optString(0, null);
        } else {
            url = null;
        }
        if (argLen > 1) {
            options = args.optJSONObject(1);
        } else {
            options = null;
        }
        if (argLen > 2) {
            params = args.optJSONObject(2);
        } else {
            params = null;
        }
        if (url == null || url.isEmpty()) {
            log.error("An audio URL not specified. Activity can't be started.");
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.error("StreamingMedia.playAudio has incorrect arguments");
            }
        } else {
            String scheme = resolveScheme(url);
            logEvent((scheme == null || "file".equals(scheme)) ? "play-audio-file" : "play-audio-stream", url, params);
            result = play(AudioStreamActivity.class, url, callbackId);
        }
        return result;
    }

    /**
     * Logs which stage was cancelled, still searching sources or buffering, only when a share is
     * current, then always tells the dispatcher to stop the stream.
     */
    private boolean cancelPlay() {
        if (currentShareId != null) {
            Map<String, String> flurryData = new HashMap<String, String>();
            flurryData.put("shareId", currentShareId.toString());
            flurryData.put("utm_source", UTM_SOURCE);
            if (searchSources.get()) {
                FlurryAgent.logEvent("Android:Stream:CancelSearchSources", flurryData);
            } else {
                FlurryAgent.logEvent("Android:Stream:CancelBufferization", flurryData);
            }

        }
        final Intent dialogIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
        dialogIntent.putExtra("command", "stream-stop");
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                cordova.getActivity().startService(dialogIntent);
            }
        });


        return true;
    }

    /**
     * Launches the given activity on the UI thread with the media URL and callback id, so its
     * PLAY_MEDIA result can answer the right callback.
     */
    private boolean play(final Class activityClass, final String url, final long callbackId) {
        final MediaPlugin plugin = this;
        final CordovaInterface cordovaObj = cordova;
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Intent extStreamIntent = new Intent(cordovaObj.getActivity().getApplicationContext(), activityClass);
                Bundle bundle = new Bundle();
                bundle.putString("mediaUrl", url);
                bundle.putLong("callback", callbackId);
                extStreamIntent.putExtras(bundle);
                cordovaObj.startActivityForResult(plugin, extStreamIntent, ACTIVITY_CODE_PLAY_MEDIA);
            }
        });

        return true;
    }


    /**
     * utm_source and url go in first, then every option as a string, so an option named "url" or
     * "utm_source" replaces them. For example {"quality":720} adds "quality" → "720".
     */
    private void logEvent(String eventId, String url, JSONObject options) {
        Map<String, String> flurryData = new HashMap<String, String>();
        flurryData.put("utm_source", UTM_SOURCE);
        if (url != null) {
            flurryData.put("url", url);
        }
        if (options != null) {
            Iterator<String> keys = options.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = options.optString(key);
                flurryData.put(key, value);
            }
        }
        FlurryAgent.logEvent(eventId, flurryData);
    }


    private static String resolveScheme(String url) {
        if (url == null) return null;
        String scheme = null;
        int schemeEndPos = url.indexOf("://");
        if (schemeEndPos > 0) {
            scheme = url.substring(0, schemeEndPos).toLowerCase();
        }
        return scheme;
    }




    /**
     * Reads the partner id from args[0][0] and the package id from args[1] on a pool thread. If
     * parsing fails they stay null, but the worker is still started and success is sent.
     */
    private synchronized boolean startNotificationService(final JSONArray args, final long callbackId) throws JSONException {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String partnerId = null;
                String packageId = null;
                try {
                    partnerId = args.getJSONArray(0).getString(0);
                    packageId = args.getString(1);
                } catch (JSONException e) {
                    log.error("JSON parse error", e);
                }
                startGetSeeSubscriptionNotifications(partnerId, packageId);
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.success();
                }
            }
        });
        return true;
    }

    private void startGetSeeSubscriptionNotifications(String partnerId, String packageId) {
        NotificationWorker.start(partnerId, packageId);
    }

    /**
     * Entry point for playing a share. It resets the ads and search flags, reads baseUrl from
     * args[0] and the share from args[2], and loads the saved position. It then chooses: open the
     * downloaded storage, stream when nothing is known, play a finished local file, or stream when
     * the file is not complete. It is synchronized so two requests do not mix currentShareId,
     * fileIndex and position.
     */
    private synchronized boolean playVideoLogic(final JSONArray args, final long callback) throws JSONException {
        adsFinished.set(false);
        searchSources.set(true);
        JSONObject destJson = new JSONObject(args.getString(0));
        baseUrl = destJson.getString("baseUrl");
        JSONObject jsonObject = new JSONObject(args.getString(2));
        final String playerType = args.optString(3, "android_player");
        // external_streamer comes from args[5] and is only logged below.
        final boolean external_streamer = "external_streamer".equals(args.optString(5, null));
        final String infohash = jsonObject.getString("infohash");
        final String mediaUrl = "magnet:?xt=urn:btih:" + infohash;
        final Integer episode;
        if (jsonObject.isNull("episode"))
            episode = null;
        else
            episode = jsonObject.getInt("episode");
        final Long shareId;
        // A share without "shareId" uses its "id" value as the share id.
        if (jsonObject.isNull("shareId"))
            shareId = jsonObject.getLong("id");
        else
            shareId = jsonObject.getLong("shareId");
        final String rusName = jsonObject.getJSONObject("attrs").getString("rusName");
        currentShareId = shareId;
        fileIndex = (jsonObject.isNull("fileIndex")) ? null : jsonObject.getInt("fileIndex");
        // The saved position is keyed by share and file index, with an unset index treated as 0.
        position = getLastPosition(shareId, fileIndex == null ? 0 : fileIndex);
        Map<String, String> flurryData = new HashMap<String, String>();
        flurryData.put("shareId", "" + shareId);
        flurryData.put("utm_source", UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:Started", flurryData);
        log.info("Start play video logic. player_type = {}, external_streamer = {}, infohash = {}, episode = {}, shareId = {}, ", playerType, external_streamer, infohash, episode, shareId);
        // Stays 0 when there is no active network; otherwise it is the platform's network type
        // constant, passed to the service.
        int connectionType = 0;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            connectionType = activeNetwork.getType();
        }
        DownloadInfo info = dbHelper.findByInfohas(infohash);
        Integer contentType = null;
        if (info != null) {
            contentType = info.getContentType();
        }
        boolean handled = false;
        // Known downloads with a content type above 2 are opened from where they were stored
        // instead of being streamed. A folder is offered through ACTION_GET_CONTENT, a single file
        // through ACTION_VIEW with a MIME type from its name; the callback is not answered on this
        // path.
        if (info != null && contentType > 2) {
            File torrentInfoFile = getSeePathUtils.getTorrentFile(infohash);
            TorrentInfo torrentInfo = new TorrentInfo(torrentInfoFile);
            String torrentName = torrentInfo.files().name();

            File storageFolder = new File(info.getLocation(), torrentName);
            if (storageFolder.isDirectory()) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File f = new File(info.getLocation(), torrentName);
                Uri uri = Uri.parse(f.getAbsolutePath());
                intent.setDataAndType(uri, "*/*");
                Intent chooserIntent = Intent.createChooser(intent, "Открыть расположение");
                cordova.getActivity().startActivity(chooserIntent);
            } else {
                File f = new File(info.getLocation(), torrentInfo.files().filePath(fileIndex != null ? fileIndex : 0));
                String extension = Utils.getMimeType(f.getName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(Uri.fromFile(f), extension);
                Intent chooserIntent = Intent.createChooser(intent, "Выберите приложение");
                cordova.getActivity().startActivity(chooserIntent);
            }

            handled = true;
        } else if (info == null) {
            playTorrent(callback, infohash, mediaUrl, episode, fileIndex, playerType, connectionType, shareId, rusName);
            handled = true;
        } else {
            // An explicit fileIndex wins; otherwise the episode number is matched against the
            // torrent's file names, and a negative value means no match.
            final Integer fIndex = getFileIndex(fileIndex, episode, infohash);
            if (fIndex < 0) {
                if (DownloadState.SUCCESSFUL != info.getDownloadState()) {
                    playTorrent(callback, infohash, mediaUrl, episode, fileIndex, playerType, connectionType, shareId, rusName);
                } else {
                    // JavaScript gets false here. The entry is gone before playLocal runs, so
                    // playLocal's own message is not sent on this path.
                    CallbackContext callbackContext = callbacks.remove(callback);
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.OK, false));
                    }
                    playLocal(callback, info, 0, shareId, playerType);
                }
                handled = true;
            } else {
                DownloadInfoFile file = info.findFileByIndex(fIndex);
                if (file == null) {
                    playTorrent(callback, infohash, mediaUrl, episode, fIndex, playerType, connectionType, shareId, rusName);
                    handled = true;
                } else {
                    // The overall download is unfinished: a finished single file plays locally,
                    // while an unfinished one is streamed.
                    if (DownloadState.SUCCESSFUL != info.getDownloadState()) {
                        if (DownloadState.SUCCESSFUL == file.getState()) {
                            CallbackContext callbackContext = callbacks.remove(callback);
                            if (callbackContext != null) {
                                callbackContext.sendPluginResult(new PluginResult(
                                        PluginResult.Status.OK, false));
                            }
                            playLocal(callback, info, fIndex, shareId, playerType);
                        } else {
                            playTorrent(callback, infohash, mediaUrl, episode, fileIndex, playerType, connectionType, shareId, rusName);
                        }
                        handled = true;
                    } else {
                        // The download is marked complete, but this file had IGNORE priority and
                        // was never fetched, so it is streamed from the locally stored torrent
                        // after a space check.
                        if (Priority.IGNORE.name().equals(file.getPriority())) {
                            File torrentFile = getSeePathUtils.getTorrentFile(infohash);
                            final TorrentInfo torrentInfo;
                            try {
                                torrentInfo = new TorrentInfo(torrentFile);
                            } catch (Exception e) {
                                // An unreadable torrent file is logged with its size and checksum,
                                // and false is returned without answering the callback.
                                long size = torrentFile == null ? 0 : torrentFile.length();
                                String fileChecksum = Utils.getFileChecksum(torrentFile);
                                log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, size, fileChecksum, e);
                                return false;
                            }
                            try {
                                // The media folder set in "profile-opts" overrides the default
                                // media directory as the stream's working location.
                                String storagePath = Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath();
                                String config = dbHelper.getProperty("profile-opts");
                                if (config != null) {
                                    JSONObject options = new JSONObject(config);
                                    if (!options.isNull("mediaFolder")) {
                                        storagePath = options.getString("mediaFolder");
                                    }
                                }
                                final String streamFolder = storagePath;
                                final File torrent = torrentFile;
                                final int connType = connectionType;
                                checkSpaceAvailable(torrentInfo, fIndex, callback, streamFolder, new Function<Boolean, Void>() {
                                    @Override
                                    public Void apply(Boolean input) {
                                        try {
                                            if (input) {
                                                // Progress 0 with keepCallback tells JavaScript the
                                                // stream is starting and keeps the callback open for
                                                // the service's progress broadcasts.
                                                PluginResult result = new PluginResult(PluginResult.Status.OK, 0);
                                                result.setKeepCallback(true);
                                                CallbackContext callbackContext = callbacks.get(callback);
                                                if (callbackContext != null) {
                                                    callbackContext.sendPluginResult(result);
                                                }
                                                final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                                                // The service streams into a "stream" subfolder and
                                                // reports progress and start under the same callback
                                                // id.
                                                serviceIntent.putExtra("work_dir_stream", new File(streamFolder, "stream"));
                                                serviceIntent.putExtra("share", shareId);
                                                serviceIntent.putExtra("file_url", torrent.toURI().toString());
                                                serviceIntent.putExtra("file_index", fIndex);
                                                serviceIntent.putExtra("connection_type", connType);
                                                serviceIntent.putExtra("STREAM_SERVICE_PLAYER_TYPE", playerType);
                                                serviceIntent.putExtra("antology_name", rusName);
                                                serviceIntent.putExtra("callback", callback);
                                                cordova.getThreadPool().execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        cordova.getActivity().startService(serviceIntent);
                                                    }
                                                });
                                            }
                                        } catch (Throwable throwable) {
                                            log.error("Exception on play content {}", mediaUrl, throwable);
                                            CallbackContext callbackContext = callbacks.remove(callback);
                                            if (callbackContext != null) {
                                                callbackContext.error("Exception on play content " + throwable.getMessage());
                                            }

                                        }
                                        return null;
                                    }
                                });
                                handled = true;
                            } catch (Exception e) {
                                log.error("Exception on play content {}", mediaUrl, e);
                                CallbackContext callbackContext = callbacks.remove(callback);
                                if (callbackContext != null) {
                                    callbackContext.error("Exception on play content " + e.getMessage());
                                }
                                handled = true;
                            }
                        } else {
                            CallbackContext callbackContext = callbacks.remove(callback);
                            if (callbackContext != null) {
                                callbackContext.sendPluginResult(new PluginResult(
                                        PluginResult.Status.OK, false));
                            }
                            playLocal(callback, info, fIndex, shareId, playerType);
                            handled = true;
                        }
                    }
                }
            }
        }
        return handled;
    }


    /**
     * Reads positions stored as {"shareId":{"fileIndex":seconds}}. For example {"77":{"0":120}}
     * gives 120 for share 77 and file 0, while an unknown share or file, a blank property or
     * corrupt JSON gives 0.
     */
    private int getLastPosition(Long shareId, Integer fileIndex){
        int result = 0;
        try{
            String positionObjJson = dbHelper.getProperty("play-position");
            if (positionObjJson == null || positionObjJson.trim().isEmpty()){
                positionObjJson = "{}";
            }
            JSONObject playPositions = new JSONObject(positionObjJson);
            if (!playPositions.isNull(shareId.toString())){
                JSONObject filePositions = playPositions.getJSONObject(shareId.toString());
                if(!filePositions.isNull(fileIndex.toString())){
                    result = filePositions.getInt(fileIndex.toString());
                }
            }
        }catch (Exception ex){
            log.warn("exception on get last play position", ex);
        }

        return result;
    }





    /**
     * Merges one position into the stored map and writes it all back. Saving share 77, file 2,
     * position 300 onto {"77":{"0":120}} gives {"77":{"0":120,"2":300}}. Any failure, including a
     * null share id, is only logged.
     */
    private void saveLastPosition(Long shareId, Integer fileIndex, int position) {
        try{
            String positionObjJson = dbHelper.getProperty("play-position");
            if (positionObjJson == null || positionObjJson.trim().isEmpty()){
                positionObjJson = "{}";
            }
            JSONObject playPositions = new JSONObject(positionObjJson);
            if (!playPositions.isNull(shareId.toString())){
                JSONObject filePositions = playPositions.getJSONObject(shareId.toString());
                filePositions.put(fileIndex.toString(), position);
            } else {
                JSONObject filePositions = new JSONObject();
                filePositions.put(fileIndex.toString(), position);
                playPositions.put(shareId.toString(), filePositions);
            }
            dbHelper.setProperty("play-position", playPositions.toString());
        }catch (Exception ex){
            log.warn("exception on save play position", ex);
        }
    }

    /**
     * Order: an explicit index, else 0 when no episode is given, else the index found from the
     * episode number.
     */
    private int getFileIndex(Integer fileIndex, Integer episode, String infohash) {
        return fileIndex != null ? fileIndex : (episode == null ? 0 : getEpisodeFileIndex(infohash, episode));
    }

    /**
     * Builds the torrent's file names in torrent order and lets NameAnalyzer pick the file for the
     * episode; callers treat a negative result as unresolved.
     */
    private Integer getEpisodeFileIndex(String infohash, Integer episode){
        File torrentFile = getSeePathUtils.getTorrentFile(infohash);
        TorrentInfo torrentInfo = new TorrentInfo(torrentFile);
        List<String> fileNames = new ArrayList<String>();
        for (int i = 0; i < torrentInfo.numFiles(); i ++){
            fileNames.add(torrentInfo.files().fileName(i));
        }
        return NameAnalyzer.findEpisodeIndex(episode, fileNames);

    }

    private void playLocal(long callback, DownloadInfo info, Integer fIndex , Long shareId, String playerType ){
        searchSources.set(false);
        Map<String, String> flurryData = new HashMap<String, String>();
        flurryData.put("shareId", shareId.toString());
        flurryData.put("utm_source", UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:PlayLocal", flurryData);
        String fileName = info.getFileByIndex(fIndex).getFileName();
        File destMediaFile = new File(info.getLocation(), fileName);
        String videoUrl = Uri.fromFile(destMediaFile).toString();
        log.info("File already downloaded. Start playing with fileName = {}, filePath = {}, playrType = {}, fileIndex = {}, shareId = {}", fileName, videoUrl, playerType, fIndex, shareId);
        playVideo(videoUrl);
        CallbackContext callbackContext = callbacks.remove(callback);
        if (callbackContext != null) {
            callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK, 
                    "Файл уже загружен"));
        }
    }

    /**
     * The search callback is stored under its new id before the service starts, so the file
     * service's reply always finds it. The uuid, version and cache-URL cookie are passed along
     * with the infohash.
     */
    private void searchTorrentAsync(final String infohash, final TorrentSearchCallback callback) {
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Intent dialogIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                dialogIntent.putExtra("command", "downloadTorrentFile");
                long id = searchFileCallbackId.incrementAndGet();
                searchFileCallbacks.put(id, callback);
                dialogIntent.putExtra("callbackId", id);
                dialogIntent.putExtra("infohash", infohash);
                dialogIntent.putExtra("uuid", dbHelper.getProperty("uuid"));
                dialogIntent.putExtra("version", dbHelper.getProperty("version"));
                dialogIntent.putExtra("cookie", cookieManager.getCookie(getSeePathUtils.getCacheUrl()));
                cordova.getActivity().startService(dialogIntent);
            }
        });
    }

    /**
     * A missing "callbackId" reads as 0, which matches no search id. A false result calls onError
     * with null; otherwise the callback gets the downloaded torrent file path.
     */
    private void onSearchTorrentCallback(Bundle data) {
        Long callbackId = data.getLong("callbackId");
        TorrentSearchCallback callback = searchFileCallbacks.remove(callbackId);
        if (callback != null) {
            boolean result = data.getBoolean("result");
            if (!result) {
                callback.onError(null);
            } else {
                String filePath = data.getString("filePath");
                callback.onSuccess(new File(filePath));
            }
        }
    }

    /**
     * Picks the stream folder (configured mediaFolder, else the default media dir through
     * compareAndSet on null), then fetches the torrent file asynchronously. After that it either
     * hands the torrent to an external streamer or starts the internal stream service.
     */
    private void playTorrent(final long callback, final String infohash, final String url, final Integer episode, final Integer fileIndex, final String playerType, final int connectionType, final Long shareId, final String rusName) {
        final AtomicReference<String> streamFolder = new AtomicReference<String>();
        try {
            String config = dbHelper.getProperty("profile-opts");
            if (config != null) {
                JSONObject options = new JSONObject(config);
                if (!options.isNull("mediaFolder")) {
                    streamFolder.set(options.getString("mediaFolder"));
                }
            }
        } catch (Exception e) {
            log.warn("Failed to start session manager: {}", e);
        }
        streamFolder.compareAndSet(null, Utils.getDefaultMediaDir(cordova.getActivity()).getAbsolutePath());

        log.info("stream: attempt to search torrent {} for play share {} with id {}", infohash, rusName, shareId);

        searchTorrentAsync(infohash, new TorrentSearchCallback() {
            @Override
            public void onSuccess(File torrent) {
                searchSources.set(false);
                log.info("stream: torrent {} found", torrent.getAbsolutePath());
                // DEFAULT and ALWAYS_ASK hand the torrent file to an outside app and finish the
                // callback; INTERNAL or a missing config streams through the service.
                IntentHandlerType type = getIntentHandlerType(AppTypes.STREAMERS);
                if (IntentHandlerType.DEFAULT.equals(type) || IntentHandlerType.ALWAYS_ASK.equals(type)) {
                    Intent intent = null;
                    if (IntentHandlerType.DEFAULT.equals(type)) {
                        intent = componentNameToIntent(getAppComponent(AppTypes.STREAMERS));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                    }
                    PluginResult result;
                    // A null intent in DEFAULT mode means the stored streamer component no longer
                    // has a launch intent.
                    if (intent == null) {
                        result = new PluginResult(
                                PluginResult.Status.ERROR, 
                                "Выбранное по-умолчанию приложение было удалено. Переустановите его или выберете новое в настройках.");
                    } else {
                        intent.setDataAndType(Uri.fromFile(torrent), AppTypes.STREAMERS.getMime());
                        ComponentName activityInfo = intent.resolveActivity(cordova.getActivity().getPackageManager());
                        if (activityInfo == null) {
                            result = new PluginResult(
                                    PluginResult.Status.ERROR, 
                                    "Не обнаружено внешних стримеров. Выберете в настройках встроенный.");
                        } else {
                            result = new PluginResult(PluginResult.Status.OK, "Передано стороннему приложению");
                            Activity activity = cordova.getActivity();
                            // ALWAYS_ASK intents have no component, and componentNameToIntent sets
                            // only a package, so both are shown through a chooser.
                            if (intent.getComponent() == null) {
                                intent = Intent.createChooser(intent, "Выберете стример");
                            }
                            activity.startActivity(intent);
                        }
                    }
                    CallbackContext ctx = callbacks.remove(callback);
                    if (ctx != null) ctx.sendPluginResult(result);
                } else {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, 0);
                    result.setKeepCallback(true);
                    CallbackContext callbackContext = callbacks.get(callback);
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(result);
                    }

                    final TorrentInfo torrentInfo;


                    try {
                        torrentInfo = new TorrentInfo(torrent);
                    } catch (Exception e) {
                        long size = torrent == null ? 0 : torrent.length();
                        String fileChecksum = Utils.getFileChecksum(torrent);
                        log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, size, fileChecksum, e);
                        return;
                    }

                    List<String> files = new ArrayList<String>();
                    for (int i = 0; i < torrentInfo.numFiles(); i++) {
                        files.add(torrentInfo.files().fileName(i));
                    }
                    final Integer fIndex;
                    // A given fileIndex is mapped to an episode index, falling back to matching
                    // the episode number when that gives a negative value. An episode alone is
                    // matched by name; with neither, the index is null and the whole torrent is
                    // streamed.
                    if (fileIndex == null && episode != null) {
                        fIndex = NameAnalyzer.findEpisodeIndex(episode, files);
                    } else if (fileIndex != null) {
                        int index = NameAnalyzer.getEpisodeIndexByVideoFileIndex(fileIndex, files);
                        if (index < 0) {
                            index = NameAnalyzer.findEpisodeIndex(episode, files);
                        }
                        fIndex = index;
                    } else {
                        fIndex = null;
                    }
                    // When no file matches, the callback gets the whole file list as [{text,
                    // value}] so the user can pick, and the request ends there.
                    if (fIndex != null && fIndex < 0) {
                        JSONArray fileList = new JSONArray();
                        for (int i = 0; i < files.size(); i++) {
                            try {
                                fileList.put(new JSONObject().put("text", files.get(i)).put("value", i));
                            } catch (JSONException e) {
                                log.error("exception on send files", e);
                            }
                        }
                        CallbackContext fileListCallback = callbacks.remove(callback);
                        if (fileListCallback != null) {
                            fileListCallback.sendPluginResult(new PluginResult(
                                    PluginResult.Status.OK, 
                                    fileList));
                        }
                    } else {
                        Integer episodeIndex = fIndex;
                        // When space is short, checkSpaceAvailable has already answered
                        // INVALID_ACTION, so this callback only logs and returns.
                        checkSpaceAvailable(torrentInfo, episodeIndex, callback, streamFolder.get(), new Function<Boolean, Void>() {
                            @Override
                            public Void apply(Boolean input) {
                                if (!input) {
                                    log.info("stream: no free space. stop stream");
                                    return null;
                                }
                                try {
                                    final Intent serviceIntent = new Intent(cordova.getActivity(), TorrentServiceDispatcher.class);
                                    serviceIntent.putExtra("work_dir_stream", new File(streamFolder.get(), "stream"));
                                    serviceIntent.putExtra("share", shareId);
                                    serviceIntent.putExtra("file_url", torrent.toURI().toString());
                                    serviceIntent.putExtra("file_index", episodeIndex);
                                    serviceIntent.putExtra("connection_type", connectionType);
                                    serviceIntent.putExtra("STREAM_SERVICE_PLAYER_TYPE", playerType);
                                    serviceIntent.putExtra("info_hash", infohash);
                                    serviceIntent.putExtra("antology_name", rusName);
                                    serviceIntent.putExtra("callback", callback);
                                    cordova.getThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            cordova.getActivity().startService(serviceIntent);
                                        }
                                    });
                                } catch (Exception e) {
                                    log.error("stream: exception on play content {}", url, e);
                                    CallbackContext errorCallback = callbacks.remove(callback);
                                    if (errorCallback != null) {
                                        errorCallback.error("Exception on play content " + e.getMessage());
                                    }

                                }
                                return null;
                            }
                        });
                    }
                }
            }

            // Logs a SourcesNotFound event for the current share and answers ERROR with the
            // infohash added to the message.
            @Override
            public void onError(Throwable e) {
                log.info("stream: torrent {} not found", infohash);
                Map<String, String> flurryData = new HashMap<String, String>();
                flurryData.put("shareId", "" + currentShareId);
                flurryData.put("utm_source", UTM_SOURCE);
                FlurryAgent.logEvent("Android:Stream:SourcesNotFound", flurryData);
                log.warn("stream: exception on start torrent downloading: {}", infohash, e);
                CallbackContext callbackContext = callbacks.remove(callback);
                if (callbackContext != null) {
                    callbackContext.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, 
                            "Не удалось найти торрент файл" + infohash));
                }
            }
        });

    }

    /**
     * Chooses the player from the PLAYERS config: ALWAYS_ASK uses any viewer through a chooser,
     * DEFAULT the stored component, anything else the embedded player. The id -1 matches no
     * registered callback, so errors inside the helpers show only in the return value.
     */
    private boolean playVideo(final String url) {
        boolean result;
        IntentHandlerType type = getIntentHandlerType(AppTypes.PLAYERS);
        switch (type) {
            case ALWAYS_ASK: {
                result = playVideoWith(url, -1, null);
            } break;
            case DEFAULT: {
                String component = getAppComponent(AppTypes.PLAYERS);
                result = playVideoWith(url, -1, component);
            } break;
            case INTERNAL:
            default: {
                result = playVideoWithEmbedded(url, -1);
            }
        }
        return result;
    }

    /**
     * Takes the saved stream URL and clears it before playing, so a second call without a new
     * stream-start returns false.
     */
    private boolean playVideo() {
        boolean result;
        if (streamUrl != null) {
            String url = streamUrl;
            streamUrl = null;
            result = playVideo(url);
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Starts VLCPlayerActivity with the URL, the position loaded by playVideoLogic and the
     * configured hardware mode; its result returns under ACTIVITY_CODE_PLAY_MEDIA.
     */
    private boolean playVideoWithEmbedded(String url, long callbackId) {
        boolean result;
        try {
            Intent intent = new Intent(GetseeApp.getAppContext(), VLCPlayerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(VLCPlayerActivity.VIDEO_URL, url);
            bundle.putInt("position", this.position);
            bundle.putInt(VLCPlayerActivity.HW_MODE, getHwMode());
            intent.putExtras(bundle);
            cordova.startActivityForResult(this, intent, ACTIVITY_CODE_PLAY_MEDIA);
            result = true;
        } catch (Exception e) {
            log.error("Exception on play content {}", url, e);
            CallbackContext callback = callbacks.remove(callbackId);
            if (callback != null) {
                callback.error("Exception on play content " + e.getMessage());
            }
            result = false;
        }
        return result;
    }

    /**
     * With no component any video viewer may answer; with one, only that package does. A removed
     * default player or no matching activity answers an error. When several activities match, a
     * chooser is shown.
     */
    private boolean playVideoWith(String url, long callbackId, String component) {
        boolean result = false;
        try {
            Intent intent;
            if (component == null) {
                intent = new Intent(Intent.ACTION_VIEW);
            } else {
                intent = componentNameToIntent(component);
                if (intent == null) {
                    CallbackContext callback = callbacks.remove(callbackId);
                    if (callback != null) {
                        callback.sendPluginResult(new PluginResult(
                                PluginResult.Status.ERROR, 
                                "Выбранное по-умолчанию плеер был удален. Переустановите его или измените выбор в настрйоках."));
                    }
                    return result;
                }
            }

            intent.setDataAndType(Uri.parse(url), AppTypes.PLAYERS.getMime());
            ComponentName activityInfo = intent.resolveActivity(cordova.getActivity().getPackageManager());
            if (activityInfo == null) {
                CallbackContext callback = callbacks.remove(callbackId);
                if (callback != null) {
                    callback.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, 
                            "Не обнаружено внешних плееров. Выберете в настройках встроенный."));
                }
            } else {
                Activity activity = cordova.getActivity();
                if (intent.getComponent() == null) {
                    intent = Intent.createChooser(intent, "Выберете плеер");
                }
                activity.startActivity(intent);
            }
            result = true;
        } catch (Exception e) {
            log.error("Exception on play content {}", url, e);
            CallbackContext callbackContext = callbacks.remove(callbackId);
            if (callbackContext != null) {
                callbackContext.error("Exception on play content " + e.getMessage());
            }

        }
        return result;
    }


    /**
     * Needs the chosen file's size, or the whole torrent's size when the index is null, capped at
     * 1 GiB; e.g. a 3.5 GB file needs 1073741824 bytes and a 700 MB file needs 700 MB. When
     * SpaceChecker reports less free space, the callback gets INVALID_ACTION with a title and
     * message, and the continuation gets false; otherwise it gets true.
     */
    private void checkSpaceAvailable(final TorrentInfo torrentInfo, final Integer episodeIndex, final long callbackId, final String path, final Function<Boolean, Void> checkSpaceAvailableCallback) {
        if (checkSpaceAvailableCallback == null) {
            return;
        }
        SpaceChecker.diskSpaceAvailable(path, new Function<Long, Void>() {
            @Override
            public Void apply(Long availableSize) {
                final long fileSize = episodeIndex != null ? torrentInfo.files().fileSize(episodeIndex) : torrentInfo.totalSize();
                // 1024³ is 1073741824, which still fits in an int, and Math.min widens it to long
                // against the file size.
                long size = Math.min(1024 * 1024 * 1024, fileSize);
                String currentStorageTitle = "Внутренняя память";
                ArrayList<String> storageList = Utils.getStorageList(cordova.getActivity().getApplicationContext());
                // The storage label depends on the path's place in Utils.getStorageList: 0 or not
                // found means internal memory, 1 external memory, 2 or more external memory with
                // its number.
                int index = storageList.indexOf(path);
                if (index == 1) {
                    currentStorageTitle = "Внешняя память";
                } else if (index > 1) {
                    currentStorageTitle = "Внешняя память " + index;
                }
                log.info("stream: file size {} / available size {}", size, availableSize);
                if (size > availableSize) {
                    JSONArray params = new JSONArray();
                    params.put("Недостаточно места");
                    params.put(String.format(Locale.US, "Для воспроизведения файла необходимо %s, доступно на диске \"%s\" %s", Utils.bytesToReadable(size), currentStorageTitle, Utils.bytesToReadable(availableSize)));
                    CallbackContext callbackContext = callbacks.remove(callbackId);
                    if (callbackContext != null) {
                        callbackContext.sendPluginResult(new PluginResult(
                                PluginResult.Status.INVALID_ACTION, 
                                params));
                    }
                    checkSpaceAvailableCallback.apply(false);
                } else {
                    checkSpaceAvailableCallback.apply(true);
                }
                return null;
            }

        }, cordova.getActivity());
    }



}
