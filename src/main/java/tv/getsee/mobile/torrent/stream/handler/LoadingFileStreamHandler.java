/*
 * Streams one file of a torrent that must already be in the session, since the handle is only
 * looked up. startStream saves the current file priorities, sets every file to IGNORE and hands
 * the handle to a FullTorrent, which is registered for its own alerts. The handler itself listens
 * only for file completion. The saved priorities are written back when the chosen file completes,
 * and again in stopStream. startStream works once per instance and runs under the write lock.
 */
package tv.getsee.mobile.torrent.stream.handler;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.FileCompletedAlert;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.DirectoryModifyException;
import tv.getsee.mobile.torrent.stream.StreamType;
import tv.getsee.mobile.torrent.stream.TorrentInfoException;
import tv.getsee.mobile.torrent.stream.TorrentOptions;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.TorrentListener;
import tv.getsee.mobile.torrent.stream.torrent.full.FullTorrent;

public class LoadingFileStreamHandler extends AbstractStreamHandler {

    private static final Logger log = LoggerFactory.getLogger(LoadingFileStreamHandler.class);

    /**
     * The priorities as they were before startStream. Set only there, and written back by
     * restoreFilePriorities.
     */
    private Priority[] filePriorities;

    public LoadingFileStreamHandler(TorrentOptions torrentOptions,
                                    TorrentListener listener,
                                    SessionManager torrentSession,
                                    String torrentHash,
                                    Integer fileIndex)
            throws TorrentInfoException {
        super(torrentOptions, listener, torrentSession, torrentHash, fileIndex);
    }

    @Override
    public void startStream() throws DirectoryModifyException, TorrentInfoException {
        log.info("streamer: start handler");
        // compareAndSet lets only the first call proceed; later calls log and return.
        if (!started.compareAndSet(false, true)) {
            log.warn("stream: already started for {} {}", torrentUrl, fileIndex);
            return;
        }
        try {
            lock.writeLock().lock();

            if (torrentInfo == null) {
                throw new TorrentInfoException(null);
            }

            // The handler is registered for FILE_COMPLETED before the streaming torrent exists.
            this.torrentSession.addListener(this);

            // Only a lookup: this handler never adds the torrent, so it has to be present already.
            TorrentHandle th = torrentSession.find(torrentInfo.infoHash());
            log.info("streamer: torrent handle found");
            filePriorities = th.filePriorities();
            // One IGNORE per current priority entry, e.g. 3 files give [IGNORE, IGNORE, IGNORE];
            // filePriorities keeps the earlier values.
            Priority[] ignoreAll = new Priority[filePriorities.length];
            Arrays.fill(ignoreAll, Priority.IGNORE);
            th.prioritizeFiles(ignoreAll);

            // Built after all files are ignored, then registered so it receives its own alerts
            // from the session.
            this.streamingTorrent = new FullTorrent(th, listener, torrentOptions.prepareSize, fileIndex);
            this.torrentSession.addListener(streamingTorrent);

            log.info("stream: downloading saveDirectory {}, priorities {}", th.savePath());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void stopStream() {
        // Priorities go back before the listeners are removed; restoreFilePriorities does nothing
        // when no streaming torrent exists.
        restoreFilePriorities();
        this.torrentSession.removeListener(this);
        // Null when startStream threw or never ran.
        if (streamingTorrent != null) {
            this.torrentSession.removeListener(streamingTorrent);
            this.streamingTorrent.stop();
        }
    }

    @Override
    public StreamType getType() {
        return StreamType.FILE;
    }

    @Override
    public int[] types() {
        // Limits the alerts this handler receives to file completion.
        return new int[]{
                AlertType.FILE_COMPLETED.swig(),
        };
    }

    @Override
    public void alert(Alert<?> alert) {
        switch (alert.type()) {
            case FILE_COMPLETED:
                log.info("streamer: FILE_COMPLETED: {}", alert.toString());
                // Only the completion of the streamed file restores the saved priorities.
                FileCompletedAlert completed = (FileCompletedAlert) alert;
                if (torrentInfo.infoHash().equals(completed.handle().infoHash()) && fileIndex == completed.index()) {
                    restoreFilePriorities();
                }
                break;
            default:
        }
    }

    /**
     * Skipped when there is no streaming torrent yet, or its handle is null or no longer valid. It
     * may run both on completion and on stop.
     */
    private void restoreFilePriorities() {
        log.info("streamer: restore files priorities");
        // Read once into a local so the null check and the use see the same object, since alert
        // runs without the lock.
        AbstractTorrent torrent = this.streamingTorrent;
        TorrentHandle torrentHandle = torrent == null ? null : torrent.getTorrentHandle();
        if (torrentHandle != null && torrentHandle.isValid()) {
            torrentHandle.prioritizeFiles(filePriorities);
        }
    }
}
