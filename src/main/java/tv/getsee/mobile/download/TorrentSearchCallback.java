/*
 * Receives the outcome of a torrent search, either the found file or the error.
 */
package tv.getsee.mobile.download;

import java.io.File;

public interface TorrentSearchCallback {
    void onSuccess(File result);

    void onError(Throwable e);
}
