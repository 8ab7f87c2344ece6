// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentPausedAlert extends TorrentAlert<Object> {

	public TorrentPausedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_PAUSED, handle, "paused");
	}
}
