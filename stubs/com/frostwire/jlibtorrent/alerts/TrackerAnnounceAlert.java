// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TrackerAnnounceAlert extends TrackerAlert<Object> {

	public enum TrackerAnnounceEvent { NONE, COMPLETED, STARTED, STOPPED }

	private final TrackerAnnounceEvent event;

	public TrackerAnnounceAlert(TorrentHandle handle, String trackerUrl, TrackerAnnounceEvent event) {
		super(AlertType.TRACKER_ANNOUNCE, handle, trackerUrl, 0);
		this.event = event;
	}

	public TrackerAnnounceEvent getEvent() {
		return event;
	}
}
