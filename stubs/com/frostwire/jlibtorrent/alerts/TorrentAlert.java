// Part of the jlibtorrent stand-in (see SessionManager): an alert about one torrent.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TorrentAlert<T> extends Alert<T> {

	private final TorrentHandle handle;

	public TorrentAlert(AlertType type, TorrentHandle handle, String message) {
		super(type, handle.torrentFile().name() + " " + message);
		this.handle = handle;
	}

	public TorrentHandle handle() {
		return handle;
	}

	public String torrentName() {
		return handle.torrentFile().name();
	}
}
