package tv.getsee.mobile.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.Vectors;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.BlockFinishedAlert;
import com.frostwire.jlibtorrent.alerts.DhtAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.DhtErrorAlert;
import com.frostwire.jlibtorrent.alerts.DhtOutgoingGetPeersAlert;
import com.frostwire.jlibtorrent.alerts.DhtReplyAlert;
import com.frostwire.jlibtorrent.alerts.FileCompletedAlert;
import com.frostwire.jlibtorrent.alerts.FileErrorAlert;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentCheckedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;
import com.frostwire.jlibtorrent.alerts.TrackerAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert;
import com.frostwire.jlibtorrent.alerts.TrackerWarningAlert;
import com.frostwire.jlibtorrent.swig.add_torrent_params;
import com.frostwire.jlibtorrent.swig.byte_vector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.MainGetseeActivity;
import tv.getsee.mobile.Utils;
import tv.getsee.mobile.download.DownloadInfoFactory;
import tv.getsee.mobile.download.TorrentSearchCallback;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobile.download.jlibtorrent.DownloadState;
import tv.getsee.mobile.utils.GetSeePathUtils;
import tv.getsee.mobile.utils.NameAnalyzer;
import tv.getsee.mobile.utils.SpaceChecker;

/**
 * Serves three roles at once: it takes the host's service lifecycle calls, it listens for session
 * alerts, and it is the Runnable the scheduler repeats as the progress pass.
 */
public class DownloadService implements GetseeService, AlertListener, Runnable {

    private static final Logger log = LoggerFactory.getLogger(DownloadService.class);

    /**
     * Base for notification ids. nextNotificationId increments before each use, so the first id
     * handed out is 103.
     */
    private static final int NOTIFICATION_FIRST_ID = 102;

    /**
     * Extra keys and command names. onStartCommand reads incoming Intents by these keys, and the
     * outgoing broadcasts use them as well.
     */
    public static final String PATH = "path";
    public static final String DOWNLOAD_INDEX = "download_index";
    public static final String DOWNLOAD_ARGS = "download_args";
    public static final String LOCAL_FILE = "raw_local_file";
    public static final String DOWNLOAD_SERVICE_COMMAND = "command";

    public static final String DOWNLOAD_DROP_FILE = "download_drop_file";
    public static final String DOWNLOAD_INFOHASH = "download_infohash";
    public static final String TORRENT_URI = "torrentUri";

    public static final String DOWNLOAD_CALLBACK_STATUS = "downloadCallbackStatus";
    public static final String SEND_ALL_DOWNLOADS_PROGRESS = "sendAllDownloadsProgress";
    public static final String AVAILABLE_SPACE = "availableSpace";
    public static final String CALLBACK_ID = "callbackId";
    public static final String GET_INFOHASH_CALLBACK = "getInfohashCallback";

    /**
     * The single notification builder is shared by both show methods. It is changed only while
     * holding the timeOfStopNotyfiing lock, so two threads never build from a half-updated
     * builder.
     */
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private GetSeePathUtils getSeePathUtils;
    /**
     * Created in onCreate. Many methods use it without a null check, so commands that arrive after
     * a failed onCreate fail inside them.
     */
    private volatile DBDownloadInfoHelper dbHelper;

    private final Service service;
    private final SessionManager sessionManager;
    /**
     * Makes initContext apply its properties only once; later "initProperties" commands still
     * overwrite them.
     */
    private final AtomicBoolean inited = new AtomicBoolean();

    private volatile ConnectivityManager connectivityManager;
    private volatile BroadcastReceiver receiver;

    /**
     * Download folder chosen by the user. Null means Utils.getDefaultMediaDir. startDownload
     * resets it to null when the folder can't be created, and it stays null until initProperties
     * sets it again.
     */
    private volatile String mediaFolder;
    /**
     * True only when the "downloader" property is exactly "external_downloader". startDownload
     * then sends the torrent file's URI instead of downloading it.
     */
    private final AtomicBoolean useExternalDownloader = new AtomicBoolean(false);
    private final AtomicInteger nextNotificationId = new AtomicInteger(NOTIFICATION_FIRST_ID);
    /**
     * For each infohash, a 101-slot array indexed by whole percent (0 to 100). A slot is set to 1
     * the first time a finished block reaches that percent, which limits resume-data saves to one
     * per percent step. onTorrentCompleated clears the entry.
     */
    private final Map<String, int[]> resumeProgressByInfohash = new ConcurrentHashMap<String, int[]>();
    /**
     * Main store of downloads, filled from the database in onCreate. Keys compare ignoring case,
     * so a hex infohash finds its entry whatever case it arrives in. The skip-list map iterates in
     * key order and tolerates changes made while it is being iterated.
     */
    private final Map<String, DownloadInfo> torrentsByInfohash = new ConcurrentSkipListMap<String, DownloadInfo>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Holds only progress-notification ids. A completion notification takes its id out of this
     * map, so later hides leave it on screen.
     */
    private final Map<String, Integer> notificationIdByInfohash  = new ConcurrentHashMap<String, Integer>();

    /**
     * Two threads shared by the repeating progress pass and by every torrent search. A magnet
     * fetch can hold one thread for up to 90 seconds.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    /**
     * Time in milliseconds of the last hide-all. Notifications stay suppressed for 10 seconds
     * after it. The object also serves as the lock for every notification change.
     */
    private final AtomicLong timeOfStopNotyfiing= new AtomicLong();

    /**
     * Only stores its collaborators. Everything that needs a live Context or the database is set
     * up in onCreate.
     */
    public DownloadService(Service service, SessionManager sessionManager) {
        this.getSeePathUtils = new GetSeePathUtils(service);
        this.service = service;
        this.sessionManager = sessionManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can't bind; all interaction goes through start commands and
        // broadcasts.
        return null;
    }

