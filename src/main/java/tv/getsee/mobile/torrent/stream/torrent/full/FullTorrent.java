/*
 * Streams a torrent file by downloading every piece that is not ignored at normal priority, while
 * pushing the pieces nearest the reader to top priority. AbstractTorrent supplies the shared
 * state: hasPieces, which is indexed relative to firstPieceIndex, along with preparePieces, state
 * and context. During preparation, pieceFinished counts down preparePieces and switches to
 * streaming once they are all done. During streaming, it marks each finished piece and raises the
 * next missing one. setInterestedBytes lets the reader pull priority forward after a seek.
 */
package tv.getsee.mobile.torrent.stream.torrent.full;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;

import java.io.File;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.StreamListener;
import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.PartFileStat;

public class FullTorrent extends AbstractTorrent {
    private static final Logger log = LoggerFactory.getLogger(FullTorrent.class);

    public FullTorrent(TorrentHandle torrentHandle, StreamListener listener, Long prepareSize,
                       Integer fileIndex) {
        super(torrentHandle, listener, prepareSize, fileIndex);
        log.info("torrent-input-stream: create FullTorrent");
    }

    @Override
    public synchronized void setInterestedBytes(long interestedBytes) {
        // While hasPieces is null nothing can be prioritised, so a non-negative offset is dropped.
        if (hasPieces == null && interestedBytes >= 0) {
            return;
        }

        interestedPieceIndex = offsetToPiecesArrayIndex(interestedBytes);
        // Acts only when the target piece is missing and not already at SEVEN, so repeated reads
        // at one spot do not re-issue deadlines.
        if (hasPieces.get(interestedPieceIndex) == null && torrentHandle.piecePriority(firstPieceIndex + interestedPieceIndex) != Priority.SEVEN) {
            // Up to five missing pieces from the target onwards are raised, skipping held ones;
            // e.g. with 3 missing, 4 present and 5..8 missing, pieces 3, 5, 6, 7 and 8 get SEVEN
            // and a 1000 ms deadline.
            int pieces = 5;
            for (int idx = interestedPieceIndex; idx < hasPieces.size(); idx++) {
                if (hasPieces.get(idx) == null) {
                    torrentHandle.piecePriority(firstPieceIndex + idx, Priority.SEVEN);
                    torrentHandle.setPieceDeadline(firstPieceIndex + idx, 1000);

                    pieces--;
                    if (pieces == 0) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected synchronized void pieceFinished(final Integer pIndex) {
        File f = new File(getTorrentHandle().savePath(), pIndex + ".gs");
        // The first and last pieces of the file skip the SHA-1 check; any other piece whose file
        // hash differs from the torrent's is left unrecorded and uncounted.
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

        if (state == State.STREAMING && hasPieces != null) {
            int pieceIndex = pIndex - firstPieceIndex;
            hasPieces.put(pieceIndex, true);
            // Each finished piece raises only the first missing piece at or after the reader's
            // position, so the urgent set moves forward one piece at a time.
            for (int idx = interestedPieceIndex; idx < hasPieces.size(); idx++) {
                if (hasPieces.get(idx) == null) {
                    log.debug("torrent-part-input-stream: piece {} interestedPieceIndex {}",
                            firstPieceIndex + idx, interestedPieceIndex + firstPieceIndex);
                    torrentHandle.piecePriority(firstPieceIndex + idx, Priority.SEVEN);
                    torrentHandle.setPieceDeadline(firstPieceIndex + idx, 1000);
                    break;
                }
            }

        } else {
            Iterator<Integer> piecesIterator = preparePieces.iterator();
            while (piecesIterator.hasNext()) {
                int index = piecesIterator.next();
                if (index == pIndex) {
                    piecesIterator.remove();
                }
            }

            // Percentage of prepare pieces done; e.g. 10 with 7 left gives 30. Math.max keeps the
            // figure from going down.
            prepareProgress = Math.max(prepareProgress, (double) (preparePiecesCount - preparePieces.size()) / preparePiecesCount * 100);

            if (hasPieces != null) {
                hasPieces.put(pIndex - firstPieceIndex, true);
                log.info("hasPieces 2 set true for {}", pIndex);
            }

            // State becomes STREAMING before the listener is called, so onStreamReady sees a
            // streaming torrent and later finishes take the first branch.
            if (preparePieces.isEmpty()) {
                startSequentialMode();
                state = State.STREAMING;
                if (listener != null) {
                    log.info("torrent-stream: after prepare {}", getVideoFile());
                    listener.onStreamReady(this);
                }
            }
        }

        sendStreamProgress();
    }

    @Override
    protected void setSelectedFilePriority(Priority[] priorities, int filesIndex) {
        priorities[filesIndex] = Priority.NORMAL;
    }

    @Override
    protected void setStartDownloadFilePriority() {
        // These are per-piece priorities; each piece not set to IGNORE is put to NORMAL.
        Priority[] filePriorities = torrentHandle.getPiecePriorities();
        for (int i = 0; i < filePriorities.length; i++) {
            if (filePriorities[i] != Priority.IGNORE) {
                torrentHandle.piecePriority(i, Priority.NORMAL);
            }
        }
    }

}
