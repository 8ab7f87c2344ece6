/*
 * Narrows the inherited stream callbacks to torrents: the started, error, ready and progress
 * events each receive the AbstractTorrent involved.
 */
package tv.getsee.mobile.torrent.stream.torrent;

import tv.getsee.mobile.torrent.stream.StreamListener;

public interface TorrentListener extends StreamListener {
    @Override
    void onStreamStarted(AbstractTorrent torrent);
    @Override
    void onStreamError(AbstractTorrent torrent, Exception ex);
    @Override
    void onStreamReady(AbstractTorrent torrent);
    @Override
    void onStreamProgress(AbstractTorrent torrent, StreamStatus status);

}