    @Override
    public void onCreate() {
        try {
            FlurryAgent.onStartSession(this.service);
            // Zero puts the stored hide time far in the past, so notifications are allowed from
            // the start.
            this.timeOfStopNotyfiing.set(0);

            // Registers for session alerts before the progress pass is scheduled. The first pass
            // runs after 15 seconds, and each later one runs 5 seconds after the previous
            // finishes, so passes never overlap.
            this.sessionManager.addListener(this);
            this.scheduler.scheduleWithFixedDelay(this, 15, 5, TimeUnit.SECONDS);
            this.connectivityManager = (ConnectivityManager) this.service.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            this.dbHelper = DBDownloadInfoHelper.getInstance(this.service.getApplicationContext());

            // Loads every stored download into the map before any command or pass reads it. No
            // torrent is added to the session here; updateConnectionInfo does that later.
            List<DownloadInfo> downloads = this.dbHelper.findAll();
            for (DownloadInfo info : downloads) {
                torrentsByInfohash.put(info.getInfohash(), info);
            }

            this.notificationManager = NotificationManagerCompat.from(this.service);
            // Looks up the drawable named "icon" by name. Android returns 0 when no such resource
            // exists.
            int iconCode = this.service.getResources().getIdentifier("icon", "drawable", this.service.getPackageName());
            this.notificationBuilder = new NotificationCompat.Builder(this.service)
                    .setSmallIcon(iconCode)
                    .setContentTitle("GetSee")
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX);
            initNetworkListener();
        } catch (Exception e) {
            // Only logged. Fields assigned after the failing step stay null for the rest of the
            // service's life.
            log.warn("Failed to create download service: {}", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log.info("receive on TaskRemoved, closing notifications");
        // Clears notifications when the user swipes the task away. It also starts the 10-second
        // quiet window.
        hideAllNotificationsFromDownloadService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Android passes a null intent when it restarts a sticky service. There is nothing to
            // do then.
            if (intent == null) {
                log.info("Recieved null intent");
                return Service.START_STICKY_COMPATIBILITY;
            }
            Bundle extras = intent.getExtras();
            // An intent without extras throws here. The catch below logs it, and START_STICKY is
            // still returned.
            String command = extras.getString(DOWNLOAD_SERVICE_COMMAND);
            if ("stopService".equals(command)) {
                // The own stopService only logs and returns true, so this command does not stop
                // anything.
                stopService(new Intent("tv.getsee.mobile.services.DownloadService"));
            } else if ("initContext".equals(command)) {
                initContext(new JSONObject(extras.getString(DOWNLOAD_ARGS)));
            } else if ("initProperties".equals(command)) {
                // After new properties arrive, the session's torrents are checked again against
                // the current network rules.
                initProperties(new JSONObject(extras.getString(DOWNLOAD_ARGS)));
                updateConnectionInfo();
            } else if ("download".equals(command) || command == null) {
                startDownload(extras);
            } else if ("listFiles".equals(command)) {
                final Intent in = new Intent("tv.getsee.mobile.services.DownloadService");
                in.putExtra(DOWNLOAD_SERVICE_COMMAND, "listFiles");
                in.putExtra("callBackNumber", extras.getLong("callBackNumber"));
                List<DownloadInfo> downloads = new ArrayList<DownloadInfo>(torrentsByInfohash.values());
                JSONArray jsonArray = new JSONArray();
                // Parameters are named in swapped order, so the result is newest createTime first.
                // A null time counts as 0 and sinks to the end. For example, times 5, 9 and null
                // sort as 9, 5, null.
                Collections.sort(downloads, new Comparator<DownloadInfo>() {
                    @Override
                    public int compare(DownloadInfo o2, DownloadInfo o1) {
                        long x = o1.getCreateTime() == null ? 0 : o1.getCreateTime();
                        long y = o2.getCreateTime() == null ? 0 : o2.getCreateTime();
                        return (x < y) ? -1 : ((x == y) ? 0 : 1);
                    }
                });
                for (DownloadInfo info : downloads) {
                    // One download that fails to convert is skipped, and the rest of the list is
                    // still sent.
                    try {
                        JSONObject model = DownloadInfoFactory.toJson(info);
                        jsonArray.put(model);
                    } catch (Exception e) {
                        log.warn("exception on send list files", e);
                    }
                }
                in.putExtra("jsonArray", jsonArray.toString());
                sendLocalBroadcast(in);
            } else if ("updateConnectionInfo".equals(command)) {
                updateConnectionInfo();
            } else if ("pauseResume".equals(command)) {
                String infohash = extras.getString(DOWNLOAD_INFOHASH);
                Integer index = null;
                // The index is read only when the key is present. Otherwise getInt's default of 0
                // would silently choose file 0 instead of toggling the whole download.
                if (extras.get(DOWNLOAD_INDEX) != null) {
                    index = extras.getInt(DOWNLOAD_INDEX, 0);
                }
                // A missing CALLBACK_ID becomes -1, and pauseResume then skips its callback
                // broadcast.
                pauseResume(extras.getLong(CALLBACK_ID, -1), infohash, index);
            } else if ("delete".equals(command)) {
                final String infohash = extras.getString(DOWNLOAD_INFOHASH);
                final boolean dropFile = extras.getBoolean(DOWNLOAD_DROP_FILE);
                // The notification is cancelled before the lookup, so it goes away even when
                // deleteFiles finds nothing to delete.
                hideNotificationByInfoHash(infohash);
                final long callbackNumber  = extras.getLong("callBackNumber");
                deleteFiles(infohash, dropFile, callbackNumber);
            } else if ("hideNotifications".equals(command)) {
                hideAllNotificationsFromDownloadService();
            } else if (SEND_ALL_DOWNLOADS_PROGRESS.equals(command)) {
                allDownloadsProgress();
            } else if (AVAILABLE_SPACE.equals(command)) {
                final long callbackId = extras.getLong(CALLBACK_ID);
                final String path = extras.getString(PATH);
                sendAvailableSpace(callbackId, path);
            } else if ("getInfohash".equals(command)) {
                final long callbackId = extras.getLong(CALLBACK_ID);
                final long id = extras.getLong("shareId");
                // A missing "episode" key becomes null, which getInfohash treats as "any file".
                final Integer episode = extras.containsKey("episode") ? extras.getInt("episode") : null;
                getInfohash(id, episode, callbackId);
            }
        } catch (Exception e) {
            log.error("DownloadService exception ", e);
        }
        // Every handled command, and every exception, returns START_STICKY.
        return Service.START_STICKY;
    }

    /**
     * Toggles either one file, when index is non-null, or the whole download. It keeps per-file
     * states, handle priorities, the overall state, the notification, the database row and the UI
     * in step. It returns true only for an unknown infohash. Synchronized with initProperties on
     * the same monitor, so concurrent toggles don't interleave their edits.
     */
    private synchronized boolean pauseResume(Long callbackId, String infohash, Integer index) {
        DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
        boolean result;
        if (downloadInfo == null) {
            log.warn("torrent not found on pauseResume/resume: " + infohash);
            result = true;
        } else {
            // The stored hex infohash becomes a Sha1Hash for the session lookup. A null handle
            // means the torrent is not in the session right now.
            TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
            if (torrentHandle != null) {
                boolean sharePaused = true;
                // The handle's current per-file priorities, indexed by torrent file index. They
                // are edited in place and written back below.
                Priority[] priorities = torrentHandle.filePriorities();
                // Toggles only this file between PAUSED and LOADING. NOT_CHOSEN and SUCCESSFUL
                // files keep their state. The torrent counts as paused unless some file is still
                // LOADING. For example, with two LOADING files, pausing file 0 leaves file 1
                // LOADING, so the torrent keeps running.
                if (index != null) {
                    DownloadInfoFile infoFile = downloadInfo.findFileByIndex(index);
                    if (DownloadState.PAUSED == infoFile.getState()) {
                        infoFile.setState(DownloadState.LOADING);
                        priorities[index] = Priority.NORMAL;
                    } else if (DownloadState.LOADING == infoFile.getState()) {
                        infoFile.setState(DownloadState.PAUSED);
                        priorities[index] = Priority.IGNORE;
                    }
                    for (int i = 0; i < downloadInfo.getFiles().size(); i++) {
                        DownloadInfoFile file = downloadInfo.getFiles().get(i);
                        if (DownloadState.LOADING == file.getState()) {
                            sharePaused = false;
                            break;
                        }
                    }
                } else {
                    // Toggles the whole download. If any file is LOADING, every LOADING file
                    // becomes PAUSED. Otherwise every PAUSED file becomes LOADING. For example,
                    // LOADING and PAUSED both become PAUSED, and the next call makes both LOADING.
                    sharePaused = false;
                    for (DownloadInfoFile file : downloadInfo.getFiles()) {
                        if (DownloadState.LOADING == file.getState()) {
                            sharePaused = true;
                            break;
                        }
                    }
                    DownloadState oldState;
                    DownloadState newState;
                    Priority priority;
                    if (sharePaused) {
                        oldState = DownloadState.LOADING;
                        newState = DownloadState.PAUSED;
                        priority = Priority.IGNORE;
                    } else {
                        oldState = DownloadState.PAUSED;
                        newState = DownloadState.LOADING;
                        priority = Priority.NORMAL;
                    }
                    for (DownloadInfoFile file : downloadInfo.getFiles()) {
                        if (oldState == file.getState()) {
                            file.setState(newState);
                            priorities[file.getIndex()] = priority;
                        }
                    }
                }

                // On resume, priorities are applied before resume(). On pause, pause() runs first
                // and the IGNORE priorities follow. The progress shown is status progress times
                // 100, truncated, so 0.457 shows 45.
                if (!sharePaused) {
                    downloadInfo.setDownloadState(DownloadState.LOADING);
                    torrentHandle.prioritizeFiles(priorities);
                    torrentHandle.resume();
                    int progress = (int) (torrentHandle.status().progress() * 100);
                    showNotificationWithProgressByInfoHash(infohash, progress);
                    log.info("resume: " + downloadInfo.getInfohash());
                } else {
                    downloadInfo.setDownloadState(DownloadState.PAUSED);
                    torrentHandle.pause();
                    torrentHandle.prioritizeFiles(priorities);
                    hideNotificationByInfoHash(infohash);
                    log.info("pauseResume: " + downloadInfo.getInfohash());
                }
                // Resume data is requested after every toggle. The SAVE_RESUME_DATA alert then
                // broadcasts the bytes.
                torrentHandle.saveResumeData();
                dbHelper.update(downloadInfo);
                // -1 is the default used by onStartCommand when no callback id was sent.
                if (callbackId != -1) {
                    Intent in = new Intent("tv.getsee.mobile.services.DownloadService");
                    in.putExtra(DOWNLOAD_SERVICE_COMMAND, "pauseResumeCallback");
                    in.putExtra("callbackId", callbackId);
                    sendLocalBroadcast(in);
                }
                sendProgress(downloadInfo);
            } else if (DownloadState.PAUSED == downloadInfo.getDownloadState()) {
                download(downloadInfo);
            }
            result = false;
        }
        return result;
    }

