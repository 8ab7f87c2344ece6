/*
 * Runs as a WorkManager job that polls the GetSee server for unviewed subscription updates and new
 * anthologies and posts an Android notification for each one the user should see. A run first
 * loads its state: the next notification id (from work input data, overridden by a database
 * property) and a map of anthology id to last notified update time (from a private JSON file).
 * doWork then checks the 9:00–23:00 window and the network, builds the lists with
 * getNeedNotifyMap, posts them with notifyFromMap, and saves the id and the map back. The job
 * re-enqueues itself as unique periodic work under one name, either delayed until next morning or
 * every 20 minutes. start enqueues the first one-time run, and stop cancels the work and deletes
 * the data file.
 */
package tv.getsee.mobile.workers;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.MainGetseeActivity;
import tv.getsee.mobile.content.ContentType;
import tv.getsee.mobile.media.MediaPlugin;
import tv.getsee.mobile.utils.GetSeeRest;

public class NotificationWorker extends Worker {
    /**
     * The logger is keyed to MainGetseeActivity, so this worker's messages appear under that
     * activity's logger name.
     */
    private static final Logger log = LoggerFactory.getLogger(MainGetseeActivity.class);

    private static final String NOTIFICATION_WORK_NAME = "GetSeeNotificationWork";
    /**
     * Used as the repeat period; startWorkAgain sets the flex window to the period minus 5, so 20
     * gives a 15 minute flex.
     */
    private static final int WORK_INTERVAL = 20; //in minutes
    /**
     * Notifying runs only while the hour is in [HOUR_OF_START, HOUR_OF_END), that is 9:00 to
     * 22:59.
     */
    private static final int HOUR_OF_START = 9;
    private static final int HOUR_OF_END = 23;
    /**
     * Ids are reset to the first value only when a run starts above the maximum, so one run with
     * many items can still go past 20050.
     */
    private static final int FIRST_NOTIFICATION_ID = 20000;
    private static final int MAX_NOTIFICATION_ID = 20050;
    /**
     * Private app file holding one JSON object that maps anthology id to the lastUpdated value
     * already notified.
     */
    private static final String DATA_FILE_NAME = "GetSeeSubcriptionNotificationData";
    public static final String NEW_ANTHOLOGIES_KEY = "newAnthologies";
    public static final String SUBSCRIPTIONS_KEY = "subscriptions";
    /**
     * Key in the profile notification settings that must be true before any new-anthology
     * notification is shown.
     */
    private static final String NEW_ANTHOLOGIES_DATABASE_KEY = "NEW_ANTHOLOGIES";

    //Work data
    private static final String UUID_KEY = "StringUuid";
    /**
     * Keys of the work input Data; NOTIFICATION_ID_KEY is also the database property name for the
     * stored next id.
     */
    private static final String VERSION_KEY = "StringAppversion";
    private static final String RESTART_KEY = "BooleanNeedRestart";
    private static final String NOTIFICATION_ID_KEY = "IntNotificationID";
    private static final String WORK_TIME_KEY = "LongWorkFinishTime";

    private final NotificationManagerCompat notificationManager;
    private final Calendar calendar;
    /**
     * One builder is reused for every notification, so each post sets a new content intent and
     * text before build().
     */
    private final NotificationCompat.Builder notificationBuilder;
    /**
     * Per-setting flags read from the profile options; a key that is missing here counts as
     * switched off.
     */
    private final Map<String, Boolean> notificationsSettings;

    /**
     * Next id to use; it becomes both the notification id and the PendingIntent request code, and
     * it is incremented after each post.
     */
    private int notificationId = FIRST_NOTIFICATION_ID;
    private String uuid;
    private String version;
    /**
     * When true, the run schedules the periodic work itself; the periodic request is given false
     * so it does not re-enqueue on every run.
     */
    private boolean needRestart;
    /**
     * Anthology id to lastUpdated string for subscriptions already handled; it is replaced in
     * getNeedNotifyMap and written out by writeDataOnDisk.
     */
    private Map<String, String> alreadyNotifiedMap;

