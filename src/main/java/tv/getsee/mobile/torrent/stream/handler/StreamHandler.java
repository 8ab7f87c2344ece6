package tv.getsee.mobile.torrent.stream.handler;

import tv.getsee.mobile.torrent.stream.DirectoryModifyException;
import tv.getsee.mobile.torrent.stream.StreamType;
import tv.getsee.mobile.torrent.stream.TorrentInfoException;

/**
 * One stream of one torrent, keyed by info hash in StreamController. Each implementation in this
 * package ignores repeated startStream calls.
 */
public interface StreamHandler {

    /**
     * Starts the download and stream of a torrent file.
     */
    void startStream()
            throws DirectoryModifyException, TorrentInfoException;

    /**
     * Stops the running download and stream.
     */
    void stopStream();

    /**
     * Temporarily pause the session.
     */
    void pauseSession();

    /**
     * Resume download after a {@link #pauseSession()} call.
     */
    void resumeSession();

    /**
     * @return the StreamType of this handler
     */
    StreamType getType();

    /**
     * @return the info hash that is handled by this StreamHandler
     */
    String getInfohash();
}
