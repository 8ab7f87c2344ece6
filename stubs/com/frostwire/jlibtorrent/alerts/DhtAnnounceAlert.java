// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Sha1Hash;

public class DhtAnnounceAlert extends Alert<Object> {

	private final Sha1Hash infoHash;
	private final String ip;
	private final int port;

	public DhtAnnounceAlert(Sha1Hash infoHash, String ip, int port) {
		super(AlertType.DHT_ANNOUNCE, ip + ":" + port);
		this.infoHash = infoHash;
		this.ip = ip;
		this.port = port;
	}

	public Sha1Hash infoHash() {
		return infoHash;
	}

	/**
	 * ip() gives a String here; the library's gives an Address.
	 */
	public String ip() {
		return ip;
	}

	public int port() {
		return port;
	}
}
