/*
 * Base for stream handlers that holds their options, listener, torrent session and parsed torrent,
 * and gives subclasses shared flags, a lock and a one-thread scheduler. The constructor parses the
 * .torrent once and picks the file index. getInfohash and the session pause and resume are shared
 * by all handlers.
 */
package tv.getsee.mobile.torrent.stream.handler;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentInfo;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.TorrentInfoException;
import tv.getsee.mobile.torrent.stream.TorrentOptions;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.TorrentListener;

/**
 * Common state of the stream handlers. The torrent is read from the file: URI of its .torrent; when
 * that fails torrentInfo stays null and startStream reports it.
 */
public abstract class AbstractStreamHandler implements StreamHandler, AlertListener {

    private static final Logger log = LoggerFactory.getLogger(AbstractStreamHandler.class);

    protected final TorrentOptions torrentOptions;
    protected final TorrentListener listener;
    protected final SessionManager torrentSession;
    protected final String torrentUrl;
    /**
     * The largest file when none was given.
     */
    protected final Integer fileIndex;
    protected final TorrentInfo torrentInfo;
    protected volatile AbstractTorrent streamingTorrent;
    /**
     * Atomic flags for subclasses to test and set across threads; this class only creates them.
     */
    protected final AtomicBoolean started = new AtomicBoolean();
    protected final AtomicBoolean stopped = new AtomicBoolean();
    protected final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Created with the handler, one thread per instance.
     */
    protected final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public AbstractStreamHandler(TorrentOptions torrentOptions,
                                 TorrentListener listener,
                                 SessionManager torrentSession,
                                 String torrentUrl,
                                 Integer fileIndex)
            throws TorrentInfoException {
        this.torrentOptions = torrentOptions;
        this.listener = listener;
        this.torrentSession = torrentSession;
        this.torrentUrl = torrentUrl;
        // Starts as null so that a failed read leaves torrentInfo null, while the final fields are
        // still assigned once, after the try.
        TorrentInfo info = null;
        try {
            // torrentUrl is parsed as a file: URI. Any RuntimeException from that or from reading
            // the torrent is logged, not thrown.
            info = new TorrentInfo(new File(URI.create(torrentUrl)));
            // The largest file is chosen only when parsing succeeded; after a failure, a null
            // index stays null.
            if (fileIndex == null) {
                fileIndex = AbstractTorrent.largestFile(info.files());
            }
        } catch (RuntimeException e) {
            log.warn("stream: can't read torrent {}", torrentUrl, e);
        }
        this.torrentInfo = info;
        this.fileIndex = fileIndex;
    }

    @Override
    public String getInfohash() {
        // Falls back to the torrent URL when the torrent could not be read.
        return torrentInfo == null ? torrentUrl : torrentInfo.infoHash().toString();
    }

    @Override
    public void pauseSession() {
        // Acts on the whole session passed in, so every torrent in that session is affected.
        torrentSession.pause();
    }

    @Override
    public void resumeSession() {
        torrentSession.resume();
    }
}
