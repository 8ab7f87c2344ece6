package tv.getsee.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.github.zallenix.torrentstream.StreamStatus;
import com.github.zallenix.torrentstream.Torrent;
import com.github.zallenix.torrentstream.TorrentOptions;
import com.github.zallenix.torrentstreamserver.TorrentServerListener;
import com.github.zallenix.torrentstreamserver.TorrentStreamServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.MainGetseeActivity;
import tv.getsee.mobile.media.MediaPlugin;

public class TorrentStreamerService extends Service implements TorrentServerListener {
    private static final Logger log = LoggerFactory.getLogger(TorrentStreamerService.class);

    /**
     * Keys of the Intent extras exchanged with callers; onStartCommand reads the command, callback
     * id and stream parameters under these names.
     */
    public static final String STREAM_SERVICE_FILE = "file";
    public static final String STREAM_SERVICE_WORK_DIR = "work_dir";
    public static final String STREAM_SERVICE_FILE_URL = "file_url";
    public static final String STREAM_SERVICE_FILE_INDEX = "file_index";
    public static final String STREAM_SERVICE_INFO_HASH = "info_hash";
    public static final String STREAM_SERVICE_ANTOLOGY_NAME = "antology_name";
    public static final String STREAM_SERVICE_CONNECTION_TYPE = "connection_type";
    public static final String STREAM_SERVICE_COMMAND = "command";
    public static final String STREAM_SERVICE_CALLBACK = "callback";
    /**
     * Used for the foreground notification, replaced with the share title on each stream command
     * and cancelled in onDestroy.
     */
    public static final int STREAMING_NOTIFICATION_ID = 10;
    public static final String STREAM_SERVICE_SHARE = "share";
    public static final String STREAM_SERVICE_WORK_DIR_STREAM = "work_dir_stream";
    public static final String STREAM_SERVICE_PLAYER_TYPE = "STREAM_SERVICE_PLAYER_TYPE";

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;

    /**
     * Request code of the PendingIntent that reopens the main activity from the notification.
     */
    public static final int REQUEST_CODE = 101;
    private static final String ACTION = "ResumeApp";
    /**
     * Overwritten by every command that has extras, -1 when the extra is absent; volatile because
     * the timer thread also reads it when it broadcasts.
     */
    private volatile long callbackId;
    private volatile TorrentStreamServer torrentStreamServer;

    /**
     * Guards startTorrentStream so it runs once per service instance; later streams reuse the
     * running torrent engine.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Time of the last broadcast progress update, used to throttle updates to one per second.
     */
    private final AtomicLong lastTimeUpdate = new AtomicLong();
    /**
     * ConnectivityManager connection type given with the stream command; the buffering timeout
     * branches on it.
     */
    private final AtomicInteger networkInfo = new AtomicInteger();
    /**
     * Latest buffer progress reported by the server; reset to 0 for each new stream, and a value
     * still at 0 when the timeout fires triggers the timeout handling.
     */
    private final AtomicInteger streamBufferProgress = new AtomicInteger();
    /**
     * True from a stream command until "stop-send-progress"; it gates progress broadcasts and
     * decides whether "streamStopIfBufferisationFinished" stops the service.
     */
    private final AtomicBoolean bufferisationInProgress = new AtomicBoolean();
    /**
     * Runs the buffering-timeout task off the main thread; shut down in onDestroy.
     */
    private final ScheduledExecutorService currentTimer = Executors.newSingleThreadScheduledExecutor();
    private volatile long shareId;
    /**
     * The pending timeout, or null when none is scheduled; at most one exists because scheduling
     * cancels the previous one.
     */
    private volatile ScheduledFuture timerTask;
    /**
     * Stored by stream and forwarded unchanged in the "stream-start" broadcast.
     */
    private volatile String playerType;


    public TorrentStreamerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the app's task is removed, the pending timeout is dropped and the service stops
        // rather than streaming with no UI.
        super.onTaskRemoved(rootIntent);
        log.info("catch onTaskRemoved, stopping service");
        cancelBufferTimeoutSchedule();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with onEndSession at the end of onDestroy.
        FlurryAgent.onStartSession(this);
        bufferisationInProgress.set(false);

        notificationManager = NotificationManagerCompat.from(this);
        ComponentName cn = new ComponentName(this.getApplicationContext(), MainGetseeActivity.class);

        Intent mainActivityIntent = Intent.makeMainActivity(cn);
        // NEW_TASK is needed because the activity is launched from a service context, not from an
        // activity.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this.getApplicationContext(), REQUEST_CODE, mainActivityIntent, 0);

