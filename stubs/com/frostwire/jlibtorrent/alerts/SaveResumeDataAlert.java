// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.AddTorrentParams;
import com.frostwire.jlibtorrent.TorrentHandle;

public class SaveResumeDataAlert extends TorrentAlert<Object> {

	private final AddTorrentParams params;

	public SaveResumeDataAlert(TorrentHandle handle, AddTorrentParams params) {
		super(AlertType.SAVE_RESUME_DATA, handle, "resume data generated");
		this.params = params;
	}

	public AddTorrentParams params() {
		return params;
	}
}
