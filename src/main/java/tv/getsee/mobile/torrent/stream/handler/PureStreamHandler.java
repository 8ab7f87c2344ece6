/*
 * Adds a torrent to the session for pure streaming into a fresh save folder, and removes both when
 * streaming ends. startStream creates the folder and starts the download with every file ignored.
 * On ADD_TORRENT, alert compares the chosen file's size with free disk space to pick a FullTorrent
 * or a PartialTorrent. stopStream pauses and stops that torrent and removes it with its part files
 * two seconds later. The resulting TORRENT_REMOVED makes alert delete the save folder, with
 * retries. The started and stopped flags let each of start and stop take effect once.
 */
package tv.getsee.mobile.torrent.stream.handler;

import android.arch.core.util.Function;
import android.content.Context;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionHandle;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.DirectoryModifyException;
import tv.getsee.mobile.torrent.stream.FileUtils;
import tv.getsee.mobile.torrent.stream.StreamType;
import tv.getsee.mobile.torrent.stream.TorrentInfoException;
import tv.getsee.mobile.torrent.stream.TorrentOptions;
import tv.getsee.mobile.torrent.stream.torrent.TorrentListener;
import tv.getsee.mobile.torrent.stream.torrent.full.FullTorrent;
import tv.getsee.mobile.torrent.stream.torrent.partition.PartialTorrent;
import tv.getsee.mobile.utils.SpaceChecker;

public class PureStreamHandler extends AbstractStreamHandler {

    private static final Logger log = LoggerFactory.getLogger(PureStreamHandler.class);

    /**
     * Passed to SpaceChecker for the free-space query.
     */
    private final Context context;

    public PureStreamHandler(TorrentOptions torrentOptions,
                             TorrentListener listener,
                             SessionManager torrentSession,
                             String torrentHash,
                             Integer fileIndex,
                             Context context)
            throws TorrentInfoException {
        super(torrentOptions, listener, torrentSession, torrentHash, fileIndex);
        this.context = context;
    }

