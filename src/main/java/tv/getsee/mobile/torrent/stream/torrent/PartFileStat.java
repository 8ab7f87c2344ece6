/*
 * Value object for a saved piece file's path, piece number and last-read time in epoch
 * milliseconds. The time starts at construction and moves with setTime.
 */
package tv.getsee.mobile.torrent.stream.torrent;

/**
 * A saved piece file and when it was last read.
 */
public class PartFileStat {

    private final String path;
    private final int piece;
    /**
     * Volatile, so a time set on one thread is seen by the others.
     */
    private volatile long time;

    public PartFileStat(String path, int piece) {
        this.path = path;
        this.piece = piece;
        this.time = System.currentTimeMillis();
    }

    public int getPiece() {
        return piece;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "PartFileStat{" + path + ", piece=" + piece + ", time=" + time + '}';
    }
}
