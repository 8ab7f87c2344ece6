/*
 * Runs one torrent stream at a time and exposes it through a local HTTP server. The constructor
 * wipes the stream folder under the media folder and starts the server. startStream stops every
 * running handler, builds a handler for the requested StreamType with a fresh timestamp save
 * folder, and starts it. Handler and torrent events come back through the TorrentListener
 * callbacks, which are relayed to the StreamControllerListener. onStreamReady also attaches the
 * torrent to the server and publishes its URL. startStream, cancelStream and shutdown are
 * synchronized, so they never interleave with each other.
 */
package tv.getsee.mobile.torrent.stream;

import android.content.Context;

import com.frostwire.jlibtorrent.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.DBDownloadInfoHelper;
import tv.getsee.mobile.GetseeApp;
import tv.getsee.mobile.Utils;
import tv.getsee.mobile.torrent.stream.handler.LoadingFileStreamHandler;
import tv.getsee.mobile.torrent.stream.handler.NotChosenFileStreamHandler;
import tv.getsee.mobile.torrent.stream.handler.PureStreamHandler;
import tv.getsee.mobile.torrent.stream.handler.StreamHandler;
import tv.getsee.mobile.torrent.stream.http.StreamWebServer;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.StreamStatus;
import tv.getsee.mobile.torrent.stream.torrent.TorrentListener;

public class StreamController implements TorrentListener {

    private static final Logger log = LoggerFactory.getLogger(StreamController.class);

    private final DBDownloadInfoHelper dbHelper;
    private final StreamWebServer torrentStreamWebServer;
    private final SessionManager session;
    private final StreamControllerListener listener;
    /**
     * Keyed by infohash. startStream empties it before adding, so it holds at most the handler of
     * the latest startStream.
     */
    private final Map<String, StreamHandler> handlersByInfohash;
    private final Context context;

    public StreamController(SessionManager session,
                            StreamControllerListener listener,
                            Context context)
            throws IOException {
        log.info("stream: create controller");
        this.torrentStreamWebServer = new StreamWebServer();
        this.handlersByInfohash = new ConcurrentHashMap<>();
        this.session = session;
        // Must be set before dropStreamCache below, which reads the profile options through it.
        this.dbHelper = DBDownloadInfoHelper.getInstance(GetseeApp.getAppContext());
        this.listener = listener;
        // Deletes the whole stream folder before the web server starts, so no stream data from
        // before this controller remains.
        dropStreamCache();
        this.torrentStreamWebServer.start();
        this.context = context;
    }

    public synchronized void startStream(String url, Integer index, StreamType streamType) {
        try {
            log.info("stream: start stream {} index {}", url, index);
            // Stops every running handler first, so a new stream replaces the previous one rather
            // than running beside it.
            cancelStream();
            TorrentOptions torrentOptions = new TorrentOptions.Builder()
                    .saveLocation(getSaveLocation())
                    .build();
            StreamHandler handler;
            // A null type or PURE falls through to PureStreamHandler, the only one of the three
            // that adds the torrent to the session itself.
            if (StreamType.NOT_CHOSEN_FILE == streamType) {
                handler = new NotChosenFileStreamHandler(torrentOptions, this, session, url, index);
            } else if (StreamType.FILE == streamType) {
                handler = new LoadingFileStreamHandler(torrentOptions, this, session, url, index);
            } else {
                handler = new PureStreamHandler(torrentOptions, this, session, url, index, context);
            }

            // Registered before startStream runs, so a handler whose start throws is still stopped
            // by the next cancelStream.
            handlersByInfohash.put(handler.getInfohash(), handler);
            handler.startStream();
        } catch (Exception e) {
            log.warn("exception on start stream", e);
            // Any failure, including a TorrentInfoException from a handler constructor, reaches
            // the listener with a null torrent.
            onStreamError(null, e);
        }
    }

    public synchronized void cancelStream() {
        log.info("stream: cancel stream");
        // The server loses its torrent before any handler stops its torrent.
        torrentStreamWebServer.setVideoTorrent(null);
        for (String infohash : handlersByInfohash.keySet()) {
            // ConcurrentHashMap allows removal while iterating its key set; remove returns null
            // for a key already gone, hence the check.
            StreamHandler handler = handlersByInfohash.remove(infohash);
            if (handler != null) {
                try {
                    handler.stopStream();
                } catch (Throwable throwable) {
                    log.warn("exception on stop stream", throwable);
                }
            }
        }
    }

    public synchronized void shutdown() {
        log.info("stream: shutdown controller");
        cancelStream();
        // The server stops only after all handlers have been stopped.
        torrentStreamWebServer.stop();
    }

    private String getSaveLocation() {
        // Starts from the default media directory. The mediaFolder entry of the JSON stored under
        // profile-opts overrides it, and malformed JSON keeps the default.
        String mediaFolder = Utils.getDefaultMediaDir(GetseeApp.getAppContext()).getAbsolutePath();
        try {
            String mediaFolderOpt = dbHelper.getProperty("profile-opts");
            if (mediaFolderOpt != null) {
                JSONObject json = new JSONObject(mediaFolderOpt);
                if (!json.isNull("mediaFolder")) {
                    mediaFolder = json.getString("mediaFolder");
                }
            }
        } catch (JSONException e) {
            log.warn("exception on get media folder", e);
        }
        log.info("stream: get save location {}", mediaFolder);
        // Each call gives a new folder, e.g. mediaFolder /m at time 12345 gives /m/stream/12345,
        // all inside the folder dropStreamCache deletes.
        return new File(new File(mediaFolder, "stream"), "" + System.currentTimeMillis()).getAbsolutePath();
    }

    private void dropStreamCache() {
        log.info("stream: drop stream cache");

        try {
            String mediaFolder = Utils.getDefaultMediaDir(GetseeApp.getAppContext()).getAbsolutePath();
            String mediaFolderOpt = dbHelper.getProperty("profile-opts");
            if (mediaFolderOpt != null) {
                JSONObject json = new JSONObject(mediaFolderOpt);
                if (!json.isNull("mediaFolder")) {
                    mediaFolder = json.getString("mediaFolder");
                }
            }
            log.info("stream: clear stream folder before stream");

            // Deleting the parent stream folder removes every per-stream timestamp folder at once.
            FileUtils.recursiveDelete(new File(mediaFolder, "stream"));
        } catch (Throwable e) {
            log.warn("stream: exception on clear stream folder on start service", e);
        }
    }

    @Override
    public void onStreamPrepared(AbstractTorrent torrent) {
        // The torrent is told to start downloading before the listener hears of it.
        torrent.startDownload();
        listener.onStreamPrepared(torrent);
    }

    @Override
    public void onStreamStarted(AbstractTorrent torrent) {
        listener.onStreamStarted(torrent);
    }

    @Override
    public void onStreamError(AbstractTorrent torrent, Exception e) {
        listener.onStreamError(torrent, e);
    }

    @Override
    public void onStreamReady(AbstractTorrent torrent) {
        // The server gets the torrent before the URL is published, so the URL handed out refers to
        // a server already holding this torrent.
        torrentStreamWebServer.setVideoTorrent(torrent);
        listener.onStreamReady(torrent);
        listener.onStreamUrlReady(torrentStreamWebServer.getStreamUrl());
    }

    @Override
    public void onStreamProgress(AbstractTorrent torrent, StreamStatus status) {
        listener.onStreamProgress(torrent, status);
    }

    @Override
    public void onStreamStopped() {
        listener.onStreamStopped();
    }
}
