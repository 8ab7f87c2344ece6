package tv.getsee.mobile.torrent.stream;

import tv.getsee.mobile.torrent.stream.torrent.AbstractTorrent;
import tv.getsee.mobile.torrent.stream.torrent.StreamStatus;

/**
 * Callbacks for the lifecycle of one stream. StreamController starts the download on
 * onStreamPrepared and publishes the server URL on onStreamReady.
 */
public interface StreamListener {

    /**
     * The torrent download and streaming has started.
     */
    void onStreamStarted(AbstractTorrent torrent);

    /**
     * An error occurred.
     */
    void onStreamError(AbstractTorrent torrent, Exception e);

    /**
     * Called when a torrent is added. Torrent not yet available
     */
    void onStreamPrepared(AbstractTorrent torrent);

    /**
     * Invoked when torrent download is ready to play.
     *
     * @param torrent
     */
    void onStreamReady(AbstractTorrent torrent);

    /**
     * Invoked when torrent downloaded data
     */
    void onStreamProgress(AbstractTorrent torrent, StreamStatus status);

    /**
     * Invoked when torrent download is stopped
     */
    void onStreamStopped();
}
