/*
 * Serves the bytes of one file inside a torrent by reading per-piece files named "<piece>.gs" in
 * the torrent's save path, blocking until the needed data has downloaded. The stream-local
 * position in location is mapped by toRequestedPieces to a piece index and a byte range inside
 * that piece's file. Readers wait on this object's monitor in one-second rounds and are woken
 * early by PIECE_FINISHED alerts through alert and pieceFinished, or by close and finalize, which
 * set stopped. The bulk read holds the part context's write lock while it waits and reads, records
 * the piece it is on, and stamps that piece's file stat with the current time. close sets stopped,
 * then takes the same lock to close any piece files still open.
 */
package tv.getsee.mobile.torrent.stream.torrent;

import android.support.annotation.NonNull;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.PartialPieceInfo;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.torrent.partition.PartFileReadStatistics;
import tv.getsee.mobile.utils.GetSeeUtils;

public class PartTorrentInputStream extends InputStream implements AlertListener {
    private static final Logger log = LoggerFactory.getLogger(PartTorrentInputStream.class);
    private static final AtomicLong HASH = new AtomicLong();
    /**
     * Distinct per instance, taken from the shared static counter; it tags log lines and is
     * returned by getId.
     */
    private final long streamId = HASH.incrementAndGet();
    /**
     * Open piece files keyed by piece index; each read opens the piece it needs and closes it
     * again before returning.
     */
    private final Map<Integer, RandomAccessFile> fileInputStreams = new HashMap<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final PartContext partContext;
    /**
     * Byte position relative to the start of this torrent file, not the whole torrent; it is
     * advanced by read and skip.
     */
    private long location;
    private AbstractTorrent torrent;
    /**
     * Guarded by this object's monitor; once true, every waitForPiece loop exits and returns
     * false.
     */
    private boolean stopped;

    private final List<PartFileReadStatistics> statistics = new LinkedList<>();

    public PartTorrentInputStream(AbstractTorrent torrent, PartContext partContext) {
        super();

        this.torrent = torrent;
        this.partContext = partContext;

        log.debug("torrent-part-input-stream: create {}", streamId);
        log.debug("piece-handler: create stream {}", streamId);
    }

    /**
     * If the stream is collected without being closed, this still ends any wait, because the wait
     * loops check stopped.
     */
    @Override
    protected void finalize() throws Throwable {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        super.finalize();
    }

