/*
 * Streams one file of a torrent when free storage cannot hold it all, keeping only a sliding
 * window of pieces on disk. The constructor sizes that window, piecesCount, from free space, and
 * the initial piece priorities limit downloading to it. pieceFinished verifies and records each
 * piece, counts down the prepare pieces and switches to streaming. From then on, requestNextPieces
 * runs after every finished piece and reschedules itself every three seconds on the executor. Each
 * run clears piece files through pieceHandler, opens the window ahead of the current piece in
 * context and gives one missing piece top priority.
 */
package tv.getsee.mobile.torrent.stream.torrent.partition;

import android.support.annotation.NonNull;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.StreamListener;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.PartFileStat;

public class PartialTorrent extends AbstractTorrent {
    private static final Logger log = LoggerFactory.getLogger(PartialTorrent.class);
    /**
     * Width of the download window in pieces, fixed at construction.
     */
    private final int piecesCount;
    /**
     * The single pending poll, replaced on each requestNextPieces call.
     */
    private volatile ScheduledFuture<?> scheduledFuture;

    public PartialTorrent(TorrentHandle torrentHandle, StreamListener listener, Long prepareSize, Integer fileIndex, long freeSpace) {
        super(torrentHandle, listener, prepareSize, fileIndex);
        // maxPiecesCount is how many whole pieces fit in freeSpace. piecesCount is the smaller of
        // the file size divided by that count plus one, and 60% of that count; e.g. room for 100
        // pieces and a 500000000-byte file give min(5000001, 60) = 60.
        long maxPiecesCount = freeSpace / torrentHandle.torrentFile().pieceLength();
        piecesCount = Math.min((int) (torrentHandle.torrentFile().files().fileSize(fileIndex) / maxPiecesCount) + 1,
                (int) (maxPiecesCount * 0.6));
        log.info("torrent-input-stream: create PartialTorrent pieceCount{}", piecesCount);
        // The download started inside super(), before piecesCount was known.
        setStartDownloadFilePriority();
    }

    @Override
    public synchronized void setInterestedBytes(long interestedBytes) {
        if (hasPieces == null && interestedBytes >= 0) {
            return;
        }

        // Only records the position; priorities are raised by the polling in requestNextPieces,
        // which follows the current piece in context.
        interestedPieceIndex = offsetToPiecesArrayIndex(interestedBytes);
    }

    @Override
    protected synchronized void pieceFinished(final Integer pIndex) {
        File f = new File(getTorrentHandle().savePath(), pIndex + ".gs");
        // As in full mode, the first and last pieces skip the hash check, and a mismatched piece
        // is not recorded.
        if (!((pIndex == lastPieceIndex) || pIndex == firstPieceIndex)) {
            String hashSha1 = calculateSha1(f);
            String originalSha1 = torrentHandle.torrentFile().hashForPiece(pIndex).toString();
            if (!originalSha1.equalsIgnoreCase(hashSha1)) {
                log.debug("torrent-input-stream: pieces broken {}, try later...", pIndex);
                return;
            }
        }
        context.putFile(pIndex, new PartFileStat(f.getAbsolutePath(), pIndex));
        log.debug("torrent-input-stream: pieces pieceFinished {}", pIndex);

        // While streaming the piece is only marked; choosing the next piece is left to
        // requestNextPieces below.
        if (state == State.STREAMING && hasPieces != null) {
            int pieceIndex = pIndex - firstPieceIndex;
            hasPieces.put(pieceIndex, true);
        } else {
            Iterator<Integer> piecesIterator = preparePieces.iterator();
            while (piecesIterator.hasNext()) {
                int index = piecesIterator.next();
                if (index == pIndex) {
                    piecesIterator.remove();
                }
            }

            prepareProgress = Math.max(prepareProgress, (double) (preparePiecesCount - preparePieces.size()) / preparePiecesCount * 100);

            if (hasPieces != null) {
                hasPieces.put(pIndex - firstPieceIndex, true);
                log.info("hasPieces 2 set true for {}", pIndex);
            }

            if (preparePieces.isEmpty()) {
                startSequentialMode();
                state = State.STREAMING;
                if (listener != null) {
                    log.info("torrent-stream: after prepare {}", getVideoFile());
                    listener.onStreamReady(this);
                }
            }
        }

        // Runs on every verified finish in both phases; before STREAMING it returns early, but its
        // finally block still books the next poll.
        requestNextPieces();
        sendStreamProgress();
    }

