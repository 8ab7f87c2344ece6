// Part of the jlibtorrent stand-in (see SessionManager): a peer's address.
package com.frostwire.jlibtorrent;

public class TcpEndpoint {

	private final String address;
	private final int port;

	public TcpEndpoint(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String address() {
		return address;
	}

	public int port() {
		return port;
	}
}