    //region Initialize

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);

        log.info("NotificationWorker constructor");

        notificationManager = NotificationManagerCompat.from(context);
        // Captured when the worker is built, so doWork reads the hour and minute of construction
        // time, not a later clock value.
        calendar = Calendar.getInstance();

        //create notification
        Context applicationContext = getApplicationContext();
        log.info("context: " + applicationContext);
        Resources resources = applicationContext.getResources();
        log.info("resources: " + resources);
        String packageNameL = applicationContext.getPackageName();
        log.info("packageNameL " + packageNameL);
        // Resolves the drawable named "icon" by name at runtime; getIdentifier returns 0 when no
        // such resource exists.
        int iconCode = resources.getIdentifier("icon", "drawable", packageNameL);
        log.info("iconCode " + iconCode);
        notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(iconCode);
        notificationBuilder.setContentTitle("GetSee");
        notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // The notification stays in the shade after it is tapped.
        notificationBuilder.setAutoCancel(false);

        // Groups and group summaries are applied only on Android N and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setGroup(NOTIFICATION_WORK_NAME);
            notificationBuilder.setGroupSummary(true);
        }

        //init notificationSettings
        DBDownloadInfoHelper helper = DBDownloadInfoHelper.getInstance(applicationContext);
        // profile-opts is a JSON string; each key under its "notifications" object is read as a
        // boolean. A null property leaves the map empty, which turns off all new-anthology
        // notifications.
        String userOptions = helper.getProperty("profile-opts");
        notificationsSettings = new HashMap<>();
        try {
            if (userOptions != null) {
                JSONObject profileOpts = new JSONObject(userOptions);
                if (!profileOpts.isNull("notifications")) {
                    JSONObject notifications = profileOpts.getJSONObject("notifications");
                    Iterator<String> iterator = notifications.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Boolean value = notifications.getBoolean(key);
                        notificationsSettings.put(key, value);
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error while parsing notification settings", ex);
        }
    }

    /**
     * Loads per-run state. RESTART_KEY defaults to true, which is the case for the first run
     * enqueued by start(), whose data lacks that key. Example: stored id "20051" is above the
     * maximum, so the run starts again at 20000.
     */
    private void initializeVariables() {
        Data workData = getInputData();
        uuid = workData.getString(UUID_KEY);
        version = workData.getString(VERSION_KEY);
        needRestart = workData.getBoolean(RESTART_KEY, true);
        notificationId = workData.getInt(NOTIFICATION_ID_KEY, FIRST_NOTIFICATION_ID);
        // Periodic runs get the same input data every time, so the next id is kept on the device.
        String storedId = DBDownloadInfoHelper.getInstance(getApplicationContext()).getProperty(NOTIFICATION_ID_KEY);
        if (storedId != null)
            notificationId = Integer.parseInt(storedId);
        if (notificationId > MAX_NOTIFICATION_ID)
            notificationId = FIRST_NOTIFICATION_ID;

        //receive anthologiesIds that already sent
        FileInputStream fIn = null;
        BufferedReader isr = null;
        alreadyNotifiedMap = new HashMap<>();
        try {
            // Lines are joined without separators, which is harmless for a single JSON object. A
            // missing file leaves the map empty, so every unviewed subscription counts as new.
            fIn = getApplicationContext().openFileInput(DATA_FILE_NAME);
            isr = new BufferedReader(new InputStreamReader(fIn));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = isr.readLine()) != null) {
                sb.append(line);
            }
            String data = sb.toString();
            JSONObject jsonObject = new JSONObject(data);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                alreadyNotifiedMap.put(key, value);
            }
        } catch (FileNotFoundException ignored) {
            // nothing stored yet
        } catch (Exception e) {
            log.error("", e);
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }

    }

    /**
     * Input for the next scheduled run, carrying the current next id. The flag is stored under
     * RESTART_KEY: doWork passes true before the night sleep so the morning run sets up the 20
     * minute schedule again, and false for that schedule itself.
     */
    private Data rebuildData(boolean clearOld) {
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(UUID_KEY, uuid);
        dataBuilder.putString(VERSION_KEY, version);
        dataBuilder.putBoolean(RESTART_KEY, clearOld);
        dataBuilder.putInt(NOTIFICATION_ID_KEY, notificationId);
        return dataBuilder.build();
    }

    /**
     * Overwrites the whole file with the current map in private mode; errors are logged and the
     * previous contents may be lost.
     */
    private void writeDataOnDisk() {
        JSONObject jsonObject = new JSONObject(alreadyNotifiedMap);
        FileOutputStream fos = null;
        BufferedWriter writer = null;
        try {
            fos = getApplicationContext().openFileOutput(DATA_FILE_NAME, Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            writer.write(jsonObject.toString());
        } catch (Exception ex) {
            log.error("", ex);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }

    /**
     * Posts subscription notifications first, then new-anthology ones. Each posted item takes the
     * current id and bumps it, so ids in one run are consecutive, e.g. two subscriptions and one
     * new anthology starting at 20010 use 20010, 20011 and 20012.
     */
    private void notifyFromMap(Map<String, List<String>> needNotifyMap) {
        if (needNotifyMap.containsKey(SUBSCRIPTIONS_KEY)) {
            List<String> subscriptions = needNotifyMap.get(SUBSCRIPTIONS_KEY);
            for (String anthologyId : subscriptions) {
                Intent intent = new Intent(getApplicationContext(), MainGetseeActivity.class);
                JSONObject anthologyData = GetSeeRest.getAnthologyData(anthologyId, uuid, version);
                // An anthology whose details cannot be fetched is skipped, does not use up a
                // notification id and is not stored as notified, so a later run tries it again.
                if (anthologyData == null) {
                    alreadyNotifiedMap.remove(anthologyId);
                } else {
                    intent.putExtra("command", "openAnthology");
                    intent.putExtra("data", anthologyData.toString());
                    intent.putExtra("notificationId", notificationId);
                    intent.putExtra("type", "subscriptions");
                    intent.putExtra("anthologyId", anthologyId);
                    // The flags reuse an existing MainGetseeActivity at the top of the stack,
                    // which receives the extras as a new intent.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Using the id as request code keeps each notification's PendingIntent
                    // distinct; FLAG_UPDATE_CURRENT replaces the extras of an older one with the
                    // same code, as happens after ids wrap to 20000.
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);

                    // If the anthology data has no rusName, the text shows the prefix with an
                    // empty name.
                    String rusName = "";
                    try {
                        rusName = anthologyData.getString("rusName");
                    } catch (JSONException e) {
                        log.error("ERROR while parse JSON", e);
                    }
                    notificationBuilder.setContentText("Подписка: " + rusName);

                    Notification notification = notificationBuilder.build();

                    // Posting with an id still in use replaces the notification that had it.
                    notificationManager.notify(notificationId, notification);
                    HashMap<String, String> analyticsProps = new HashMap<>();
                    analyticsProps.put("utm_source", MediaPlugin.UTM_SOURCE);
                    analyticsProps.put("anthologyId", anthologyId);
                    FlurryAgent.logEvent("Android:Notification:Show:Subscription", analyticsProps);

                    notificationId++;
                }
            }
        }

        // Only an explicit Boolean.TRUE enables this section; a missing or false setting skips
        // every new anthology.
        Object isNewNotifications = notificationsSettings.get(NEW_ANTHOLOGIES_DATABASE_KEY);
        if (needNotifyMap.containsKey(NEW_ANTHOLOGIES_KEY) && Boolean.TRUE.equals(isNewNotifications)) {
            List<String> subscriptions = needNotifyMap.get(NEW_ANTHOLOGIES_KEY);
            for (String anthologyId : subscriptions) {
                Intent intent = new Intent(getApplicationContext(), MainGetseeActivity.class);
                JSONObject anthologyData = GetSeeRest.getAnthologyData(anthologyId, uuid, version);
                // Unlike subscriptions, new anthology ids are not recorded in alreadyNotifiedMap,
                // so no earlier-notified check applies to them.
                if (anthologyData != null) {
                    try {
                        // Each anthology's numeric type is mapped to a content type name, and that
                        // name's setting must be true; unknown or disabled types and JSON errors
                        // skip the item without using an id.
                        String type;
                        int typeId = anthologyData.getInt("type");
                        type = ContentType.getContentTypeById(typeId);
                        Object typeNotifyBool = notificationsSettings.get(type);
                        if (typeNotifyBool == null || Boolean.FALSE.equals(typeNotifyBool)) {
                            continue;
                        }
                    } catch (JSONException e) {
                        log.error("Error while receiving data type", e);
                        continue;
                    }

                    intent.putExtra("command", "openAnthology");
                    intent.putExtra("data", anthologyData.toString());
                    intent.putExtra("notificationId", notificationId);
                    intent.putExtra("type", "newAnthologies");
                    intent.putExtra("anthologyId", anthologyId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);

                    String rusName = "";
                    try {
                        rusName = anthologyData.getString("rusName");
                    } catch (JSONException e) {
                        log.error("ERROR while parse JSON", e);
                    }
                    notificationBuilder.setContentText("Новинка: " + rusName);

                    Notification notification = notificationBuilder.build();

                    notificationManager.notify(notificationId, notification);
                    HashMap<String, String> analyticsProps = new HashMap<>();
                    analyticsProps.put("utm_source", MediaPlugin.UTM_SOURCE);
                    analyticsProps.put("anthologyId", anthologyId);
                    FlurryAgent.logEvent("Android:Notification:Show:NewAnthology", analyticsProps);

                    notificationId++;
                }
            }
        }
    }

    /**
     * Builds a periodic request with period delayed and flex delayed minus 5, and REPLACE swaps
     * out any work queued under the same unique name. Example: 575 gives a 575 minute period whose
     * runs fall in its last 570 minutes.
     */
    private void startWorkAgain(int delayed, Data data) {
        log.info("Restarting Work");
        PeriodicWorkRequest.Builder notificationWorkerBuilder =
                new PeriodicWorkRequest.Builder(NotificationWorker.class,
                        delayed, TimeUnit.MINUTES, delayed - 5, TimeUnit.MINUTES);
        notificationWorkerBuilder.setInputData(data);
        PeriodicWorkRequest notificationWorkerRequest = notificationWorkerBuilder.build();

        WorkManager instance = WorkManager.getInstance();
        instance.enqueueUniquePeriodicWork(NOTIFICATION_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, notificationWorkerRequest);
    }

    //endregion

    //region Work
    @Override
    public Result doWork() {
        log.info("Starting doWork");

        initializeVariables();

        // Hours 0–8 and 23 take the sleep branch; 9–22 take the notify branch.
        int currHour = calendar.get(Calendar.HOUR_OF_DAY);
        Result result;

        if (currHour < HOUR_OF_START || currHour >= HOUR_OF_END) {
            log.info("Go sleep, device time:" + calendar.getTime().toString());
            int currMinute = calendar.get(Calendar.MINUTE);
            int delayed;
            if (currHour < HOUR_OF_START) {
                // Delay reaches about five minutes past the start hour. Example: at 6:40,
                // (9-6)*60-40+5 = 145 minutes, so about 9:05; at 23:10 the else branch gives
                // (24-23+9)*60-10+5 = 595 minutes, also about 9:05.
                delayed = (HOUR_OF_START - currHour) * 60 - currMinute + 5;
            } else {
                delayed = (24 - currHour + HOUR_OF_START) * 60 - currMinute + 5;
            }
            Data newData = rebuildData(true);
            startWorkAgain(delayed, newData);
            // A sleeping run still reports success; the next run happens only through the
            // rescheduled work.
            result = Result.success();
        } else {
            ConnectivityManager connManager = (ConnectivityManager)
                    getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = null;
            if (connManager != null)
                networkInfo = connManager.getActiveNetworkInfo();
            else
                log.error("connectivityManager is null");

            if (networkInfo != null && networkInfo.isAvailable()) {
                log.info("Notifying user, device time:" + calendar.getTime().toString());
                Map<String, List<String>> needNotifyMap = getNeedNotifyMap();
                if (needNotifyMap == null) {
                    result = Result.failure();
                } else {
                    result = Result.success();
                    // An empty map skips both saves, so changes getNeedNotifyMap made to
                    // alreadyNotifiedMap, such as dropped subscriptions, are kept only when
                    // something was listed.
                    if (needNotifyMap.size() != 0) {
                        notifyFromMap(needNotifyMap);
                        // Periodic runs get the same input data each time, so the id reached here
                        // is saved to the database for the next run to continue from.
                        DBDownloadInfoHelper.getInstance(getApplicationContext()).setProperty(NOTIFICATION_ID_KEY, String.valueOf(notificationId));
                        writeDataOnDisk();
                    }
                }
                // Reached on the first run after start() or after a night sleep; it replaces the
                // current schedule with the 20 minute one.
                if (needRestart) {
                    Data newData = rebuildData(false);
                    startWorkAgain(WORK_INTERVAL, newData);
                }
            } else {
                log.info("network unavailable");
                // Without network the 20 minute schedule is still set up when needed, so polling
                // resumes later.
                if (needRestart) {
                    Data newData = rebuildData(false);
                    startWorkAgain(WORK_INTERVAL, newData);
                }
                result = Result.failure();
            }
        }
        return result;
    }
    //endregion

    //region JSON

    /**
     * get subscriptions & new anthologies data from server
     * fill ArrayList if user should be notified about anthology
     *
     * @return Map: {subscriptions: [anthologyId, anthologyId, .] newAnthologies: [anthologyId, anthologyId, .]}
     */
    private Map<String, List<String>> getNeedNotifyMap() {
        // Only unviewed subscriptions are considered; one is listed when its id is unknown or its
        // lastUpdated differs. Example: stored {"12":"1000"} and server lastUpdated 2000 lists 12
        // and stores "2000". The new map keeps only unviewed entries, so viewed or removed
        // subscriptions drop out.
        Map<String, List<String>> needNotifyMap = new HashMap<>();
        Map<String, String> newAlreadyNotifiedMap = new HashMap<>();
        try {
            // If this call returns null or lacks the key, alreadyNotifiedMap is left unchanged.
            JSONObject data = GetSeeRest.getSubscriptionsData(uuid, version);
            if (data != null && !data.isNull(SUBSCRIPTIONS_KEY)) {
                JSONObject subscriptionsData = data.getJSONObject(SUBSCRIPTIONS_KEY);
                Iterator<String> iteratorKeys = subscriptionsData.keys();
                while (iteratorKeys.hasNext()) {
                    String anthologyId = iteratorKeys.next();
                    JSONObject subscription = subscriptionsData.getJSONObject(anthologyId);
                    boolean viewed = subscription.getBoolean("viewed");
                    if (!viewed) {
                        String lastUpdated = Long.toString(subscription.getLong("lastUpdated"));
                        if (!alreadyNotifiedMap.containsKey(anthologyId) ||
                                !alreadyNotifiedMap.get(anthologyId).equals(lastUpdated)) {
                            if (needNotifyMap.get(SUBSCRIPTIONS_KEY) == null) {
                                needNotifyMap.put(SUBSCRIPTIONS_KEY, new ArrayList<String>());
                            }
                            needNotifyMap.get(SUBSCRIPTIONS_KEY).add(anthologyId);
                        }
                        // Entries are stored before the notification is posted; notifyFromMap
                        // removes those whose details cannot be fetched.
                        newAlreadyNotifiedMap.put(anthologyId, lastUpdated);
                    }
                }
                //Erase all notified ids that was deleted from subscriptions
                alreadyNotifiedMap = newAlreadyNotifiedMap;
            } else {
                log.info("GETSEE NOTIFICATIONS No subscriptions data from server");
            }

            data = GetSeeRest.getNewAnthologiesData(uuid, version);
            if (data != null && !data.isNull(NEW_ANTHOLOGIES_KEY)) {
                // Every id in the array is listed without filtering here; the settings checks
                // happen in notifyFromMap.
                JSONArray newAnthologies = data.getJSONArray(NEW_ANTHOLOGIES_KEY);
                for (int i = 0; i < newAnthologies.length(); i++) {
                    String anthologyId = newAnthologies.getString(i);
                    if (needNotifyMap.get(NEW_ANTHOLOGIES_KEY) == null) {
                        needNotifyMap.put(NEW_ANTHOLOGIES_KEY, new ArrayList<String>());
                    }
                    needNotifyMap.get(NEW_ANTHOLOGIES_KEY).add(anthologyId);
                }
            } else {
                log.info("GETSEE NOTIFICATIONS No new anthologies data from server");
            }
        } catch (Throwable t) {
            log.warn("exception on get notification", t);
        }
        return needNotifyMap;
    }
    //endregion

    //region Start/stop service

    public static void start(String uuid, String version) {
        OneTimeWorkRequest.Builder notificationWorkerBuilder = new OneTimeWorkRequest.Builder(NotificationWorker.class);

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString(UUID_KEY, uuid);
        dataBuilder.putString(VERSION_KEY, version);

        Data newData = dataBuilder.build();
        notificationWorkerBuilder.setInputData(newData);

        OneTimeWorkRequest myWorkRequest = notificationWorkerBuilder.build();

        WorkManager notificationWorker = WorkManager.getInstance();

        notificationWorker.beginUniqueWork(NOTIFICATION_WORK_NAME, ExistingWorkPolicy.REPLACE, myWorkRequest).enqueue();

        Calendar calendar = Calendar.getInstance();
        log.info("Start notification service, device time:" + calendar.getTime().toString());
    }

    /**
     * Cancels the unique work and deletes the notified-ids file, so after a later start() every
     * unviewed subscription is listed again; the stored next id in the database is not cleared.
     */
    public static void stop(Context ctx) {
        WorkManager.getInstance().cancelUniqueWork(NOTIFICATION_WORK_NAME);
        File dir = ctx.getFilesDir();
        final File finalDir = dir;
        File[] file = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches only the exact data file name in the app files directory.
                return DATA_FILE_NAME.equals(name) && finalDir.equals(dir);
            }
        });
        if (file.length > 0)
            file[0].delete();

        Calendar calendar = Calendar.getInstance();
        log.info("Stop notification service, device time:" + calendar.getTime().toString());
    }

    //endregion
}
