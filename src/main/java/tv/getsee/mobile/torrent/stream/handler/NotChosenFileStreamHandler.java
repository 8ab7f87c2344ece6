/*
 * Streams one file of a torrent already in the session and deletes that file from disk when
 * streaming ends. startStream records the save folder, the chosen file's relative path and the
 * current priorities, ignores every file and hands the handle to a FullTorrent. stopStream
 * restores the priorities and stops the FullTorrent. It then deletes the streamed file and asks
 * the session to recheck the torrent's data. The handler takes no alerts of its own, and both
 * methods run under the write lock.
 */
package tv.getsee.mobile.torrent.stream.handler;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.alerts.Alert;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.DirectoryModifyException;
import tv.getsee.mobile.torrent.stream.StreamType;
import tv.getsee.mobile.torrent.stream.TorrentInfoException;
import tv.getsee.mobile.torrent.stream.TorrentOptions;
import tv.getsee.mobile.torrent.stream.torrent.TorrentListener;
import tv.getsee.mobile.torrent.stream.torrent.full.FullTorrent;

public class NotChosenFileStreamHandler extends AbstractStreamHandler {

    private static final Logger log = LoggerFactory.getLogger(NotChosenFileStreamHandler.class);

    private Priority[] filePriorities;
    /**
     * The save folder and the chosen file's path relative to it, joined in stopStream to find the
     * file to delete; both stay null if startStream never reached them.
     */
    private File savePath;
    private String saveFilePath;

    public NotChosenFileStreamHandler(TorrentOptions torrentOptions,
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

        if (!started.compareAndSet(false, true)) {
            log.warn("stream: already started for {} {}", torrentUrl, fileIndex);
            return;
        }
        try {
            lock.writeLock().lock();

            if (torrentInfo == null) {
                throw new TorrentInfoException(null);
            }

            this.torrentSession.addListener(this);

            TorrentHandle th = torrentSession.find(torrentInfo.infoHash());
            log.info("stream: torrent handle found");

            this.savePath = new File(th.savePath());
            // Relative path of the chosen file from the torrent's file list, e.g. Show/ep1.mkv,
            // resolved against savePath later.
            this.saveFilePath = th.torrentFile().files().filePath(fileIndex);
            log.info("stream: save paths {} {}", savePath, saveFilePath);

            filePriorities = th.filePriorities();
            // One IGNORE for each file counted in the torrent metadata.
            Priority[] ignoreAll = Priority.array(Priority.IGNORE, torrentInfo.numFiles());
            th.prioritizeFiles(ignoreAll);

            this.streamingTorrent = new FullTorrent(th, listener, torrentOptions.prepareSize, fileIndex);
            this.torrentSession.addListener(streamingTorrent);

            log.info("stream: downloading saveDirectory {}, priorities {}", th.savePath());
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void stopStream() {
        try {
            // No once-only guard: a second call restores, deletes and rechecks again.
            lock.writeLock().lock();
            if (streamingTorrent != null) {
                // The saved priorities go back onto the handle before the FullTorrent is detached
                // and stopped.
                streamingTorrent.getTorrentHandle().prioritizeFiles(filePriorities);
                this.torrentSession.removeListener(streamingTorrent);
                this.streamingTorrent.stop();
            }

            this.torrentSession.removeListener(this);
            // Without a start there is no streamed file to delete.
            if (saveFilePath != null) {
                // E.g. savePath /d and saveFilePath Show/ep1.mkv give /d/Show/ep1.mkv.
                // deleteQuietly returns false instead of throwing when deletion fails.
                File streamedFile = new File(savePath, saveFilePath);
                if (!FileUtils.deleteQuietly(streamedFile)) {
                    log.warn("stream: exception on delete file after stream: {}", streamedFile);
                }
            }
            if (streamingTorrent != null) {
                // The recheck comes after the deletion, so the session verifies the torrent's data
                // against disk without the removed file.
                streamingTorrent.getTorrentHandle().forceRecheck();
            }
            log.info("stream: handler stop");
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public StreamType getType() {
        return StreamType.NOT_CHOSEN_FILE;
    }

    @Override
    public int[] types() {
        // An empty list subscribes to no alert types, so alert below has nothing to handle.
        return new int[0];
    }

    @Override
    public void alert(Alert<?> alert) {
    }
}