    /**
     * Finds the infohash of a stored download by share id and, optionally, episode, then answers
     * with a GET_INFOHASH_CALLBACK broadcast.
     */
    private void getInfohash(long id, Integer episode, long callbackId) {
        Collection<DownloadInfo> downloadInfos = torrentsByInfohash.values();
        String infohash = null;
        // The outer loop does not stop at a match, so when several downloads match, the last one
        // in key order wins.
        for (DownloadInfo downloadInfo : downloadInfos) {
            if (downloadInfo.getShareId().equals(id)) {
                List<DownloadInfoFile> files = downloadInfo.getFiles();
                for (DownloadInfoFile file : files) {
                    // A null episode matches the first file of any download with this share id. A
                    // download with an empty file list never matches.
                    if( episode == null || episode.equals(file.getEpisode())) {
                        infohash = downloadInfo.getInfohash();
                        break;
                    }
                }
            }
        }
        Intent intent = new Intent("tv.getsee.mobile.services.DownloadService");
        intent.putExtra(CALLBACK_ID, callbackId);
        // When nothing matches, the infohash extra is left out rather than sent as null.
        if (infohash != null) {
            intent.putExtra(DOWNLOAD_INFOHASH, infohash);
        }
        intent.putExtra(DOWNLOAD_SERVICE_COMMAND, GET_INFOHASH_CALLBACK);
        sendLocalBroadcast(intent);
    }

    private void sendAvailableSpace(long callbackId, String path) {
        // This result goes through SpaceChecker.spaceCallback rather than a local broadcast. The
        // figure already subtracts the space that unfinished downloads still need.
        SpaceChecker.spaceCallback(callbackId, getAvailableSpace(path));
    }

    private void allDownloadsProgress() {
        // Sends one progress broadcast per known download, whatever its state.
        Collection<DownloadInfo> downloadInfos = torrentsByInfohash.values();
        for (DownloadInfo downloadInfo : downloadInfos) {
            sendProgress(downloadInfo);
        }
    }

    @Override
    public boolean stopService(Intent name) {
        log.info("stopService service");
        return true;
    }