    @Override
    public void startStream() throws DirectoryModifyException, TorrentInfoException {
        if (!started.compareAndSet(false, true)) {
            log.warn("stream: already started for {} {}", torrentUrl, fileIndex);
            return;
        }
        try {
            lock.writeLock().lock();
            File saveDirectory = new File(torrentOptions.saveLocation);
            // An existing folder is kept; otherwise mkdirs must succeed, or
            // DirectoryModifyException names the path.
            if (!saveDirectory.isDirectory() && !saveDirectory.mkdirs()) {
                throw new DirectoryModifyException(torrentOptions.saveLocation);
            }

            // Added before the metadata check, which is why stopStream removes the listener itself
            // when torrentInfo is null.
            this.torrentSession.addListener(this);

            if (torrentInfo == null) {
                throw new TorrentInfoException(null);
            }

            // E.g. a 3-file torrent is added as [IGNORE, IGNORE, IGNORE], with nothing selected
            // for download.
            Priority[] priorities = new Priority[torrentInfo.numFiles()];
            for (int i = 0; i < priorities.length; i++) {
                priorities[i] = Priority.IGNORE;
            }

            log.info("stream: before downloading saveDirectory {}, priorities {}", saveDirectory, priorities);
            // Setup continues in alert when ADD_TORRENT for this torrent arrives.
            torrentSession.download(torrentInfo, saveDirectory, null, priorities, null, true);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public void stopStream() {
        // Only the first call passes. alert also reads this flag, to drop a torrent that arrives
        // after a stop.
        if (!stopped.compareAndSet(false, true)) {
            log.warn("stream: already stopped for {} {}", torrentUrl, fileIndex);
            return;
        }
        try {
            lock.writeLock().lock();
            // Null while ADD_TORRENT or the disk space check has not yet produced a streaming
            // torrent. A torrent already in the session is removed here, and one still being
            // added when its ADD_TORRENT comes; TORRENT_REMOVED then deletes the folder.
            if (streamingTorrent == null) {
                TorrentHandle th = torrentInfo == null ? null : torrentSession.find(torrentInfo.infoHash());
                if (th != null) {
                    torrentSession.remove(th, SessionHandle.Options.DELETE_PARTFILE);
                } else if (torrentInfo == null) {
                    // No metadata means startStream added no torrent, so only its listener
                    // registration needs undoing.
                    this.torrentSession.removeListener(this);
                }
                return;
            }

            // The torrent is paused and stopped now, but leaves the session only after the 2000 ms
            // delay below.
            streamingTorrent.pause();
            streamingTorrent.stop();

            this.torrentSession.removeListener(streamingTorrent);

            // The delayed task removes the torrent with its part files and clears the field. The
            // handler stays registered, so the resulting TORRENT_REMOVED still reaches alert and
            // deletes the folder.
            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    torrentSession.remove(streamingTorrent.getTorrentHandle(), SessionHandle.Options.DELETE_PARTFILE);
                    streamingTorrent = null;
                }
            }, 2000, TimeUnit.MILLISECONDS);
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public StreamType getType() {
        return StreamType.PURE;
    }

    @Override
    public int[] types() {
        return new int[]{
                AlertType.ADD_TORRENT.swig(),
                AlertType.TORRENT_REMOVED.swig(),
                AlertType.TORRENT_DELETED.swig(),
        };
    }

    @Override
    public void alert(Alert<?> alert) {
        switch (alert.type()) {
            case ADD_TORRENT:
                log.info("streamer: ADD_TORRENT: {}", alert.toString());
                AddTorrentAlert addTorrentAlert = (AddTorrentAlert) alert;
                // Infohashes are compared as strings ignoring case, so only this handler's torrent
                // is set up.
                if (torrentInfo.infoHash().toString().equalsIgnoreCase(addTorrentAlert.handle().infoHash().toString())) {
                    final TorrentHandle th = torrentSession.find(addTorrentAlert.handle().infoHash());
                    // A stop that came before the torrent was added is carried out here by
                    // removing it with its part files.
                    if (stopped.get()) {
                        torrentSession.remove(th, SessionHandle.Options.DELETE_PARTFILE);
                        break;
                    }
                    // Size of the chosen file only, not of the whole torrent.
                    final long size = th.torrentFile().files().fileSize(fileIndex);
                    SpaceChecker.diskSpaceAvailable(th.savePath(), new Function<Long, Void>() {
                        @Override
                        public Void apply(Long diskSpaceAvailable) {
                            // A stop during the check has removed the torrent already.
                            if (stopped.get()) {
                                return null;
                            }
                            // E.g. a 4 GB file with 10 GB free gets a FullTorrent; with 1 GB free
                            // it gets a PartialTorrent given that 1 GB. Equal size and space also
                            // goes to PartialTorrent.
                            if (size < diskSpaceAvailable) {
                                streamingTorrent = new FullTorrent(th, listener, torrentOptions.prepareSize, fileIndex);
                            } else {
                                streamingTorrent = new PartialTorrent(th, listener, torrentOptions.prepareSize, fileIndex, diskSpaceAvailable);
                            }
                            // Runs inside the SpaceChecker callback, outside the write lock.
                            torrentSession.addListener(streamingTorrent);
                            return null;
                        }
                    }, context);


                }
                break;
            case TORRENT_REMOVED:
                TorrentRemovedAlert torrentRemovedAlert = (TorrentRemovedAlert) alert;
                if (torrentInfo.infoHash().toString().equalsIgnoreCase(torrentRemovedAlert.infoHash().toString())) {
                    log.info("streamer: TORRENT_REMOVED: {}", alert.toString());
                    // Deregistering here ends this handler's alert handling for good.
                    torrentSession.removeListener(this);
                    // The whole per-stream save folder is deleted, not just the streamed file.
                    final File file = new File(torrentOptions.saveLocation);
                    // First attempt after 100 ms, then every 500 ms. Both branches share one
                    // counter that grows only on failed attempts, so there are at most 10
                    // reschedules and the last attempt comes near 5100 ms.
                    scheduler.schedule(new Runnable() {
                        private final AtomicInteger tries = new AtomicInteger();

                        @Override
                        public void run() {
                            // retry up to 10 times while the folder is not writable or not deleted yet
                            if (!file.canWrite() && tries.getAndIncrement() < 10) {
                                log.info("stream: can't write file... reschedule recursive deletion");
                                scheduler.schedule(this, 500, TimeUnit.MILLISECONDS);
                            } else if (!FileUtils.recursiveDelete(file) && tries.getAndIncrement() < 10) {
                                log.info("stream: can't delete file...reschedule recursive deletion");
                                scheduler.schedule(this, 500, TimeUnit.MILLISECONDS);
                            } else {
                                log.info("stream: file deleted after stream");
                            }
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                }
                break;
            default:
        }
    }
}
