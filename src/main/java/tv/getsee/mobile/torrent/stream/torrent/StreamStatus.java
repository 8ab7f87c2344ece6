/*
 * Immutable snapshot of stream progress: all fields are public and final, and toString prints
 * them.
 */
package tv.getsee.mobile.torrent.stream.torrent;

/**
 * Progress of a stream: download progress, buffer progress in percent, seeds and speed.
 */
public class StreamStatus {

    public final float progress;
    /**
     * The constructor accepts any value; nothing here limits it to 0 to 100.
     */
    public final int bufferProgress;
    public final int seeds;
    public final int downloadSpeed;

    public StreamStatus(float progress, int bufferProgress, int seeds, int downloadSpeed) {
        this.progress = progress;
        this.bufferProgress = bufferProgress;
        this.seeds = seeds;
        this.downloadSpeed = downloadSpeed;
    }

    @Override
    public String toString() {
        return "StreamStatus{progress=" + progress + ", bufferProgress=" + bufferProgress
                + ", seeds=" + seeds + ", downloadSpeed=" + downloadSpeed + '}';
    }
}
