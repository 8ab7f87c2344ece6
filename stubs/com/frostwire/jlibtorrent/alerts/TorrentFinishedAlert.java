// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentFinishedAlert extends TorrentAlert<Object> {

	public TorrentFinishedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_FINISHED, handle, "finished");
	}
}