    @Override
    public void onDestroy() {
        // The receiver is null when onCreate failed before initNetworkListener. shutdownNow
        // interrupts a running progress pass or torrent search.
        if (this.receiver != null) {
            this.service.unregisterReceiver(this.receiver);
        }
        hideAllNotificationsFromDownloadService();
        this.sessionManager.removeListener(this);
        this.scheduler.shutdownNow();
        log.info("unregister  BroadcastReceiver");
        log.info("onDestroy service");
        log.info("onDestroy service finished");
        FlurryAgent.onEndSession(this.service);
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    private void initContext(JSONObject object) {
        // Only the first "initContext" applies; later ones are ignored.
        if (this.inited.compareAndSet(false, true)) {
            initProperties(object);
            updateConnectionInfo();
        }
    }

    /**
     * Handles a download request. The LOCAL_FILE extra holds a JSON object with infohash, optional
     * fileIndex and episode, and an "attrs" JSON string with fileShare, type and rusName. Every
     * outcome is reported as a "sendDownloadCallback" broadcast whose status is one of
     * invalidAction, statusError, sentToAnotherApp, sentToInnerDownloader, noMediaDir, noSpace,
     * startDownload or error. Missing JSON fields throw JSONException to onStartCommand, and no
     * callback is sent then.
     */
    private void startDownload(Bundle extras) throws JSONException {
        final String path = extras.getString(LOCAL_FILE);
        // Without a LOCAL_FILE extra nothing happens and no callback is sent.
        if (path != null) {

            final Intent callbackIntent = new Intent("tv.getsee.mobile.services.DownloadService");
            callbackIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "sendDownloadCallback");
            callbackIntent.putExtra("callBackNumber", extras.getLong("callBackNumber"));

            JSONObject localFile = new JSONObject(extras.getString(LOCAL_FILE));
            final String infohash = localFile.getString("infohash");

            // The configured folder is created up front. If that fails, mediaFolder becomes null,
            // so this download and later ones use the default media dir.
            if (mediaFolder != null && !new File(mediaFolder).exists()) {
                if (!new File(mediaFolder).mkdirs()) {
                    log.info("Failed to make dirs for Media Folder: {}", mediaFolder);
                    mediaFolder = null;
                }
            }
            final File dst;
            if (mediaFolder == null) {
                dst = Utils.getDefaultMediaDir(service);
            } else {
                dst = new File(mediaFolder);
            }

            // isNull covers both a missing key and a JSON null, and both give a null Integer.
            final Integer fileIndex = localFile.isNull("fileIndex") ? null : localFile.getInt("fileIndex");
            final Integer episode = localFile.isNull("episode") ? null : localFile.getInt("episode");
            String attrRaw = localFile.getString("attrs");
            final JSONObject attrs = new JSONObject(attrRaw);
            final long shareId = attrs.getLong("fileShare");
            final int type = attrs.getInt("type");
            final String rusName = attrs.getString("rusName");
            // Taken before the asynchronous search, so createTime records when the request
            // arrived.
            final long currentTime = System.currentTimeMillis();

            log.info("try download {} / {}", rusName, infohash);

            // Checks run in order: the network rule, then duplicates, then the torrent search. The
            // first check that fails decides the status.
            if (!canDownload()) {
                log.info("can't download {} / {}", rusName, infohash);
                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "invalidAction");
                sendLocalBroadcast(callbackIntent);
            } else if (alreadyDownload(infohash, fileIndex)) {
                log.info("already downloaded {} / {}", rusName, infohash);
                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "statusError");
                sendLocalBroadcast(callbackIntent);
            } else {
                log.info("try search torrent for {} / {}", rusName, infohash);
                // The callback runs on a fresh thread started by searchTorrentAsync, so the code
                // below does not hold a scheduler thread.
                searchTorrentAsync(infohash, new TorrentSearchCallback() {
                    @Override
                    public void onSuccess(File torrent) {
                        log.info("found torrent for {} / {}", rusName, infohash);
                        // With the external downloader, only the torrent file's URI is sent back.
                        // No session or database work is done.
                        if (useExternalDownloader.get()) {
                            log.info("external downloader for {} / {}", rusName, infohash);
                            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "sentToAnotherApp");
                            callbackIntent.putExtra(TORRENT_URI, Uri.fromFile(torrent).toString());
                            sendLocalBroadcast(callbackIntent);
                        } else {
                            final TorrentInfo torrentInfo;
                            // A torrent file that can't be parsed goes to onError, so the caller
                            // receives status "error" with the name.
                            try {
                                torrentInfo = new TorrentInfo(torrent);
                            } catch (Exception e){
                                long fileLength = torrent == null ? 0: torrent.length();
                                String fileChecksum = Utils.getFileChecksum(torrent);
                                log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, fileLength, fileChecksum, e);
                                onError(e);
                                return;
                            }
                            List<String> names = new ArrayList<String>();
                            for (int i = 0; i < torrentInfo.numFiles(); i++) {
                                names.add(torrentInfo.files().fileName(i));
                            }

                            // Chooses which file to fetch. fileIndex and episode both null gives
                            // null, meaning the whole torrent. An episode alone is matched against
                            // the file names. A fileIndex is mapped through
                            // getEpisodeIndexByVideoFileIndex, with a fallback to the episode
                            // match when that gives a negative value.
                            Integer episodeIndex = null;
                            if (fileIndex == null && episode != null) {
                                episodeIndex = NameAnalyzer.findEpisodeIndex(episode, names);
                            } else if (fileIndex != null) {
                                episodeIndex = NameAnalyzer.getEpisodeIndexByVideoFileIndex(fileIndex, names);
                                if (episodeIndex < 0) {
                                    episodeIndex = NameAnalyzer.findEpisodeIndex(episode, names);
                                }
                            }
                            // A negative index means no file matched. The numbered file names are
                            // sent back as {text, value} pairs so the caller can choose, and
                            // nothing is downloaded.
                            if (episodeIndex != null && episodeIndex < 0) {
                                JSONArray jsonNames = new JSONArray();
                                for (int i = 0; i < names.size(); i++) {
                                    try {
                                        JSONObject o = new JSONObject();
                                        o.put("text",names.get(i));
                                        o.put("value",i);
                                        jsonNames.put(o);
                                    } catch (JSONException e) {
                                        log.error("exception on send files", e);
                                    }
                                }
                                callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "sentToInnerDownloader");
                                callbackIntent.putExtra("jsonNames", jsonNames.toString());
                                sendLocalBroadcast(callbackIntent);
                            } else{
                                try {
                                    // mkdirs reports a failure by returning false.
                                    if (!new File(dst.getAbsolutePath()).mkdirs() && !dst.isDirectory()) {
                                        throw new IOException("can't make " + dst);
                                    }
                                } catch (Exception e) {
                                    log.info("Failed to make dirs for media folder: {}", e);
                                    callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "noMediaDir");
                                    sendLocalBroadcast(callbackIntent);
                                    return;
                                }

                                long size;
                                // Only the chosen file's size is compared against free space when
                                // one file is chosen; otherwise the whole torrent's size is used.
                                if (episodeIndex != null) {
                                    size = torrentInfo.files().fileSize(episodeIndex);
                                } else {
                                    size = torrentInfo.totalSize();
                                }
                                // Needs strictly more space than size, after subtracting what
                                // unfinished downloads still need. See getAvailableSpace.
                                if (!diskSpaceAvailable(dst.getAbsolutePath(), size)) {
                                    log.info("no space for {} / {}", rusName, infohash);
                                    callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "noSpace");
                                    sendLocalBroadcast(callbackIntent);
                                } else {
                                    // One priority per torrent file, indexed by torrent file
                                    // index.
                                    Priority[] priorities = new Priority[torrentInfo.numFiles()];

                                    DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                                    // A known download keeps its stored choices, and the requested
                                    // episode is added to them.
                                    if (downloadInfo != null) {
                                        if (DownloadState.PAUSED == downloadInfo.getDownloadState()) {
                                        }
                                        if (episodeIndex != null) {
                                            List<DownloadInfoFile> files = downloadInfo.getFiles();
                                            for (DownloadInfoFile file : files) {
                                                // Stored priority names are parsed back to enums.
                                                // PAUSED files get IGNORE, so they stay paused while
                                                // the new file loads.
                                                Priority priority = Priority.valueOf(file.getPriority());
                                                int index = file.getIndex();
                                                if (DownloadState.PAUSED == file.getState()) {
                                                    priority = Priority.IGNORE;
                                                }
                                                priorities[index] = priority;
                                            }
                                            // Uses list position as the torrent file index. This
                                            // relies on the file list being built in index order,
                                            // as the new-download branch below does.
                                            files.get(episodeIndex).setPriority(Priority.NORMAL.name());
                                            files.get(episodeIndex).setState(DownloadState.LOADING);
                                            files.get(episodeIndex).setEpisode(episode);
                                            priorities[episodeIndex] = Priority.NORMAL;
                                        } else {
                                            // With no single file chosen, every file gets NORMAL,
                                            // including paused ones. The stored file states are
                                            // left as they were.
                                            Arrays.fill(priorities, Priority.NORMAL);
                                        }

                                        downloadInfo.setDownloadState(DownloadState.LOADING);
                                        dbHelper.update(downloadInfo);
                                    } else {
                                        // A new download fetches either just the chosen file, with
                                        // every other file set to IGNORE, or all files.
                                        if (episodeIndex != null) {
                                            Arrays.fill(priorities, Priority.IGNORE);
                                            priorities[episodeIndex] = Priority.NORMAL;
                                        } else {
                                            Arrays.fill(priorities, Priority.NORMAL);
                                        }

                                        // The total size is the whole torrent's, even when only
                                        // one file is chosen.
                                        downloadInfo = new DownloadInfo(infohash,
                                                torrentInfo.totalSize());
                                        downloadInfo.setShareId(shareId);
                                        downloadInfo.setAttrs(attrs.toString());
                                        downloadInfo.setContentType(type);
                                        downloadInfo.setLocation(dst.getAbsolutePath());
                                        downloadInfo.setCreateTime(currentTime);
                                        for (int i = 0; i < priorities.length; i++) {
                                            DownloadInfoFile file = new DownloadInfoFile();
                                            file.setIndex(i);
                                            file.setPriority(priorities[i].name());
                                            // IGNORE files are recorded as NOT_CHOSEN, which keeps
                                            // them out of space accounting and completion sums.
                                            if (Priority.IGNORE.name()
                                                    .equals(priorities[i].name())) {
                                                file.setState(DownloadState.NOT_CHOSEN);
                                            } else {
                                                file.setState(DownloadState.LOADING);
                                            }
                                            file.setTotalLength(torrentInfo.files().fileSize(i));
                                            // Holds the file's path inside the torrent.
                                            // deleteFiles joins it with the location to find the
                                            // file on disk.
                                            file.setFileName(torrentInfo.files().filePath(i));
                                            if (episodeIndex != null && episodeIndex == i) {
                                                file.setEpisode(episode);
                                            }
                                            downloadInfo.addFile(file);
                                        }
                                        // The new download is only put in the map here. The
                                        // ADD_TORRENT alert writes it to the database, because its
                                        // id is still null.
                                        torrentsByInfohash.put(infohash, downloadInfo);
                                    }
                                    // Resume data is passed only when the file exists, so a new
                                    // download starts with null.
                                    File resumeData = getResumeData(infohash);

                                    sessionManager.download(torrentInfo, new File(
                                                    downloadInfo.getLocation()), resumeData.exists() ? resumeData : null,
                                            priorities, null, false);
                                    // "startDownload" is sent as soon as the torrent is handed to
                                    // the session, before any ADD_TORRENT alert confirms it.
                                    callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "startDownload");
                                    sendLocalBroadcast(callbackIntent);
                                    log.info("start downloading for {} / {}", rusName, infohash);
                                }
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        log.warn("exception on start torrent downloading: {} / {}", rusName, infohash, e);
                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "error");
                        callbackIntent.putExtra("rusName", rusName);
                        sendLocalBroadcast(callbackIntent);
                    }
                });
            }
        }
    }

    /**
     * Missing or null keys reset to defaults: no media folder and no external downloader.
     */
    private synchronized void initProperties(JSONObject jsonObject) {
        log.debug("init properties: {}", jsonObject);
        try {
            if (jsonObject.isNull("mediaFolder")) {
                mediaFolder = null;
            } else {
                mediaFolder = jsonObject.getString("mediaFolder");
                log.info("Media folder is {}", mediaFolder);
            }
            if (jsonObject.isNull("downloader")) {
                useExternalDownloader.set(false);
            } else {
                String downloader = jsonObject.getString("downloader");
                useExternalDownloader.set("external_downloader".equals(downloader));
            }
        } catch (JSONException e) {
            log.error("exception on init properties", e);
        }
    }

    private boolean diskSpaceAvailable(String target, long torrentSize) {
        // Strict comparison. For example, a 3 GB file with exactly 3 GB available is refused.
        return torrentSize < getAvailableSpace(target);
    }

    /**
     * Free bytes on the target's filesystem, minus the bytes still to come for every file not
     * NOT_CHOSEN or SUCCESSFUL, across all downloads. The result can be negative.
     */
    private long getAvailableSpace(String target) {
        StatFs stat = new StatFs(target);
        long bytesAvailable;
        // From API 18 the free bytes come from getAvailableBytes. Below that, the figure is
        // blockSize × available blocks.
        if (Build.VERSION.SDK_INT >= 18) {
            bytesAvailable = stat.getAvailableBytes();
        } else {
            //noinspection deprecation
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }

        // For example, 5 GB free and one LOADING 2 GB file with 0.5 GB done reserves 1.5 GB, so
        // 3.5 GB is reported.
        long allocatedSpace = 0;
        Collection<DownloadInfo> downloadInfos = torrentsByInfohash.values();
        for (DownloadInfo info : downloadInfos) {
            List<DownloadInfoFile> files = info.getFiles();
            for (DownloadInfoFile file : files) {
                DownloadState state = file.getState();
                if (state != DownloadState.NOT_CHOSEN && state != DownloadState.SUCCESSFUL) {
                    allocatedSpace += (file.getTotalLength() - file.getLength());
                }
            }
        }

        long availableSpace = bytesAvailable - allocatedSpace;
        return availableSpace;
    }

    /**
     * Every connectivity change re-runs updateConnectionInfo, so torrents join or leave the
     * session as the network allows. onDestroy unregisters this receiver.
     */
    protected void initNetworkListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateConnectionInfo();
            }
        };
        this.service.registerReceiver(this.receiver, intentFilter);
    }

    /**
     * Brings session membership in line with the network rule. When downloading is allowed,
     * LOADING or PAUSED downloads missing from the session are re-added. When it is not, each
     * torrent in the session saves resume data and is removed.
     */
    protected void updateConnectionInfo() {
        try {
            // Does nothing while there are no downloads or the session is not running.
            if (!torrentsByInfohash.isEmpty() && sessionManager.isRunning()) {
                for(String infohash :  torrentsByInfohash.keySet()) {
                    log.info("Getting downloadInfo by infohash: {}", infohash);
                    DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                    // A key whose entry vanished after the key set was read ends the whole pass,
                    // not just this entry.
                    if(downloadInfo == null) {
                        log.warn("Failed to get downloadInfo");
                        return;
                    }

                    // The network rule is re-read for each entry, so a change during the loop
                    // affects the rest of the pass.
                    if (canDownload()) {
                        // SUCCESSFUL and ERROR downloads are never re-added here.
                        if (DownloadState.LOADING == downloadInfo.getDownloadState() ||
                                DownloadState.PAUSED == downloadInfo.getDownloadState()) {
                            TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                            if (torrentHandle == null) {
                                download(downloadInfo);
                            }
                        }
                    } else {
                        TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                        if (torrentHandle != null) {
                            // Resume data is requested before removal, so a later download() can
                            // continue from it.
                            torrentHandle.saveResumeData();
                            sessionManager.remove(torrentHandle);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the pass. The next connectivity change or properties command runs
            // it again.
            log.error("Error while updateConnectionInfo, torrentsByInfohash: {}", torrentsByInfohash, e);
        }
    }

    /**
     * Deletes a download and reports the result as a "sendDeleteCallback" broadcast:
     * nothingDelete, successDelete or failureDelete. Data files are removed only when dropFile is
     * true; otherwise only part files go, and only when the torrent is in the session.
     */
    private void deleteFiles(final String infohash, final boolean dropFile, long callbackNumber) {
        final Intent callbackIntent = new Intent("tv.getsee.mobile.services.DownloadService");
        callbackIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "sendDeleteCallback");
        callbackIntent.putExtra("callBackNumber", callbackNumber);
        final DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
        if (downloadInfo == null) {
            log.warn("torrent not found on pauseResume/resume: " + infohash);
            callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "nothingDelete");
            sendLocalBroadcast(callbackIntent);
        } else {
            TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
            if (torrentHandle != null) {
                // The session removes the torrent together with either all its files or just the
                // part file.
                sessionManager.remove(torrentHandle, dropFile ?
                        SessionHandle.Options.DELETE_FILES : SessionHandle.Options.DELETE_PARTFILE);
            } else if (dropFile){
                // Without a session handle, each listed file is deleted under the download's
                // location, chosen or not. Failures are only logged.
                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                    File delMe = new File(downloadInfo.getLocation(), file.getFileName());
                    if (!FileUtils.deleteQuietly(delMe)) {
                        log.warn("file [" + delMe.getAbsolutePath() + "] from torrent with infohash [" + infohash + "] has not been deleted");
                    }
                }
            }
            // The cached torrent, the resume data, the database row and the map entry are removed
            // on a separate thread. Until it runs, the download still appears in lists and
            // progress passes.
            Runnable deleteTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        FileUtils.deleteQuietly(getSeePathUtils.getTorrentFile(infohash));
                        FileUtils.deleteQuietly(getResumeData(infohash));
                        dbHelper.delete(downloadInfo);
                        torrentsByInfohash.remove(infohash);
                        hideNotificationByInfoHash(infohash);
                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "successDelete");
                        sendLocalBroadcast(callbackIntent);
                        log.info("torrent deleted: " + infohash);
                    } catch (Exception e) {
                        callbackIntent.putExtra(DOWNLOAD_CALLBACK_STATUS, "failureDelete");
                        sendLocalBroadcast(callbackIntent);
                        log.error("File delete error: " + e);
                    }
                }
            };
            final Thread thread = new Thread(deleteTask);
            thread.start();
        }
    }

    /**
     * Allows downloading only with an active network. A mobile network counts only when the
     * "profile-opts" property holds useCellNetwork true. A missing or unparsable property leaves
     * cellular off. For example, Wi-Fi gives true, and mobile with useCellNetwork false gives
     * false.
     */
    private boolean canDownload() {
        boolean result = false;
        NetworkInfo activeNetwork = this.connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            boolean cellNetwork = false;
            String property = dbHelper.getProperty("profile-opts");
            if(property == null) {
                cellNetwork = false;
            }
            try {
                cellNetwork = new JSONObject(property).getBoolean("useCellNetwork");
            } catch (Exception e) {
                log.warn("exception on parse opts", e);
            }
            if (cellNetwork || activeNetwork.getType() != ConnectivityManager.TYPE_MOBILE) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Decides whether a request is a duplicate. With no fileIndex, the whole download counts as
     * already fetched only when no file has IGNORE priority. With a fileIndex, it counts when that
     * file is not IGNORE. An unknown infohash is never a duplicate.
     */
    private boolean alreadyDownload(String infohash, Integer fileIndex) {
        boolean result = false;
        DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
        if (downloadInfo != null) {
            if (fileIndex == null) {
                // the whole torrent counts as downloaded only when no file is left out
                for (DownloadInfoFile file : downloadInfo.getFiles()) {
                    if (file.getPriority().equals(Priority.IGNORE.name())) {
                        return false;
                    }
                }
                return true;
            } else {
                // Uses list position as the file index. An index out of range throws to
                // onStartCommand's catch, and no callback is sent.
                DownloadInfoFile file = downloadInfo.getFiles().get(fileIndex);
                if (!file.getPriority().equals(Priority.IGNORE.name())) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Re-adds a stored download to the session from its cached torrent file, using the stored
     * per-file priorities. When the cached file is absent or can't be parsed, the method only logs
     * and returns.
     */
    private void download(final DownloadInfo info) {
        final String infohash = info.getInfohash();
        final File torrent = getSeePathUtils.getTorrentFile(infohash);

        if(!torrent.exists()) {
            log.warn("Torrent file doesn't exist");
            return;
        }

        final File resumeData = getResumeData(infohash);
        final TorrentInfo torrentInfo;
        try {
            torrentInfo = new TorrentInfo(torrent);
        } catch (Exception e){
            long fileLength = torrent == null ? 0: torrent.length();
            String fileChecksum = Utils.getFileChecksum(torrent);
            log.error("error while getting TorrentInfo, infohash:{}, fileLength: {}, fileChecksum: {}", infohash, fileLength, fileChecksum, e);
            return;
        }

        // Sized by the stored file list and filled by each file's index, so the list must cover
        // every torrent file index.
        final Priority[] priorities = new Priority[info.getFiles().size()];

        if (torrent.exists()) {
            for (DownloadInfoFile file : info.getFiles()) {
                // PAUSED files get IGNORE. Other files keep their stored priority, so NOT_CHOSEN
                // files stay IGNORE.
                Priority priority = Priority.valueOf(file.getPriority());
                int index = file.getIndex();
                if (DownloadState.PAUSED == file.getState()) {
                    priority = Priority.IGNORE;
                }
                priorities[index] = priority;
            }
            sessionManager.download(torrentInfo, new File(info.getLocation()), resumeData.exists() ? resumeData : null, priorities, null, false);
        } else if (canDownload()) {
            searchTorrentAsync(infohash, new TorrentSearchCallback() {
                @Override
                public void onSuccess(File file) {
                    for (DownloadInfoFile infoFile : info.getFiles()) {
                        Priority priority = Priority.valueOf(infoFile.getPriority());
                        priorities[infoFile.getIndex()] = DownloadState.PAUSED == infoFile.getState() ? Priority.IGNORE : priority;
                    }
                    sessionManager.download(torrentInfo, new File(info.getLocation()), resumeData.exists() ? resumeData : null, priorities, null, false);
                }
                @Override
                public void onError(Throwable e) {
                    log.warn("exception on continue torrent downloading: " + infohash, e);
                }
            });
        }
    }

    /**
     * Looks for resume data under the private "work" dir first, then the app cache dir. The file
     * returned may not exist, so callers check exists() before using it.
     */
    @NonNull
    private File getResumeData(String infohash) {
        File oldWorkDir = this.service.getApplicationContext().getDir("work", Context.MODE_PRIVATE);
        File file = new File(oldWorkDir, new File(infohash, "resume").getAbsolutePath());
        if (!file.exists()) {
            file = new File(getSeePathUtils.getAppCacheDir(), new File(infohash, "resume").getAbsolutePath());
        }
        return file;
    }

    @NonNull
    protected void searchTorrentAsync(final String infohash, final TorrentSearchCallback callback) {
        this.scheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final File torrent = getSeePathUtils.getTorrentFile(infohash);

                    if (!torrent.exists()) {
                        try {
                            // The URL is built by plain concatenation, so static.url must end with
                            // a separator. For an infohash beginning "ab12", the address is
                            // static.url + "ab/12/" + infohash + ".z".
                            String staticUrl = dbHelper.getProperty("static.url");
                            URL url = new URL(staticUrl + infohash.substring(0, 2) + "/"
                                    + infohash.substring(2, 4) + "/" + infohash + ".z");
                            FileUtils.copyURLToFile(url, torrent);
                        } catch (Exception e) {
                            log.warn("not found in torrent cache {}", infohash, e);
                            // A copy that broke off leaves part of the file; the magnet is tried.
                            FileUtils.deleteQuietly(torrent);
                        }
                    }
                    if (!torrent.exists()) {
                        String uri = "magnet:?xt=urn:btih:" + infohash;
                        // Blocks this scheduler thread until metadata arrives or the 90-second
                        // timeout passes. A null result becomes an error.
                        byte[] data = sessionManager.fetchMagnet(uri, 90);
                        if (data == null) {
                            log.warn("not found in torrent by magnet {}", uri);
                            throw new Exception("torrent not found " + uri);
                        }
                        FileUtils.writeByteArrayToFile(torrent, data);
                    }

                    // onSuccess runs on its own thread, so the scheduler thread is released before
                    // the slow setup work. An exception thrown there is not passed to onError.
                    Runnable r = new Runnable(){
                        @Override
                        public void run() {
                            callback.onSuccess(torrent);
                        }
                    };
                    Thread t = new Thread(r);
                    t.start();
                } catch (Exception e) {
                    log.info("Exception" + e);
                    // Any failure in the lookup, download, magnet fetch or file write reaches
                    // onError on the scheduler thread.
                    callback.onError(e);
                }
            }
        });
    }

    @Override
    public int[] types() {
        return null;
    }

    @Override
    public void alert(Alert<?> alert) {
        String infohash;
        final AlertType type = alert.type();
        switch (type) {
            case ADD_TORRENT:
                AddTorrentAlert addAlert = (AddTorrentAlert) alert;
                // Every torrent is resumed as soon as it is added, including PAUSED downloads
                // re-added by download(). Their paused files already have IGNORE priority.
                addAlert.handle().resume();
                // Keys of torrentsByInfohash compare ignoring case; the hex infohash from the
                // handle is upper-cased before every lookup in this switch.
                infohash = addAlert.handle().infoHash().toString().toUpperCase();
                log.info("Getting downloadInfo by infohash: {}", infohash);
                final DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                if (downloadInfo != null) {
                    // The stored state stays PAUSED; any other state becomes LOADING.
                    if (DownloadState.PAUSED != downloadInfo.getDownloadState()) {
                        downloadInfo.setDownloadState(DownloadState.LOADING);
                    }
                    // A null id marks a download created by startDownload that has no database row
                    // yet.
                    if (downloadInfo.getId() == null) {
                        dbHelper.persist(downloadInfo);
                    } else {
                        dbHelper.update(downloadInfo);
                    }
                    log.info("Torrent file added: " + infohash);
                }
                break;
            case BLOCK_FINISHED:
                BlockFinishedAlert blockAlert = (BlockFinishedAlert) alert;
                TorrentStatus status = blockAlert.handle().status();
                // Progress truncated to a whole percent from 0 to 100. For example, 0.456 gives
                // 45.
                int percent = (int)(status.progress() * 100f);
                infohash = blockAlert.handle().infoHash().toString().toUpperCase();
                final DownloadInfo progressInfo = torrentsByInfohash.get(infohash);
                if (progressInfo != null) {
                    progressInfo.getTotalDownloaded().set(status.totalDone());
                    progressInfo.getTotalUploaded().set(status.totalUpload());
                    progressInfo.getDownloadSpeed().set(status.downloadRate());
                    progressInfo.getUploadSpeed().set(status.uploadRate());
                    progressInfo.getNumPeers().set(status.numPeers());
                    progressInfo.getNumSeeds().set(status.numSeeds());
                    // Saves resume data once per percent reached. At 45 % the first block sets
                    // slot 45 and saves, and later blocks still at 45 % skip the save.
                    int[] resumeProgress = resumeProgressByInfohash.get(infohash);
                    if (resumeProgress == null) {
                        resumeProgress = new int[101];
                        resumeProgressByInfohash.put(infohash, resumeProgress);
                    }
                    if (resumeProgress[percent] == 0) {
                        resumeProgress[percent] = 1;
                        blockAlert.handle().saveResumeData();
                    }
                    for (DownloadInfoFile file : progressInfo.getFiles()) {
                        // Each file's byte count comes from the handle's per-file progress, capped
                        // at the file's total length.
                        long downloaded = blockAlert.handle().fileProgress()[file.getIndex()];
                        file.setLength(Math.min(downloaded, file.getTotalLength()));
                    }
                }
                break;
            case TORRENT_FINISHED:
                final TorrentFinishedAlert finishedAlert = (TorrentFinishedAlert) alert;
                // A finished torrent with nothing wanted, where every file is IGNORE, is skipped
                // entirely.
                if (finishedAlert.handle().status().isFinished() && finishedAlert.handle().status().totalWanted() != 0) {
                    infohash = finishedAlert.handle().infoHash().toString().toUpperCase();
                    log.info("Getting downloadInfo by infohash: {}", infohash);
                    DownloadInfo finishedInfo = torrentsByInfohash.get(infohash);
                    if (finishedInfo != null) {
                        long[] fileProgress = finishedAlert.handle().fileProgress();
                        // Compares the sum of all per-file progress with the total size of the
                        // chosen files. For example, chosen files of 100 and 200 bytes with 300
                        // bytes done show the completion notification, unless the download is
                        // already SUCCESSFUL.
                        long totalLength = 0;
                        for (DownloadInfoFile file : finishedInfo.getFiles()) {
                            if (DownloadState.NOT_CHOSEN != file.getState()) {
                                totalLength += file.getTotalLength();
                            }
                        }
                        long length = 0;
                        for (long size : fileProgress) {
                            length += size;
                        }
                        if(length >= totalLength && DownloadState.SUCCESSFUL != finishedInfo.getDownloadState()){
                            showNotificationByInfoHash(infohash);
                        }
                        // A paused handle shows at most the notification. Marking the download
                        // complete waits until the handle is not paused.
                        if (!finishedAlert.handle().status().isPaused()) {
                            onTorrentCompleated(finishedInfo);
                        }
                        log.info("Torrent file finished: " + infohash);
                    }
                }
                break;
            case TORRENT_PAUSED:
                TorrentPausedAlert pausedAlert = (TorrentPausedAlert) alert;
                infohash = pausedAlert.handle().infoHash().toString().toUpperCase();
                DownloadInfo pausedInfo = torrentsByInfohash.get(infohash);
                if (pausedInfo != null) {
                    sendProgress(pausedInfo);
                }
                break;
            case TORRENT_RESUMED:
                TorrentResumedAlert resumedAlert = (TorrentResumedAlert) alert;
                infohash = resumedAlert.handle().infoHash().toString().toUpperCase();
                DownloadInfo resumedInfo = torrentsByInfohash.get(infohash);
                if (resumedInfo != null) {
                    sendProgress(resumedInfo);
                }
                break;
            case SAVE_RESUME_DATA:
                SaveResumeDataAlert saveAlert = (SaveResumeDataAlert) alert;
                infohash = saveAlert.handle().infoHash().toString().toUpperCase();
                log.info("Resume data file saved for: " + infohash);
                // The resume parameters are bencoded to bytes and handed on in a "saveResumeData"
                // broadcast. This handler writes no file.
                byte_vector data = add_torrent_params
                        .write_resume_data(saveAlert.params().swig()).bencode();
                byte[] bytes = Vectors.byte_vector2bytes(data);
                final Intent in = new Intent("tv.getsee.mobile.services.DownloadService");
                in.putExtra(DOWNLOAD_SERVICE_COMMAND, "saveResumeData");
                in.putExtra(DOWNLOAD_INFOHASH, infohash);
                in.putExtra("bytes", bytes);
                sendLocalBroadcast(in);
                break;
            case FILE_COMPLETED:
                FileCompletedAlert fileCompletedAlert = (FileCompletedAlert) alert;
                infohash = fileCompletedAlert.handle().infoHash().toString().toUpperCase();
                log.info("FILE_COMPLETED: index {} infohash {}", fileCompletedAlert.index(), infohash);
                DownloadInfo completedFileInfo = torrentsByInfohash.get(infohash);
                if (completedFileInfo != null) {
                    DownloadInfoFile compleatedFile = completedFileInfo.findFileByIndex(fileCompletedAlert.index());
                    // NOT_CHOSEN files keep their state. Any other completed file becomes
                    // SUCCESSFUL, and the row is saved.
                    if (DownloadState.NOT_CHOSEN != compleatedFile.getState()) {
                        compleatedFile.setState(DownloadState.SUCCESSFUL);
                        dbHelper.update(completedFileInfo);
                    }
                }
                break;
            case FILE_ERROR:
                FileErrorAlert fileErrorAlert = (FileErrorAlert) alert;
                infohash = fileErrorAlert.handle().infoHash().toString().toUpperCase();
                log.info("Getting downloadInfo by infohash: {}", infohash);
                DownloadInfo failedInfo = torrentsByInfohash.get(infohash);
                if (failedInfo != null) {
                    // The whole download becomes ERROR, is persisted, loses its progress
                    // notification, and is reported as "torrentFileError".
                    failedInfo.setDownloadState(DownloadState.ERROR);
                    dbHelper.update(failedInfo);
                    hideNotificationByInfoHash(infohash);
                    JSONArray jsonArray = new JSONArray();
                    try {
                        JSONObject jsonObject = DownloadInfoFactory.toJson(failedInfo);
                        jsonObject.put("lengthComputable", 1);
                        jsonArray.put(jsonObject);
                    } catch (JSONException ex) {
                        log.error("exception send progress", ex);
                    }
                    Intent errorIntent = new Intent("tv.getsee.mobile.services.DownloadService");
                    errorIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "torrentFileError");
                    errorIntent.putExtra("jsonArray", jsonArray.toString());
                    sendLocalBroadcast(errorIntent);
                    log.info("Exception store file: " + alert);
                }
                break;
            // The tracker and DHT cases only log and change no state.
            case TRACKER_REPLY:
                TrackerReplyAlert tr = (TrackerReplyAlert) alert;
                log.info("libtorrent-log: TRACKER_REPLY torrent:{}, peers: {}, tracker url: {}, message: {}"
                        , tr.torrentName(), tr.trackerUrl(), tr.numPeers(), tr.message());
                break;
            case TRACKER_ANNOUNCE:
                TrackerAnnounceAlert ta = (TrackerAnnounceAlert) alert;
                log.info("libtorrent-log: TRACKER_ANNOUNCE torrent:{}, tracker url: {}, event: {}, message: {}"
                        , ta.torrentName(), ta.trackerUrl(), ta.getEvent().name(), ta.message());
                break;
            case TRACKER_ERROR:
                log.info("libtorrent-log: TRACKER_ERROR");
                break;
            case TRACKER_WARNING:
                TrackerWarningAlert tw = (TrackerWarningAlert) alert;
                log.info("libtorrent-log: TRACKER_WARNING torrent:{}, tracker url: {}, what: {}, message: {}"
                        , tw.torrentName(), tw.trackerUrl(), tw.what(), tw.warningMessage());
                break;
            case DHT_REPLY:
                DhtReplyAlert dhtAlert = (DhtReplyAlert) alert;
                log.info("libtorrent-log: DHT_REPLY torrent:{}, tracker url: {}, peers: {}, message: {}"
                        , dhtAlert.torrentName(), dhtAlert.trackerUrl(), dhtAlert.numPeers(), dhtAlert.message());
                break;
            case DHT_ANNOUNCE:
                DhtAnnounceAlert dhtAnnounceAlert= (DhtAnnounceAlert) alert;
                log.debug("libtorrent-log: DHT_ANNOUNCE torrent:{}, tracker url: {}:{}, peers: {}, what: {}, message: {}"
                        , dhtAnnounceAlert.infoHash().toHex(), dhtAnnounceAlert.ip(), dhtAnnounceAlert.port(), dhtAnnounceAlert.what(), dhtAnnounceAlert.message());
                break;
            case DHT_OUTGOING_GET_PEERS:
                DhtOutgoingGetPeersAlert dhtPeers = (DhtOutgoingGetPeersAlert) alert;
                log.info("libtorrent-log: DHT_OUTGOING_GET_PEERS torrent:{}, endpoint: {}:{}, what: {}, message: {}"
                        , dhtPeers.infoHash().toHex(), dhtPeers.endpoint().address(), dhtPeers.endpoint().port(), dhtPeers.what(), dhtPeers.message());
                break;
            case DHT_ERROR:
                DhtErrorAlert dhtError = (DhtErrorAlert) alert;
                log.info("libtorrent-log: DHT_ERROR operation :{}, error: {}, what: {}, message: {}"
                        , dhtError.operation().name(), dhtError.error().message(), dhtError.what(), dhtError.message());
                break;
            case TORRENT_CHECKED:
                TorrentCheckedAlert torrentCheckedAlert = (TorrentCheckedAlert)alert;
                // After the session checks the data already on disk, each file's length is set to
                // the bytes found, and the result is broadcast, so the UI shows real progress
                // before new blocks arrive.
                long[] progress = torrentCheckedAlert.handle().fileProgress();
                infohash = torrentCheckedAlert.handle().infoHash().toString().toUpperCase();
                log.info("Getting downloadInfo by infohash: {}", infohash);
                final DownloadInfo checkedInfo = torrentsByInfohash.get(infohash);
                for(int i = 0; i < progress.length; i++){
                    DownloadInfoFile file = checkedInfo.findFileByIndex(i);
                    file.setLength(progress[i]);
                }
                sendProgress(checkedInfo);
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts one download as a one-element JSON array under "send", marked lengthComputable.
     * If the JSON fails, an empty array is still sent.
     */
    private void sendProgress(DownloadInfo downloadInfo) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = DownloadInfoFactory.toJson(downloadInfo);
            jsonObject.put("lengthComputable", 1);
            jsonArray.put(jsonObject);
        } catch (JSONException e) {
            log.error("exception send progress", e);
        }

        final Intent in = new Intent("tv.getsee.mobile.services.DownloadService");
        in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
        in.putExtra("jsonArray", jsonArray.toString());
        sendLocalBroadcast(in);
    }

    /**
     * Marks the download SUCCESSFUL, turns every LOADING file into SUCCESSFUL at full length, and
     * leaves PAUSED files alone. Any PAUSED file changes the overall state back to PAUSED.
     */
    private void onTorrentCompleated(DownloadInfo downloadInfo) {
        downloadInfo.setDownloadState(DownloadState.SUCCESSFUL);
        for (DownloadInfoFile downloadInfoFile : downloadInfo.getFiles()) {
            if (DownloadState.LOADING.equals(downloadInfoFile.getState())) {
                downloadInfoFile.setState(DownloadState.SUCCESSFUL);
                downloadInfoFile.setLength(downloadInfoFile.getTotalLength());
            } else if (DownloadState.PAUSED.equals(downloadInfoFile.getState())) {
                if (!DownloadState.PAUSED.equals(downloadInfo.getDownloadState())) {
                    downloadInfo.setDownloadState(DownloadState.PAUSED);
                }
            }
        }

        dbHelper.update(downloadInfo);
        // Clears the per-percent save markers, so a later re-download saves resume data from 0 %
        // again.
        resumeProgressByInfohash.remove(downloadInfo.getInfohash());
        // Sends two "send" broadcasts: the first marked lengthComputable by sendProgress, the
        // second without that key.
        sendProgress(downloadInfo);
        try {
            JSONArray jsonArray = new JSONArray();
            JSONObject compleated = DownloadInfoFactory.toJson(downloadInfo);
            jsonArray.put(compleated);
            final Intent in = new Intent("tv.getsee.mobile.services.DownloadService");
            in.putExtra(DOWNLOAD_SERVICE_COMMAND, "send");
            in.putExtra("jsonArray", jsonArray.toString());
            sendLocalBroadcast(in);
        } catch (JSONException e) {
            log.warn("exception on send  torrent compleated event", e);
        }
    }

    @Override
    public void run() {
        try {
            downloads:
            for(String infohash : torrentsByInfohash.keySet()) {
                final DownloadInfo downloadInfo = torrentsByInfohash.get(infohash);
                if (downloadInfo.getDownloadState() == DownloadState.LOADING) {
                    TorrentHandle torrentHandle = sessionManager.find(new Sha1Hash(downloadInfo.getInfohash()));
                    if (torrentHandle != null) {
                        // Needs something wanted, so a torrent with every file IGNORE is never
                        // treated as finished here.
                        if ((torrentHandle.status().isFinished() || torrentHandle.status().isSeeding()) && torrentHandle.status().totalWanted() > 0) {
                            for (DownloadInfoFile file : downloadInfo.getFiles()) {
                                if (DownloadState.PAUSED == file.getState()) {
                                    log.debug("downloads: skip torrent finished - file in pause");
                                    // Only this download waits; the pass goes on with the next.
                                    continue downloads;
                                }
                            }
                            // After completion the state is no longer LOADING, so later passes
                            // skip this download.
                            showNotificationByInfoHash(infohash);
                            onTorrentCompleated(downloadInfo);
                        }else{
                            int progress = (int)(torrentHandle.status().progress() * 100f);
                            showNotificationWithProgressByInfoHash(infohash, progress);
                            sendProgress(downloadInfo);
                        }
                    } else {
                        // A LOADING download missing from the session is only logged;
                        // updateConnectionInfo is what re-adds it.
                        log.warn(String.format("torrentHandle is null when progressbar updating. Infohash: [%s]", downloadInfo.getInfohash()));
                    }

                }
            }
        } catch (Exception e) {
            log.error("exception on update progress", e);
        }
    }

    /**
     * Shows the completion notification for a download unless a hide-all happened within the last
     * 10 seconds.
     */
    private void showNotificationByInfoHash(String infoHash) {
        synchronized (timeOfStopNotyfiing) {
            // Notifications are suppressed until the difference between the current time and the
            // time stored by hideAllNotificationsFromDownloadService exceeds 10 000 ms.
            long timeFromNotificationWasCanceled = System.currentTimeMillis() - timeOfStopNotyfiing.get();
            if (timeFromNotificationWasCanceled > TimeUnit.SECONDS.toMillis(10)) {
                DownloadInfo downloadInfo = torrentsByInfohash.get(infoHash);
                String rusName = "";
                // The name comes from the stored attrs JSON. A parse failure leaves it empty.
                String attrs = downloadInfo.getAttrs();
                try {
                    JSONObject attr = new JSONObject(attrs);
                    rusName = attr.getString("rusName");
                } catch (Exception e) {
                    log.error("JSON name err" + e.getMessage());
                }

                // Takes over the progress notification's id, so the completion notice replaces it.
                // Because the id leaves the map, later hides won't cancel it. When no progress
                // notification existed, a new id is used.
                Integer notificationId = notificationIdByInfohash.remove(infoHash);
                if (notificationId == null) {
                    notificationId = nextNotificationId.incrementAndGet();
                }

                Intent notificationIntent = new Intent(service, MainGetseeActivity.class);
                notificationIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "openLocals");
                notificationIntent.putExtra("notificationId", notificationId);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The request code is the notification id, so each notification gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
                PendingIntent contentIntent = PendingIntent.getActivity(service, notificationId, notificationIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                // A zero maximum removes the bar that an earlier progress notification left on the
                // shared builder.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText("Загрузка " + rusName + " завершена");
                notificationBuilder.setContentIntent(contentIntent);
                Notification notification = notificationBuilder.build();
                notificationManager.notify(notificationId, notification);
            }
        }
    }

    private void hideNotificationByInfoHash(String infoHash) {
        // Removing the id also means a later progress notification for this infohash gets a new
        // id.
        Integer notificationId = notificationIdByInfohash.remove(infoHash);
        if (notificationId != null) {
            notificationManager.cancel(notificationId);
        }
    }

    /**
     * Shows or updates a download's progress notification, under the same 10-second suppression
     * rule. A value of 100 or more switches to the completion form.
     */
    private void showNotificationWithProgressByInfoHash(String infoHash, int progress) {
        if(progress > 99){
            showNotificationByInfoHash(infoHash);
        } else {
            synchronized (timeOfStopNotyfiing) {
                long timeFromNotificationWasCanceled = System.currentTimeMillis() - timeOfStopNotyfiing.get();
                if (timeFromNotificationWasCanceled > TimeUnit.SECONDS.toMillis(10)) {
                    DownloadInfo downloadInfo = torrentsByInfohash.get(infoHash);
                    String rusName = "";
                    String attrs = downloadInfo.getAttrs();
                    try {
                        JSONObject attr = new JSONObject(attrs);
                        rusName = attr.getString("rusName");
                    } catch (Exception e) {
                        log.error("JSON name err" + e.getMessage());
                    }
                    // The id stays in the map, so later updates replace the same notification.
                    Integer notificationId = notificationIdByInfohash.get(infoHash);
                    if (notificationId == null) {
                        notificationId = nextNotificationId.incrementAndGet();
                        notificationIdByInfohash.put(infoHash, notificationId);
                    }

                    Intent notificationIntent = new Intent(service, MainGetseeActivity.class);
                    notificationIntent.putExtra(DOWNLOAD_SERVICE_COMMAND, "openLocals");
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent contentIntent = PendingIntent.getActivity(service, notificationId,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentText("Загрузка : " + rusName);
                    notificationBuilder.setContentIntent(contentIntent);
                    Notification notification = notificationBuilder.build();
                    notificationManager.notify(notificationId, notification);
                }
            }
        }
    }

    /**
     * Cancels every tracked progress notification and records the time, which suppresses new ones
     * for 10 seconds. It holds the notification lock throughout, so no show can slip in between.
     */
    private void hideAllNotificationsFromDownloadService() {
        synchronized (this.timeOfStopNotyfiing) {
            int size = notificationIdByInfohash.size();
            log.info("hiding {} notifications.", size);

            Set<String> infohashs = notificationIdByInfohash.keySet();
            // The map's key set tolerates removal while it is iterated, and
            // hideNotificationByInfoHash removes each key as it goes.
            for (String infohash : infohashs) {
                hideNotificationByInfoHash(infohash);
            }
            this.timeOfStopNotyfiing.set(System.currentTimeMillis());
        }
    }

    private void sendLocalBroadcast(Intent intent) {
        // Delivered only to receivers registered with LocalBroadcastManager in this app process.
        LocalBroadcastManager.getInstance(this.service).sendBroadcast(intent);
    }

}
