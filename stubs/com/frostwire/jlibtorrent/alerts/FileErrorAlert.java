// Part of the jlibtorrent stand-in (see SessionManager): a save file could not be written.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class FileErrorAlert extends TorrentAlert<Object> {

	public FileErrorAlert(TorrentHandle handle, String error) {
		super(AlertType.FILE_ERROR, handle, "file error: " + error);
	}
}
