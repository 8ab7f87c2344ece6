/*
 * Streams one torrent file through a local HTTP server, reports buffering progress and errors to a
 * Cordova callback, and opens the server's URL in a video player. stream() stops any earlier
 * stream, waits until the server has stopped, then gives the new stream its own save folder and
 * starts it. The server listener methods forward throttled progress until the server is ready,
 * then report success and launch the player. On mobile connections, a one-minute timer fails the
 * stream if the last forwarded buffer progress is still zero. Shared flags and counters are
 * atomics or volatiles, and stream control synchronizes on the instance.
 */
package tv.getsee.mobile.media;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.github.zallenix.torrentstream.StreamStatus;
import com.github.zallenix.torrentstream.Torrent;
import com.github.zallenix.torrentstream.TorrentOptions;
import com.github.zallenix.torrentstreamserver.TorrentServerListener;
import com.github.zallenix.torrentstreamserver.TorrentStreamServer;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

public class TorrentStreamer implements TorrentServerListener {

    private static final String TAG = "getsee.TorrentStreamer";

    private final File workDir;
    private final CordovaPlugin plugin;
    private final CordovaInterface cordova;
    private final TorrentStreamServer torrentStreamServer;
    /**
     * Ensures startTorrentStream runs only on the first stream() call of this instance.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Stays false from the start of stream() until onServerReady; progress is forwarded only while
     * it is false.
     */
    private final AtomicBoolean streamed = new AtomicBoolean();
    /**
     * Time of the last forwarded progress. It starts at 0, so the first progress event always
     * passes the throttle.
     */
    private final AtomicLong lastTimeUpdate = new AtomicLong();
    /**
     * Holds only the forwarded progress values, not every event; the buffer timeout checks it for
     * zero.
     */
    private final AtomicInteger streamBufferProgress = new AtomicInteger();
    /**
     * Each stream() call replaces this context, so later listener events report to the latest
     * request.
     */
    private volatile CallbackContext callbackContext;
    private volatile String playerType;
    /**
     * The buffering timeout of the current stream; stopping the stream cancels it.
     */
    private Timer bufferTimer;

    public TorrentStreamer(File workDir, CordovaPlugin plugin, CordovaInterface cordova) throws IOException {
        this.workDir = workDir;
        this.plugin = plugin;
        this.cordova = cordova;

        // Clearing the folder at construction removes save folders left by earlier runs; mkdirs
        // then recreates an empty root.
        if (workDir.exists()) {
            deleteFolder(workDir);
        }
        workDir.mkdirs();

        torrentStreamServer = TorrentStreamServer.getInstance();
        torrentStreamServer.setServerHost("127.0.0.1");
        torrentStreamServer.setServerPort(8080);
        torrentStreamServer.addListener(this);
    }

    /**
     * Deletes the folder's contents depth-first, then the folder itself. If listFiles returns
     * null, only the folder delete is tried; failed deletes are ignored.
     */
    private void deleteFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
        //noinspection ResultOfMethodCallIgnored
        folder.delete();
    }

    public synchronized void stream(String torrent, Integer file, String playerType, int networkInfo,
                                    CallbackContext callbackContext) throws Exception {
        this.callbackContext = callbackContext;
        this.playerType = playerType;

        if (started.compareAndSet(false, true)) {
            torrentStreamServer.startTorrentStream();
        }

        // Also cancels any pending timeout from the previous stream, so that timeout cannot fail
        // the new one.
        stopStream();

        streamed.set(false);

        // wait releases the monitor while it polls once a second, so other synchronized calls can
        // still run.
        while (torrentStreamServer.isStreaming()) {
            Log.i(TAG, "white while torrentStreamServer is stopped...");
            wait(1000);
        }

        // The millisecond timestamp gives each stream its own subfolder under workDir.
        TorrentOptions torrentOptions = new TorrentOptions.Builder()
                .saveLocation(new File(workDir, "" + System.currentTimeMillis()))
                .removeFilesAfterStop(true)
                .build();

        streamBufferProgress.set(0);

        // Only mobile connections get the zero-progress timeout.
        if (networkInfo == ConnectivityManager.TYPE_MOBILE) {
            startBufferTimeoutSchedule(60_000);
        }

        torrentStreamServer.setTorrentOptions(torrentOptions);
        torrentStreamServer.startStream(torrent, file);
    }

    public synchronized void stopStream() {
        if (torrentStreamServer.isStreaming()) {
            torrentStreamServer.stopStream();
        }
        if (bufferTimer != null) {
            bufferTimer.cancel();
            bufferTimer = null;
        }
    }

    public synchronized void stopStreamWithError(String error) {
        stopStream();
        PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error);
        callbackContext.sendPluginResult(pluginResult);
    }

    /**
     * Runs once after timeout milliseconds. The timer thread calls stopStreamWithError, which
     * takes this object's monitor. Because progress is throttled, the value checked can be up to
     * about a second old.
     */
    private synchronized void startBufferTimeoutSchedule(int timeout) {
        bufferTimer = new Timer();
        bufferTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (streamBufferProgress.get() == 0) {
                    String error = "Возможно Ваш мобильный оператор блокирует загрузку торрентов. " +
                            "Если все раздачи висят на 0%, попробуйте подключиться к WiFi или воспользоваться VPN.";
                    stopStreamWithError(error);
                    Log.e(TAG, "stream buffering timeout reached");
                }
            }
        }, timeout);
    }

    @Override
    public void onServerReady(String url) {
        Log.i(TAG, "onServerReady: " + url);

        streamed.set(true);

        // success() sends a result without keepCallback, which ends further progress reporting on
        // this context.
        callbackContext.success();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setDataAndType(Uri.parse(url), "video/*");
        // "player_default" sends the view intent straight to the system; any other value shows a
        // player chooser.
        if ("player_default".equals(playerType)) {
            cordova.startActivityForResult(plugin, intent, MediaPlugin.ACTIVITY_CODE_STREAM_TORRENT);
        } else {
            Intent chooser = Intent.createChooser(intent, "Выберите плеер");
            cordova.startActivityForResult(plugin, chooser, MediaPlugin.ACTIVITY_CODE_STREAM_TORRENT);
        }
    }

    @Override
    public void onStreamPrepared(Torrent torrent) {
        Log.d(TAG, "onStreamPrepared: " + torrent);
    }

    @Override
    public void onStreamStarted(Torrent torrent) {
        Log.d(TAG, "onStreamStarted: " + torrent);
    }

    @Override
    public void onStreamError(Torrent torrent, Exception e) {
        Log.e(TAG, "onStreamError: " + torrent, e);
        stopStream();
        callbackContext.error(0);
    }

    @Override
    public void onStreamReady(Torrent torrent) {
        Log.d(TAG, "onStreamReady: " + torrent);
    }

    @Override
    public void onStreamProgress(Torrent torrent, StreamStatus status) {
        if (!streamed.get()) {
            // Example: an event 500 ms after the last forwarded one is dropped, while one 1200 ms
            // after is sent. keepCallback lets the same context receive later results.
            long time = System.currentTimeMillis() - lastTimeUpdate.get();
            if (time > 1000) {
                lastTimeUpdate.set(System.currentTimeMillis());
                streamBufferProgress.set(status.bufferProgress);
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, status.bufferProgress);
                pluginResult.setKeepCallback(true);
                callbackContext.sendPluginResult(pluginResult);
            }
        }
        Log.i(TAG, "onStreamProgress: " + torrent + " " + status);
    }

    @Override
    public void onStreamStopped() {
        Log.i(TAG, "onStreamStopped");
    }

}
