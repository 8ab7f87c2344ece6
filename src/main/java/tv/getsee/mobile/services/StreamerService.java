/*
 * Runs torrent streaming for a hosting Service. onStartCommand reads commands from intent extras,
 * shows a foreground notification and hands the URL to a lazily created StreamController, which
 * reports back through the StreamControllerListener callbacks. Progress, the ready stream URL and
 * errors leave as local broadcasts whose action is this class's name, each tagged with the
 * callbackId of the last stream command. A single-thread scheduler runs a 60-second buffering
 * timeout. On mobile networks with no proxy enabled in the stored profile options, that timeout
 * ends the stream with an error. bufferisationInProgress gates progress broadcasts and decides
 * whether streamStopIfBufferisationFinished stops anything.
 */
package tv.getsee.mobile.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.frostwire.jlibtorrent.SessionManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.MainGetseeActivity;
import tv.getsee.mobile.media.MediaPlugin;
import tv.getsee.mobile.torrent.stream.StreamController;
import tv.getsee.mobile.torrent.stream.StreamControllerListener;
import tv.getsee.mobile.torrent.stream.StreamType;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.StreamStatus;

public class StreamerService
        implements GetseeService, StreamControllerListener {

    private static final Logger log = LoggerFactory.getLogger(StreamerService.class);

    /**
     * Keys for the intent extras read by onStartCommand; STREAM_SERVICE_COMMAND and
     * STREAM_SERVICE_CALLBACK are also set on outgoing broadcasts.
     */
    public static final String STREAM_SERVICE_COMMAND = "command";
    public static final String STREAM_SERVICE_CALLBACK = "callback";
    public static final String STREAM_SERVICE_SHARE = "share";
    public static final String STREAM_SERVICE_FILE_URL = "file_url";
    public static final String STREAM_SERVICE_FILE_INDEX = "file_index";
    public static final String STREAM_SERVICE_WORK_DIR_STREAM = "work_dir_stream";
    public static final String STREAM_SERVICE_PLAYER_TYPE = "STREAM_SERVICE_PLAYER_TYPE";
    public static final String STREAM_SERVICE_CONNECTION_TYPE = "connection_type";
    public static final String STREAM_SERVICE_INFO_HASH = "info_hash";
    public static final String STREAM_SERVICE_ANTOLOGY_NAME = "antology_name";

    /**
     * Request code of the PendingIntent that reopens MainGetseeActivity from the notification.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Shared by startForeground, notify and the cancel in onDestroy, so the titled update replaces
     * the foreground notification.
     */
    public static final int STREAMING_NOTIFICATION_ID = 10;

    /**
     * One scheduler thread runs the buffering timeout; timerTask holds the pending run so that a
     * new schedule or a stop can cancel it.
     */
    private final ScheduledExecutorService currentTimer = Executors.newSingleThreadScheduledExecutor();
    private volatile ScheduledFuture timerTask;

    /**
     * Time of the last progress broadcast, used to send at most one per second.
     */
    private final AtomicLong lastTimeUpdate = new AtomicLong();
    /**
     * ConnectivityManager network type taken from the connection_type extra and read when the
     * timeout fires.
     */
    private final AtomicInteger networkInfo = new AtomicInteger();
    /**
     * Latest buffer progress; a value still 0 when the timeout fires means nothing was buffered.
     */
    private final AtomicInteger streamBufferProgress = new AtomicInteger();
    /**
     * Set on each stream command and cleared by stop-send-progress. While it is false, progress
     * broadcasts stop and streamStopIfBufferisationFinished may stop the stream.
     */
    private final AtomicBoolean bufferisationInProgress = new AtomicBoolean();
    private final DBDownloadInfoHelper dbHelper = DBDownloadInfoHelper.getInstance(GetseeApp.getAppContext());
    private final Service service;
    /**
     * Set in onCreate, whose errors are only logged; a null notificationBuilder makes the stream
     * command fail into the outer catch of onStartCommand.
     */
    private NotificationManagerCompat notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private final SessionManager sessionManager;
    /**
     * volatile because they are read outside synchronized methods, for example by the timeout task
     * on the scheduler thread.
     */
    private volatile long shareId;
    private volatile long callbackId;
    /**
     * Created on the first intent that carries extras and kept for later commands.
     */
    protected StreamController streamController;

    public StreamerService(Service service, SessionManager sessionManager) {
        this.service = service;
        this.sessionManager = sessionManager;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        log.info("catch onTaskRemoved, stopping service");
        // Only the pending buffering timeout is cancelled here; the stream and foreground state
        // stay as they are.
        cancelBufferTimeoutSchedule();
    }

    @Override
    public void onCreate() {
        try {
            FlurryAgent.onStartSession(service);
            bufferisationInProgress.set(false);
            notificationManager = NotificationManagerCompat.from(service);
            final ComponentName mainActivity = new ComponentName(service.getApplicationContext(), MainGetseeActivity.class);
            // Tapping the notification opens MainGetseeActivity through a main launcher intent in
            // a new task.
            final Intent returnToActivityIntent =
                    Intent.makeMainActivity(mainActivity).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(service.getApplicationContext(), REQUEST_CODE, returnToActivityIntent, 0);
            // The icon is looked up by resource name; getIdentifier returns 0 when no drawable
            // named icon exists.
            final int icon = service.getResources().getIdentifier("icon", "drawable", service.getPackageName());

            notificationBuilder = new NotificationCompat.Builder(service)
                    .setSmallIcon(icon)
                    .setContentTitle("GetSee")
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(pendingIntent);
        } catch (Throwable e) {
            log.error("exception on create service", e);
        }
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent == null) {
                log.info("stream: receive null intent");
            } else {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    log.info("stream: receive intent with null extras");
                } else {
                    if (streamController == null) {
                        streamController = new StreamController(sessionManager, this, service);
                        log.info("stream: added listener to TorrentStreamServer {}:{}", "127.0.0.1", 8080);
                    }
                    final String command = extras.getString(STREAM_SERVICE_COMMAND);
                    log.info("stream: receive {} command", command);
                    // A missing command is treated as stream.
                    if ("stream".equals(command) || command == null) {
                        Notification notification = notificationBuilder
                                .setContentText("Просмотр видео")
                                .build();
                        // startForeground shows the generic text first, and the titled notify
                        // below replaces it under the same id.
                        service.startForeground(STREAMING_NOTIFICATION_ID, notification);
                        bufferisationInProgress.set(true);
                        // Absent shareId and connectionType read as 0; fileIndex stays null when
                        // absent, and the cast throws if the extra is not an Integer.
                        final Long shareId = extras.getLong(STREAM_SERVICE_SHARE);
                        final String url = extras.getString(STREAM_SERVICE_FILE_URL);
                        final Integer fileIndex = (Integer) extras.get(STREAM_SERVICE_FILE_INDEX);
                        final String player = extras.getString(STREAM_SERVICE_PLAYER_TYPE);
                        final Integer connectionType = extras.getInt(STREAM_SERVICE_CONNECTION_TYPE);
                        final String infoHash = extras.getString(STREAM_SERVICE_INFO_HASH);
                        final String curTitle = extras.getString(STREAM_SERVICE_ANTOLOGY_NAME);
                        // Defaults to -1 when absent; every broadcast carries this id until the
                        // next stream command.
                        callbackId = extras.getLong(STREAM_SERVICE_CALLBACK, -1L);
                        log.info("Attempt to play share {} with id {}", curTitle, shareId);
                        notificationManager.notify(STREAMING_NOTIFICATION_ID, notificationBuilder
                                .setContentText("Просмотр " + curTitle)
                                .build());

                        // Exceptions from stream are logged here without a broadcast, unlike the
                        // outer catch, which calls onStreamError.
                        try {
                            stream(shareId, url, fileIndex, player, connectionType, infoHash);
                        } catch (Exception e) {
                            log.error("exception on start streaming for share {} by url {}", shareId, url, e);
                        }
                    } else if ("stream-stop".equals(command)) {
                        stopStream();
                    } else if ("stop-send-progress".equals(command)) {
                        bufferisationInProgress.set(false);
                    } else if ("streamStopIfBufferisationFinished".equals(command)) {
                        log.info("streamStopIfBufferisationFinished command, bufferisationInProgress value: {}", bufferisationInProgress);
                        // Stops only when buffering was never started or stop-send-progress has
                        // cleared the flag; otherwise the command does nothing.
                        if (!bufferisationInProgress.get()) {
                            cancelBufferTimeoutSchedule();
                            stopStream();
                        }
                    } else if ("session-resume".equals(command)) {
                        // Undoes the session pause made in onStreamReady.
                        sessionManager.resume();
                    }
                }
            }
        } catch (Exception e) {
            log.error("stream: exceptions on start command", e);
            // Any other failure is reported as an exception broadcast with a null torrent.
            onStreamError(null, e);
        }
        // A sticky restart may deliver a null intent, which the first branch only logs.
        return Service.START_STICKY_COMPATIBILITY;
    }

    @Override
    public boolean stopService(Intent intent) {
        log.info("stream: stopService service");
        try {
            // Cancels the stream but keeps the controller, notification and timeout; it always
            // reports true.
            if (streamController != null) {
                streamController.cancelStream();
            }
        } catch (Throwable e) {
            log.error("stream: exception on stop service", e);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        log.info("stream: onDestroy service");
        try {
            if (streamController != null) {
                streamController.shutdown();
            }
            if (notificationManager != null) {
                notificationManager.cancel(STREAMING_NOTIFICATION_ID);
            }
            // shutdownNow interrupts a running timeout task and drops a pending one.
            currentTimer.shutdownNow();
            log.info("stream: onDestroy service finished");
            FlurryAgent.onEndSession(service);

        } catch (Throwable e) {
            log.error("stream: exception on destroy", e);
        }
    }

    @Override
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public synchronized void stream(final long shareId, final String url, final Integer fileIndex, final String playerType, int networkInfo, final String infoHash) {
        this.shareId = shareId;
        log.debug("stream: start torrent stream. url = {}, fileIndex = {}, playerType = {}, networkInfo = {}, ", url, fileIndex, playerType, networkInfo);
        // Progress is reset and broadcast as 0 first, whether or not bufferisationInProgress is
        // set.
        streamBufferProgress.set(0);
        onProgressChanged();
        // networkInfo must be stored before the timeout is scheduled, because the timeout task
        // reads it.
        this.networkInfo.set(networkInfo);
        // With 60000 ms, if progress is still 0 after a minute, the timeout task decides whether
        // to fail the stream.
        startBufferTimeoutSchedule(60000L, infoHash);
        final StreamType streamType = getStreamType(fileIndex, shareId);
        // startStream runs on the AsyncTask executor, so the synchronized caller returns at once;
        // its errors are only logged, with no broadcast.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    streamController.startStream(
                            url, fileIndex, streamType);
                } catch (Exception e) {
                    log.error("stream: exception on start torrentStreamServer for share {} by url {}", shareId, url, e);
                }
            }
        });
    }

    @NonNull
    private StreamType getStreamType(Integer fileIndex, Long shareId) {
        return StreamType.PURE;
    }

    public synchronized void stopStream() {
        try {
            if (streamController != null) {
                streamController.cancelStream();
            }
            cancelBufferTimeoutSchedule();
            final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(2);
            }
            // stopForeground(true) also removes the notification posted with startForeground.
            service.stopForeground(true);
        } catch (Throwable e) {
            log.error("stream: exception on stop stream", e);
        }
    }

    public synchronized void stopStreamWithError(String errorMsg) {
        // Cancels the timeout and broadcasts errorMsg as an exception; the stream itself is not
        // cancelled here.
        cancelBufferTimeoutSchedule();
        Intent intent = new Intent(StreamerService.class.getName());
        intent.putExtra(STREAM_SERVICE_COMMAND, "exception");
        intent.putExtra("exception", errorMsg);
        sendLocalBroadcast(intent);
    }

    public void sendLocalBroadcast(Intent intent) {
        // Every broadcast carries callbackId: -1 when the last stream command gave none, and 0
        // before any stream command.
        intent.putExtra(STREAM_SERVICE_CALLBACK, callbackId);
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    public long getShareId() {
        return shareId;
    }

    @Override
    public void onStreamUrlReady(String url) {
        log.info("stream: streaming url {}", url);
        Map<String, String> params = new HashMap<>();
        params.put("shareId", "" + shareId);
        params.put("utm_source", MediaPlugin.UTM_SOURCE);
        FlurryAgent.logEvent("Android:Stream:StartPlaying", params);
        try {
            Intent progressIntent = new Intent(StreamerService.class.getName());
            // A progress of 100 is sent before stream-start regardless of bufferisationInProgress.
            // Each send has its own catch, so a failure in one does not skip the other.
            progressIntent.putExtra("progress", 100);
            progressIntent.putExtra(STREAM_SERVICE_COMMAND, "progress");
            sendLocalBroadcast(progressIntent);
        } catch (Exception e) {
            log.error("stream: exception on send progress", e);
        }
        Intent intent = new Intent(StreamerService.class.getName());

        try {
            intent.putExtra("url", url);
            intent.putExtra(STREAM_SERVICE_COMMAND, "stream-start");
            sendLocalBroadcast(intent);
        } catch (Exception e) {
            log.error("stream: exception on send player action", e);
        }
    }

    @Override
    public void onStreamPrepared(AbstractTorrent torrent) {
        log.info("stream: onStreamPrepared: " + torrent);
    }

    @Override
    public void onStreamStarted(AbstractTorrent torrent) {
        log.info("stream: onStreamStarted: {}", torrent);
    }

    @Override
    public void onStreamError(AbstractTorrent torrent, Exception e) {
        log.error("stream: onStreamError: {}", torrent, e);
        cancelBufferTimeoutSchedule();
        final Intent intent = new Intent(StreamerService.class.getName());
        intent.putExtra(STREAM_SERVICE_COMMAND, "exception");
        // The exception extra is the fixed string "0" here, unlike stopStreamWithError, which
        // sends a message.
        intent.putExtra("exception", "0");
        sendLocalBroadcast(intent);
    }

    @Override
    public void onStreamReady(AbstractTorrent torrent) {
        // Pauses the whole jlibtorrent session once the stream is ready; the session-resume
        // command resumes it.
        sessionManager.pause();
        log.info("stream: onStreamReady: {}", torrent);
    }

    @Override
    public void onStreamProgress(AbstractTorrent torrent, StreamStatus status) {
        // Progress is stored on every call, so the timeout sees it even when no broadcast goes
        // out.
        streamBufferProgress.set(status.bufferProgress);
        // Broadcasts are throttled. With the last send at t=0, calls at 400 ms and 900 ms send
        // nothing, and one at 1200 ms sends and resets the clock. While the flag is false the
        // clock is never reset, so every later call logs.
        if (System.currentTimeMillis() - lastTimeUpdate.get() > 1000L) {
            log.info("stream: onStreamProgress: " + torrent + " " + status);
            if (bufferisationInProgress.get()) {
                lastTimeUpdate.set(System.currentTimeMillis());
                onProgressChanged();
            }
        }
    }

    private void onProgressChanged() {
        try {
            Intent progressIntent = new Intent(StreamerService.class.getName());
            progressIntent.putExtra("progress", streamBufferProgress.get());
            progressIntent.putExtra(STREAM_SERVICE_COMMAND, "progress");
            sendLocalBroadcast(progressIntent);
        } catch (Exception e) {
            log.error("stream: exception on send progress", e);
        }
    }

    @Override
    public void onStreamStopped() {
        log.info("stream: onStreamStopped");
    }

    /**
     * Schedules a single run after timeout ms, replacing any earlier one; the task does nothing
     * once some buffer progress has been recorded.
     */
    private synchronized void startBufferTimeoutSchedule(final long timeout, final String infoHash) {
        log.debug("stream: Buffer timeout schedule started with timeout = {}", timeout);
        cancelBufferTimeoutSchedule();

        timerTask = currentTimer.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    if (streamBufferProgress.get() == 0) {
                        final Map<String, String> params = new HashMap<>();
                        params.put("shareId", "" + shareId);
                        params.put("utm_source", MediaPlugin.UTM_SOURCE);
                        // On Wi-Fi or Ethernet the timeout is only logged to analytics; network
                        // types other than these and mobile do nothing.
                        if (ConnectivityManager.TYPE_WIFI == networkInfo.get() || ConnectivityManager.TYPE_ETHERNET == networkInfo.get()) {
                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:WiFi_Ethernet", params);
                        } else if (networkInfo.get() == ConnectivityManager.TYPE_MOBILE) {
                            log.debug("stream: stream buffering timeout reached. Infohash is {}", infoHash);
                            FlurryAgent.logEvent("Android:Stream:BufferingTimeout:Mobile", params);
                            // Profile options come from the app database as JSON, and a missing
                            // entry parses as {} so both proxies count as off. For example,
                            // {"peersProxy":true} keeps the stream running.
                            String profileOpts = dbHelper.getProperty("profile-opts");
                            JSONObject jsonProfileopts = (profileOpts == null) ? new JSONObject() : new JSONObject(profileOpts);
                            // The stream is stopped with an error only when both proxies are off
                            // or unset.
                            boolean noTrackerProxy = (jsonProfileopts.isNull("trackerProxy") || !jsonProfileopts.getBoolean("trackerProxy"));
                            boolean noPeersProxy = (jsonProfileopts.isNull("peersProxy") || !jsonProfileopts.getBoolean("peersProxy"));
                            if (noTrackerProxy && noPeersProxy) {
                                stopStreamWithError("Проблема с загрузкой торрент файла. Воспользуйтесь встроенным прокси!");
                            }

                        }
                    }
                } catch (Exception e) {
                    // Malformed profile JSON or a non-boolean proxy value lands here and is only
                    // logged.
                    log.error("stream: exception on handle timeout for infohash is {}", infoHash, e);
                }
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    private synchronized void cancelBufferTimeoutSchedule() {
        if (timerTask != null) {
            // cancel(true) also interrupts the task if it is running, and clearing the field makes
            // the next call skip.
            timerTask.cancel(true);
            timerTask = null;
        }
    }
}
