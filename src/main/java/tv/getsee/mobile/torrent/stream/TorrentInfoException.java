/*
 * Checked exception thrown when a handler has no torrent metadata to stream.
 */
package tv.getsee.mobile.torrent.stream;

public class TorrentInfoException extends Exception {

    public TorrentInfoException(Throwable throwable) {
        super("No torrent info could be found or read", throwable);
    }
}