        // Looks the icon up by name at run time; getIdentifier returns 0 if no such drawable
        // exists.
        int iconId = getResources().getIdentifier("icon", "drawable", getPackageName());
        notificationBuilder = new NotificationCompat.Builder(this) //
                .setSmallIcon(iconId) //
                .setContentTitle("GetSee") //
                .setPriority(NotificationCompat.PRIORITY_MAX) //
                .setContentIntent(resultPendingIntent);

        // The server is a singleton that outlives this service, so host, port and listener are set
        // again on each creation.
        torrentStreamServer = TorrentStreamServer.getInstance();
        torrentStreamServer.setServerHost("127.0.0.1");
        torrentStreamServer.setServerPort(8080);
        torrentStreamServer.addListener(this);
        log.info("created service: added listener to TorrentStreamServer {}:{}", "127.0.0.1", 8080);

        final String streamingMessage = "Просмотр видео";
        final Notification streamingNotification = notificationBuilder.setContentText(streamingMessage).build();
        // Going foreground right away keeps the service alive while streaming; later notify calls
        // with the same id replace this notification's text.
        startForeground(STREAMING_NOTIFICATION_ID, streamingNotification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service after killing it, since the
        // default onStartCommand result is sticky.
        if (intent == null) {
            log.info("receive null intent");
            return super.onStartCommand(intent, flags, startId);
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            log.info("receive intent with null extras");
            return super.onStartCommand(intent, flags, startId);
        }
        final String command = extras.getString(STREAM_SERVICE_COMMAND);
        log.info("receive {} command", command);
        callbackId = extras.getLong(STREAM_SERVICE_CALLBACK, -1l);
        // A missing command is treated as a stream request.
        if ("stream".equals(command) || command == null) {
            bufferisationInProgress.set(true);
            File workDir = (File) extras.get(STREAM_SERVICE_WORK_DIR_STREAM);
            // getLong and getInt return 0 for absent keys, so missing ids or indexes become 0
            // rather than null.
            Long shareId = extras.getLong(STREAM_SERVICE_SHARE);
            String url = extras.getString(STREAM_SERVICE_FILE_URL);
            Integer fileIndex = extras.getInt(STREAM_SERVICE_FILE_INDEX);
            String playerType = extras.getString(STREAM_SERVICE_PLAYER_TYPE);
            Integer connectionType = extras.getInt(STREAM_SERVICE_CONNECTION_TYPE);
            String infoHash = extras.getString(STREAM_SERVICE_INFO_HASH);
            String antologyName = extras.getString(STREAM_SERVICE_ANTOLOGY_NAME);
            log.info("Attempt to play share {} with id {}", antologyName, shareId);
            final String title = "Просмотр " + antologyName;
            notificationManager.notify(STREAMING_NOTIFICATION_ID, notificationBuilder.setContentText(title).build());
            try {
                stream(workDir, shareId, url, fileIndex, playerType, connectionType, infoHash);
            } catch (Exception e) {
                log.error("exception on start streaming for share {} by url {}", shareId, url, e);
                // A synchronous failure goes through the same path as a server error, with no
                // torrent: the service stops and an "exception" broadcast is sent.
                onStreamError(null, e);
            }
        } else if ("stream-stop".equals(command)) {
            stopStream();
            // Calling super skips this class's stopService override; the torrent engine is still
            // stopped in onDestroy.
            super.stopService(new Intent(this, TorrentStreamerService.class));
        } else if ("stop-send-progress".equals(command)) {
            // Besides silencing progress broadcasts, this marks buffering as finished for a later
            // "streamStopIfBufferisationFinished".
            bufferisationInProgress.set(false);
        } else if ("streamStopIfBufferisationFinished".equals(command)) {
            log.info("streamStopIfBufferisationFinished command, bufferisationInProgress value: {}", bufferisationInProgress);
            // While buffering is still in progress the command is ignored and the service keeps
            // running.
            if (!bufferisationInProgress.get()) {
                cancelBufferTimeoutSchedule();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean stopService(Intent name) {
        log.info("stopService service");
        stopTorrentStream();
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        log.info("onDestroy service");
        // Stop the torrent server instance
        stopTorrentStream();
        // The server outlives this service, so it must not call it back any more.
        torrentStreamServer.removeListener(this);
        // shutdownNow also interrupts a timeout task that is running at that moment.
        currentTimer.shutdownNow();
        notificationManager.cancel(STREAMING_NOTIFICATION_ID);

        super.onDestroy();
        super.stopService(new Intent(this, TorrentStreamerService.class));
        log.info("onDestroy service finished");
        FlurryAgent.onEndSession(this);
    }

    /* TorrentServer methods */

    /**
     * Start stream
     */
    public synchronized void stream(File workDir, long shareId, String url, Integer fileIndex, String playerType, int networkInfo, String infoHash) throws Exception {
        // Stored first so that the timeout task and the onServerReady analytics report this share.
        this.shareId = shareId;
        // Removes everything under workDir, including folders from earlier streams; a null workDir
        // throws here, which onStartCommand catches and reports through onStreamError.
        if (workDir.exists()) {
            deleteFolder(workDir);
        }
        // The previous stream is stopped before new options are applied, so the engine never runs
        // with a changed save location.
        if (torrentStreamServer.isStreaming())
            torrentStreamServer.stopStream();
        this.playerType = playerType;
        log.debug("Start torrent stream. url = {}, fileIndex = {}, playerType = {}, networkInfo = {}, ", url, fileIndex, playerType, networkInfo);
        // Each stream gets a fresh subfolder named after the current time in milliseconds; File
        // treats the leading slash as part of the child path under workDir.
        File saveLocation = new File(workDir, "/" + System.currentTimeMillis());
        saveLocation.mkdirs();

        TorrentOptions torrentOptions = new TorrentOptions.Builder()
                .saveLocation(saveLocation)
                .removeFilesAfterStop(true)
                .build();
        torrentStreamServer.setTorrentOptions(torrentOptions);

        if (started.compareAndSet(false, true)) {
            torrentStreamServer.startTorrentStream();
        }

        // Resetting to 0 and broadcasting it restarts the UI progress, and it lets the timeout
        // detect a stream that never buffers.
        streamBufferProgress.set(0);
        onProgressChanged();
        this.networkInfo.set(networkInfo);
        // Scheduled before startStream, so the 60,000 ms window covers the whole buffering phase.
        startBufferTimeoutSchedule(60 * 1000l, infoHash);
        torrentStreamServer.startStream(url, fileIndex);
    }

    public synchronized void stopStream() {
        if (torrentStreamServer.isStreaming())
            torrentStreamServer.stopStream();

        cancelBufferTimeoutSchedule();
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // This cancels notification id 2, not STREAMING_NOTIFICATION_ID (10), so the foreground
        // notification stays.
        notificationManager.cancel(2);
    }

    public synchronized void stopTorrentStream() {
        torrentStreamServer.stopTorrentStream();
    }

    /**
     * Called from the timeout task on the scheduler thread; it stops the service and broadcasts an
     * "exception" command carrying the message text.
     */
    public synchronized void stopStreamWithError(String message) {
        stopSelf();
        cancelBufferTimeoutSchedule();
        Intent intent = new Intent("tv.getsee.mobile.services.TorrentStreamerService");
        intent.putExtra(STREAM_SERVICE_COMMAND, "exception");
        intent.putExtra("exception", message);
        sendLocalBroadcast(intent);
    }

    public void sendLocalBroadcast(Intent intent) {
        // Stamps the id of the latest command so receivers can match the broadcast to their
        // request.
        intent.putExtra(STREAM_SERVICE_CALLBACK, callbackId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public long getShareId() {
        return shareId;
    }

    /* TorrentServerListener events */

    @Override
    public void onServerReady(String url) {
        log.info("onServerReady: {}", url);
        {
            // Records a start-playing analytics event tagged with the current share id.
            Map<String, String> eventParams = new HashMap<String, String>();
            eventParams.put("shareId", "" + shareId);
            eventParams.put("utm_source", MediaPlugin.UTM_SOURCE);
            FlurryAgent.logEvent("Android:Stream:StartPlaying", eventParams);
        }

        // Progress 100 is broadcast before "stream-start"; each send has its own try, so a failure
        // in the first does not block the second.
        try {
            Intent intent = new Intent("tv.getsee.mobile.services.TorrentStreamerService");
            intent.putExtra("progress", 100);
            intent.putExtra(STREAM_SERVICE_COMMAND, "progress");
            sendLocalBroadcast(intent);
        } catch (Exception e) {
            log.error("exception on send progress", e);
        }

        // Tell the listeners to start playback of the stream URL
        Intent intent = new Intent("tv.getsee.mobile.services.TorrentStreamerService");

        try {
            intent.putExtra("url", url);
            intent.putExtra(STREAM_SERVICE_COMMAND, "stream-start");
            intent.putExtra("playerType", playerType);
            sendLocalBroadcast(intent);
        } catch (Exception e) {
            log.error("exception on send player action", e);
        }
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        log.info("onStreamPrepared: " + torrent);
    }

    @Override
    public void onStreamStarted(Torrent torrent) {
        log.info("onStreamStarted: {}", torrent);
    }

    @Override
    public void onStreamError(Torrent torrent, Exception e) {
        log.error("onStreamError: {}", torrent, e);

        // Unlike stopStreamWithError, the "exception" extra here is the fixed text "0" instead of
        // a message.
        stopSelf();
        cancelBufferTimeoutSchedule();
        Intent intent = new Intent("tv.getsee.mobile.services.TorrentStreamerService");
        intent.putExtra(STREAM_SERVICE_COMMAND, "exception");
        intent.putExtra("exception", "0");
        sendLocalBroadcast(intent);
    }

    @Override
    public void onStreamReady(Torrent torrent) {
        log.info("onStreamReady: " + torrent);
    }

    @Override
    public void onStreamProgress(Torrent torrent, StreamStatus status) {
        // Progress is stored on every callback, even unbroadcast ones, so the timeout sees the
        // latest value.
        streamBufferProgress.set(status.bufferProgress);
        // Example: after a broadcast at time T, callbacks at T+400 and T+900 ms are only stored,
        // and one at T+1100 ms is broadcast and resets the throttle.
        if (System.currentTimeMillis() - lastTimeUpdate.get() > 1000) {
            log.info("onStreamProgress: " + torrent + " " + status);
            if (bufferisationInProgress.get()) {
                lastTimeUpdate.set(System.currentTimeMillis());
                onProgressChanged();
            }
        }
    }

    /**
     * Broadcasts the stored progress under the "progress" command; called with 0 from stream and
     * from throttled server callbacks.
     */
    private void onProgressChanged() {
        try {
            Intent intent = new Intent("tv.getsee.mobile.services.TorrentStreamerService");
            intent.putExtra("progress", streamBufferProgress.get());
            intent.putExtra(STREAM_SERVICE_COMMAND, "progress");
            sendLocalBroadcast(intent);
        } catch (Exception e) {
            log.error("exception on send progress", e);
        }

    }

    @Override
    public void onStreamStopped() {
        log.info("onStreamStopped");
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty; failed
     * deletes are ignored.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or a read error, and then only the folder
        // itself is deleted.
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        folder.delete();
    }

    /**
     * Cancels any earlier timeout first, so a new stream never inherits the previous stream's
     * deadline.
     */
    private synchronized void startBufferTimeoutSchedule(long timeout, final String infoHash) {
        log.debug("Buffer timeout schedule started with timeout = {}", timeout);
        cancelBufferTimeoutSchedule();
        timerTask = currentTimer.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any nonzero progress by the deadline means buffering started, and nothing
                    // happens.
                    if (streamBufferProgress.get() == 0) {
                        Map<String, String> eventParams = new HashMap<String, String>();
                        eventParams.put("shareId", "" + shareId);
                        eventParams.put("utm_source", MediaPlugin.UTM_SOURCE);

                        // Only the mobile case stops the stream, and any other type does nothing.
                        if (ConnectivityManager.TYPE_WIFI == networkInfo.get() || ConnectivityManager.TYPE_ETHERNET == networkInfo.get()) {
                            // On Wi-Fi or Ethernet the timeout is only recorded as an analytics
                            // event, and streaming continues.
                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:WiFi_Ethernet", eventParams);
                        } else if (networkInfo.get() == ConnectivityManager.TYPE_MOBILE) {
                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:Mobile", eventParams);
                            // On mobile data the stream ends and the user-facing message text is
                            // sent in the "exception" broadcast.
                            stopStreamWithError("Мобильные операторы блокируют загрузку торрентов на тарифах с безлимитным интернетом. Для решения проблемы подключитесь к WiFi или воспользуйтесь VPN.");
                            log.debug("stream buffering timeout reached. Infohash is {}", infoHash);
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are logged here; otherwise they would stay hidden inside the
                    // ScheduledFuture.
                    log.error("exception on handle timeout for infohash is {}", infoHash, e);
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * cancel(true) interrupts the task if it is running; clearing the field makes repeated cancels
     * harmless. It shares the service monitor with stream and stopStream.
     */
    private synchronized void cancelBufferTimeoutSchedule() {
        if (timerTask != null) {
            timerTask.cancel(true);
            timerTask = null;
        }
    }
}
