// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class DhtReplyAlert extends TrackerAlert<Object> {

	public DhtReplyAlert(TorrentHandle handle, String trackerUrl, int numPeers) {
		super(AlertType.DHT_REPLY, handle, trackerUrl, numPeers);
	}
}
