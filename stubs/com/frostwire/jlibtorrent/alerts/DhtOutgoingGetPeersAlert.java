// Part of the jlibtorrent stand-in (see TrackerAlert).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TcpEndpoint;

public class DhtOutgoingGetPeersAlert extends Alert<Object> {

	private final Sha1Hash infoHash;
	private final TcpEndpoint endpoint;

	public DhtOutgoingGetPeersAlert(Sha1Hash infoHash, TcpEndpoint endpoint) {
		super(AlertType.DHT_OUTGOING_GET_PEERS, endpoint.address());
		this.infoHash = infoHash;
		this.endpoint = endpoint;
	}

	public Sha1Hash infoHash() {
		return infoHash;
	}

	/**
	 * Holds a TcpEndpoint here; the library's alert gives a UdpEndpoint.
	 */
	public TcpEndpoint endpoint() {
		return endpoint;
	}
}
