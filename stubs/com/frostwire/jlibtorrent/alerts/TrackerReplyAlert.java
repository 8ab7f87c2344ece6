// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TrackerReplyAlert extends TrackerAlert<Object> {

	public TrackerReplyAlert(TorrentHandle handle, String trackerUrl, int numPeers) {
		super(AlertType.TRACKER_REPLY, handle, trackerUrl, numPeers);
	}
}
