// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentRemovedAlert extends TorrentAlert<Object> {

	public TorrentRemovedAlert(TorrentHandle handle) {
		super(AlertType.TORRENT_REMOVED, handle, "removed");
	}

	public Sha1Hash infoHash() {
		return handle().infoHash();
	}
}
