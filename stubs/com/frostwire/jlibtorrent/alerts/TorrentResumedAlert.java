// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentResumedAlert extends TorrentAlert<Object> {

	public TorrentResumedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_RESUMED, handle, "resumed");
	}
}