    @Override
    protected void setSelectedFilePriority(Priority[] priorities, int filesIndex) {
        // do nothing
    }

    @Override
    protected void setStartDownloadFilePriority() {
        Priority[] filePriorities = torrentHandle.getPiecePriorities();
        for (int i = 0; i < filePriorities.length; i++) {
            // Pieces from firstPieceIndex - 1 through min(firstPieceIndex + piecesCount,
            // lastPieceIndex) get NORMAL and all others IGNORE; e.g. first 10, piecesCount 60 and
            // last 200 give 9 to 70.
            if (i < (firstPieceIndex - 1) || i > Math.min(firstPieceIndex + piecesCount, lastPieceIndex)) {
                torrentHandle.piecePriority(i, Priority.IGNORE);
            } else {
                torrentHandle.piecePriority(i, Priority.NORMAL);
            }
        }
    }

    @Override
    protected void resetPriorities() {

    }

    @NonNull
    private Runnable processNextPieces() {
        return new Runnable() {
            @Override
            public void run() {
                requestNextPieces();
            }
        };
    }

    private synchronized void requestNextPieces() {
        try {
            // Cancels the pending poll first, so only one is booked at a time, whether this call
            // came from the timer or from pieceFinished.
            if (scheduledFuture != null) {
                scheduledFuture.cancel(true);
                scheduledFuture = null;
            }
            TorrentHandle th = getTorrentHandle();
            if (!th.isValid()) {
                return;
            }
            if (state != State.STREAMING || hasPieces == null) {
                return;
            }

            if (context.getCurrentPiece() < 0) {
                return;
            }

            // A false entry for the current piece triggers a full clear and recheck; null or true
            // only deletes pieces far behind playback.
            Boolean force = hasPieces.get(context.getCurrentPiece() - firstPieceIndex);
            if (force != null && !force.booleanValue()) {
                pieceHandler(true);
            } else {
                pieceHandler(false);
            }

            // Opens the window: each ignored piece from the current piece up to piecesCount ahead,
            // stopping before the last hasPieces slot, goes back to NORMAL.
            for (int idx = context.getCurrentPiece() - firstPieceIndex; idx < Math.min(context.getCurrentPiece() + piecesCount - firstPieceIndex, hasPieces.size() - 1); idx++) {
                Priority priority = th.piecePriority(firstPieceIndex + idx);
                if (Priority.IGNORE == priority) {
                    th.piecePriority(firstPieceIndex + idx, Priority.NORMAL);
                    log.debug("piece-handler: set piece {} priority {}", firstPieceIndex + idx, Priority.NORMAL);
                }
            }
            // Each poll gives only the first missing piece in the window SEVEN and a 1000 ms
            // deadline; the return still passes through finally.
            for (int idx = context.getCurrentPiece() - firstPieceIndex; idx < Math.min(context.getCurrentPiece() + piecesCount - firstPieceIndex, hasPieces.size() - 1); idx++) {
                if (hasPieces.get(idx) == null) {
                    log.debug("torrent-part-input-stream: piece {} interestedPieceIndex {}", firstPieceIndex + idx, context.getCurrentPiece());
                    th.piecePriority(firstPieceIndex + idx, Priority.SEVEN);
                    th.setPieceDeadline(firstPieceIndex + idx, 1000);
                    log.debug("piece-handler: set piece {} priority {}", firstPieceIndex + idx, Priority.SEVEN);
                    return;
                }
            }

        } catch (Exception ex) {
            log.warn("exception on schedule priories", ex);
        } finally {
            // Runs on every exit, early returns and exceptions included, so each call books the
            // next poll 3000 ms later.
            scheduledFuture = executor.schedule(processNextPieces(), 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Frees disk by deleting piece files recorded in context, never one in fixedPreparePieces.
     * Without forceRecheck, only pieces more than 20 behind the current piece go; with current
     * piece 100, pieces up to 79 are deleted. With forceRecheck, it deletes every such file,
     * clears hasPieces, sets the priorities to IGNORE and calls forceRecheck. Exceptions are
     * logged, not thrown.
     */
    private void pieceHandler(boolean forceRecheck) {
        try {
            log.debug("piece-handler: forceRecheck {}", forceRecheck);
            List<PartFileStat> files = context.getFiles();
            // Sorted by piece index, so files are handled in ascending order.
            Collections.sort(files, new Comparator<PartFileStat>() {
                @Override
                public int compare(PartFileStat t1, PartFileStat t2) {
                    return t1.getPiece() - t2.getPiece();
                }
            });
            int currentPiece = context.getCurrentPiece();
            if (!forceRecheck) {
                for (int i = 0; i < files.size(); i++) {
                    PartFileStat fileStat = files.get(i);
                    if (!fixedPreparePieces.contains(fileStat.getPiece()) && fileStat.getPiece() < (currentPiece - 20)) {
                        log.debug("piece-handler: process file {}", fileStat.getPiece());
                        context.setClear(true);
                        // resetPieces runs for the piece even when the delete below fails.
                        resetPieces(fileStat.getPiece());

                        File f = new File(getTorrentHandle().savePath(), fileStat.getPiece() + ".gs");
                        // A failed delete of a file that no longer exists still counts as removed,
                        // so context forgets it; a file that remains stays recorded.
                        if (!f.delete()) {
                            if (f.exists()) {
                                log.info("piece-handler: can't delete piece {}", fileStat.getPiece());
                            } else {
                                context.removeFile(fileStat.getPiece());
                                log.info("piece-handler: deleted piece {}", fileStat.getPiece());
                            }
                        } else {
                            context.removeFile(fileStat.getPiece());
                            log.info("piece-handler: deleted piece {}", fileStat.getPiece());
                        }
                    }

                }
            } else {
                log.debug("piece-handler: remove future files...");
                for (int i = 0; i < files.size(); i++) {
                    PartFileStat fileStat = files.get(i);
                    if (fileStat == null) {
                        continue;
                    }
                    if (!fixedPreparePieces.contains(fileStat.getPiece())) {
                        log.debug("piece-handler: process file {}", fileStat.getPiece());
                        context.setClear(true);
                        File f = new File(getTorrentHandle().savePath(), fileStat.getPiece() + ".gs");
                        if (!f.delete()) {
                            if (f.exists()) {
                                log.info("piece-handler: future piece can't delete {}", fileStat.getPiece());
                            } else {
                                context.removeFile(fileStat.getPiece());
                                log.info("piece-handler: future piece deleted {}", fileStat.getPiece());
                            }
                        } else {
                            context.removeFile(fileStat.getPiece());
                            log.info("piece-handler: future piece deleted {}", fileStat.getPiece());
                        }
                    }
                }

                // Walks relative indices 0 to lastPieceIndex - firstPieceIndex - 1, so the file's
                // last piece keeps its entry and priority.
                for (int i = 0; i < (lastPieceIndex - firstPieceIndex); i++) {
                    if (!fixedPreparePieces.contains(firstPieceIndex + i)) {
                        hasPieces.put(i, null);
                        getTorrentHandle().piecePriority(firstPieceIndex + i, Priority.IGNORE);
                        log.debug("piece-handler: forceRecheck set piece {} to null and priority to {}",
                                (firstPieceIndex + i), Priority.IGNORE);
                    }
                }

                // Called after the files are deleted and the entries cleared, so the recheck runs
                // against the reduced set of files.
                getTorrentHandle().forceRecheck();
                log.debug("piece-handler: forceRecheck invoke");
            }
            log.debug("piece-handler: finished");
        } catch (Exception e) {
            log.warn("piece-handler: exception on remove piece file", e);
        }
    }
}
