// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class AddTorrentAlert extends TorrentAlert<Object> {

	public AddTorrentAlert(TorrentHandle handle) {
		super(AlertType.ADD_TORRENT, handle, "added");
	}
}
