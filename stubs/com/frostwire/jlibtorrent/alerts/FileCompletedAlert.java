// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class FileCompletedAlert extends TorrentAlert<Object> {

	private final int index;

	public FileCompletedAlert(TorrentHandle handle, int index) {
		super(AlertType.FILE_COMPLETED, handle, "file " + index + " finished");
		this.index = index;
	}

	public int index() {
		return index;
	}
}
