// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentCheckedAlert extends TorrentAlert<Object> {

	public TorrentCheckedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_CHECKED, handle, "checked");
	}
}
