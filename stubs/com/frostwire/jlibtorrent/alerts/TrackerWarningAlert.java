// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TrackerWarningAlert extends TrackerAlert<Object> {

	private final String warning;

	public TrackerWarningAlert(TorrentHandle handle, String trackerUrl, String warning) {
		super(AlertType.TRACKER_WARNING, handle, trackerUrl, 0);
		this.warning = warning;
	}

	public String warningMessage() {
		return warning;
	}
}
