/*
 * Base for anything with download progress: four shared atomic counters for bytes moved and
 * current speeds, plus a completion ratio computed against a size that subclasses provide.
 */
package tv.getsee.mobile.download.jlibtorrent;

import java.util.concurrent.atomic.AtomicLong;

public abstract class DownloadProgress {
    /**
     * Each counter is returned by reference, so writers and readers on different threads share the
     * same AtomicLong without locking.
     */
    private final AtomicLong totalDownloaded = new AtomicLong();
    private final AtomicLong totalUploaded = new AtomicLong();

    private final AtomicLong uploadSpeed = new AtomicLong();
    private final AtomicLong downloadSpeed = new AtomicLong();

    public AtomicLong getTotalDownloaded() {
        return totalDownloaded;
    }

    public AtomicLong getTotalUploaded() {
        return totalUploaded;
    }

    public AtomicLong getUploadSpeed() {
        return uploadSpeed;
    }

    public AtomicLong getDownloadSpeed() {
        return downloadSpeed;
    }

    protected abstract long getTotalSize();

    /**
     * Returns a fraction, not a percentage: 50 bytes of 200 gives 0.25; with size 0, double
     * division yields Infinity, or NaN when nothing is downloaded.
     */
    public double percent() {
        long totalSize = getTotalSize();
        AtomicLong totalDownloaded = getTotalDownloaded();
        return (double) totalDownloaded.get() / totalSize;
    }

    @Override
    public String toString() {
        return "DownloadProgress{" +
                "totalDownloaded=" + totalDownloaded +
                ", totalUploaded=" + totalUploaded +
                ", uploadSpeed=" + uploadSpeed +
                ", downloadSpeed=" + downloadSpeed +
                '}';
    }
}
