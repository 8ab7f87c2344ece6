// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.swig;

public class byte_vector {

	private final byte[] bytes;

	public byte_vector(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] bytes() {
		return bytes;
	}
}