    // Blocks until the byte at the given offset is downloaded, or the stream is stopped/interrupted.
    private synchronized boolean waitForPiece(long offset) {
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                if (this.torrent.hasBytes(offset)) {
                    return true;
                }
                this.wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Same loop as the byte-offset version, but it checks the whole piece with hasPieces and logs
     * disk space, download rate, progress, peer count and state on every unsatisfied round.
     */
    private synchronized boolean waitForPiece(int piece) {
        while (!Thread.currentThread().isInterrupted() && !stopped) {
            try {
                if (this.torrent.hasPieces(piece)) {
                    return true;
                }

                StringBuilder builder = new StringBuilder();
                builder.append("freeSpace: ").append(GetSeeUtils.diskSpaceAvailable(this.torrent.getTorrentHandle().savePath())).append(" | ");
                builder.append("speed: ").append(this.torrent.getTorrentHandle().status().downloadRate()).append(" | ");
                builder.append("progress: ").append(this.torrent.getTorrentHandle().status().progress()).append(" | ");
                builder.append("peers: ").append(this.torrent.getTorrentHandle().status().numPeers()).append(" | ");
                builder.append("state: ").append(this.torrent.getTorrentHandle().status().state());

                log.debug("piece-handler:  stream {} waitForPiece {}, stats: {}", getId(), piece, builder.toString());
                this.wait(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private static byte xorChecksum(byte[] bytes, int start, int end) {
        byte sum = 0;
        for (int i = start; i < end; i++) {
            sum = (byte) ((bytes[i] ^ sum));
        }
        return sum;
    }

    /**
     * Waits for the single byte at location, reads it from its piece file at the mapped offset,
     * and closes that file. It returns -1 when the wait ends without the data.
     */
    @Override
    public synchronized int read() throws IOException {
        if (!waitForPiece(location)) {
            return -1;
        }

        RandomAccessFile inputStream;
        int value;

        PieceData pieceData = toRequestedPieces(this.location, 1);

        try {
            inputStream =  getFileInputStream(pieceData.getPiece());
            inputStream.seek(pieceData.getStart());
            value = inputStream.read();
        } finally {
            closeFileInputStream(pieceData.getPiece());
        }

        ++(location);

        return value;
    }

    /**
     * Returns the cached handle for the piece or opens its file read-only; a piece file that does
     * not exist yet raises FileNotFoundException.
     */
    @NonNull
    private synchronized RandomAccessFile getFileInputStream(Integer piece) throws FileNotFoundException {
        RandomAccessFile inputStream = this.fileInputStreams.get(piece);

        if (inputStream == null) {
            File file = new File(this.torrent.getTorrentHandle().savePath(), piece + ".gs");
            inputStream = new RandomAccessFile(file, "r");

            this.fileInputStreams.put(piece, inputStream);
        }
        return inputStream;
    }

    /**
     * Removes the piece from the cache before closing it, so a later read reopens the file; a
     * piece that is not open is ignored.
     */
    @NonNull
    private synchronized void closeFileInputStream(Integer piece) throws IOException {
        RandomAccessFile inputStream = this.fileInputStreams.remove(piece);
        if (inputStream != null) {
            inputStream.close();
        }
    }

    /**
     * A single call never crosses a piece boundary, so it may return fewer than maxLength bytes
     * even mid-stream; callers must loop. It returns -1 when the stream stops, the thread is
     * interrupted or a file error occurs.
     */
    @Override
    public int read(byte[] buffer, int dataOffset, int maxLength) {

        log.debug("piece-handler: read stream {}", streamId);

        int read = 0;
        // The piece is computed from location before the lock is taken, and that same piece is the
        // one waited for and read.
        int piece = this.torrent.offsetLocalToIndex(this.location);

        Lock lock = this.partContext.getLock().writeLock();
        try {
            lock.lock();

            // Publishes the piece this stream is reading into the shared context while the write
            // lock is held.
            this.partContext.setCurrentPiece(piece);

            // If the wait ends without the piece (the stream stopped or the thread was
            // interrupted), the read ends the stream, as read() does.
            if (!waitForPiece(piece)) {
                log.debug("torrent-part-input-stream: read timeout for piece {} streamId {}", piece, streamId);
                return -1;
            }

            // maxLength is clamped to the end of the current piece here, which is what keeps the
            // read inside one file.
            PieceData pieceData = toRequestedPieces(location, maxLength);

            final long end = pieceData.getEnd();
            final long start = pieceData.getStart();
            final long dataSize = end - start;

            try {
                RandomAccessFile fileInputStream;
                try {
                    fileInputStream = getFileInputStream(piece);
                    fileInputStream.seek(pieceData.getStart());

                    // dataSize fits in an int because it is at most one piece length.
                    read = fileInputStream.read(buffer, dataOffset, (int) dataSize);
                    if (read != dataSize) {
                        log.debug("torrent-part-input-stream: not full read for piece {} streamId {} read {}", piece, streamId, read);
                    }

                    if (read > 0) {
                        // Only bytes actually read move the position, so a short read resumes from
                        // the right place next time.
                        this.location += read;
                    }

                } catch (Throwable e) {
                    // A piece file that can't be read ends the stream.
                    log.error("exception on read piece file", e);
                    read = -1;
                }
            } finally {
                closeFileInputStream(piece);
            }

            // Runs only when the read did not throw; the piece's file stat, if the context has
            // one, gets the current time.
            updateContext(piece);

        } catch (Throwable th) {
            log.error("exception on read file", th);
            read = -1;
        } finally {
            lock.unlock();
        }
        return read;
    }

    private void updateContext(int piece) {
        PartFileStat fileStat = this.partContext.getFile(piece);

        if (fileStat != null) {
            fileStat.setTime(System.currentTimeMillis());
        }
    }

    // Maps a stream-local position to its piece and the byte range within that piece file.
    private PieceData toRequestedPieces(long location, long maxLength) {
        int startPiece = this.torrent.offsetLocalToIndex(location);
        int pieceLength = this.torrent.getTorrentHandle().torrentFile().pieceLength();

        long position = this.torrent.getFileOffset() + location;

        long currentPieceStartOffset = (long)startPiece * pieceLength;

        long maxPieceLength = pieceLength;

        // A negative delta means the torrent file ends inside this piece. For piece 3 in the
        // example above, delta is 50000-49152-16384=-15536, so the cap shrinks to 848 bytes.
        long delta = (this.torrent.getFileOffset() + this.torrent.getFileSize()) - currentPieceStartOffset - pieceLength;

        if (delta < 0) {
            maxPieceLength += delta;
        }

        // start and end are offsets within the piece file, which the reads use directly with seek.
        long start = (position - currentPieceStartOffset);
        long end = Math.min(start + maxLength, maxPieceLength);

        return new PieceData(startPiece, start, end);
    }

    @Override
    public void close() throws IOException {
        log.debug("piece-handler: close {}", streamId);

        synchronized (this) {
            // Stops and wakes waiters. The lock is taken after the monitor is left, since a
            // reader waiting for a piece holds the lock and needs the monitor to wake.
            stopped = true;
            notifyAll();
        }

        Lock lock = this.partContext.getLock().writeLock();
        try {
            lock.lock();
            for (Integer key : this.fileInputStreams.keySet()) {
                log.debug("torrent-part-cache: close file {}", key);

                RandomAccessFile accessFile = this.fileInputStreams.remove(key);
                accessFile.close();
            }

            if (!this.statistics.isEmpty()) {

                int count = 0;
                StringBuilder buf = new StringBuilder();
                buf.append("\r\n");
                for (PartFileReadStatistics statistic : this.statistics) {
                    buf.append(statistic.getDate()).append(";\t");
                    buf.append(statistic.getLocation()).append(";\t");
                    buf.append(statistic.getOffset()).append(";\t");
                    buf.append(statistic.getLength()).append(";\t");
                    buf.append(statistic.getRead()).append(";\t");
                    buf.append(statistic.getStartPiece()).append(";\t");
                    buf.append(statistic.getEndPiece()).append(";\t");
                    buf.append(statistic.getChecksum()).append("\r\n");

                    ++count;

                    if (count % 1000 == 0) {
                        log.info("stream-statistics: id {} statistics {}", getId(), buf.toString());

                        buf = new StringBuilder();
                        buf.append("\r\n");
                    }
                }

                this.statistics.clear();

                log.info("stream-statistics: id {} statistics {}", getId(), buf.toString());
            }

        } catch (Exception e) {
            log.warn("torrent-part-cache: exception on close stream", e);
        } finally {
            lock.unlock();
        }

        // Set even when closing the files threw, because that exception is caught and only logged.
        this.closed.set(true);

        super.close();
    }

    @Override
    public synchronized long skip(long skipped) {
        this.location += skipped;
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    private synchronized void pieceFinished() {
        notifyAll();
    }

    @Override
    public int[] types() {
        return new int[]{AlertType.PIECE_FINISHED.swig()};
    }

    @Override
    public void alert(Alert<?> alert) {
        AlertType type = alert.type();

        switch (type)  {
            case PIECE_FINISHED:
                pieceFinished();
                break;
            default:
                break;
        }
    }

    @Override
    public int available() throws IOException {
        return super.available();
    }

    @Override
    public int read(@NonNull byte[] buffer) throws IOException {
        return super.read(buffer);
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
    }

    public Long getId() {
        return streamId;
    }

    public boolean isClosed() {
        // True only once close has run to its end.
        return this.closed.get();
    }

    private void logTimeout() {

        StringBuilder builder = new StringBuilder();
        builder.append("currentPiece: ").append(this.partContext.getCurrentPiece()).append(" | ");
        builder.append("freeSpace: ").append(GetSeeUtils.diskSpaceAvailable(this.torrent.getTorrentHandle().savePath())).append(" | ");

        Map<Integer, Float> piecesProgress = new HashMap<>();
        ArrayList<PartialPieceInfo> downloadQueue = this.torrent.getTorrentHandle().getDownloadQueue();
        for (PartialPieceInfo pieceInfo : downloadQueue) {
            piecesProgress.put(pieceInfo.pieceIndex(), (float)pieceInfo.finished()/(float)pieceInfo.blocksInPiece());
        }
        builder.append("piecesProgress: ").append(piecesProgress).append(" | ");

        Priority[] priorities = this.torrent.getTorrentHandle().getPiecePriorities();
        Map<Integer, Integer> piecesPriorities = new HashMap<>();
        for (int k = 0; k < priorities.length; k++) {
            piecesPriorities.put(k, priorities[k].swig());
        }
        builder.append("priorities: ").append(piecesPriorities).append(" | ");

        builder.append("peers: ").append(this.torrent.getTorrentHandle().status().numPeers()).append(" | ");
        builder.append("state: ").append(this.torrent.getTorrentHandle().status().state());


        log.debug("torrent-part-input-stream:  timeout stream {} stats: {}", getId(), builder.toString());
    }
}
