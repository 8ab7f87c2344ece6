// Part of the jlibtorrent stand-in (see SessionManager). Trackers and the DHT are not rebuilt, so the
// tracker and DHT alerts are never raised; they hold only what the app reads of them.
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class TrackerAlert<T> extends TorrentAlert<T> {

	private final String trackerUrl;
	private final int numPeers;

	public TrackerAlert(AlertType type, TorrentHandle handle, String trackerUrl, int numPeers) {
		super(type, handle, trackerUrl);
		this.trackerUrl = trackerUrl;
		this.numPeers = numPeers;
	}

	public String trackerUrl() {
		return trackerUrl;
	}

	public int numPeers() {
		return numPeers;
	}
}
