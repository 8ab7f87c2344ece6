// Part of the jlibtorrent stand-in (see SessionManager): bencoded data.
package com.frostwire.jlibtorrent.swig;

public class entry {

	private final byte[] bencoded;

	entry(byte[] bencoded) {
		this.bencoded = bencoded;
	}

	public byte_vector bencode() {
		return new byte_vector(bencoded);
	}
}
