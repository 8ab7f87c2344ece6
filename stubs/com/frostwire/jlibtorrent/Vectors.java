// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.byte_vector;

public final class Vectors {

	public static byte[] byte_vector2bytes(byte_vector v) {
		return v.bytes();
	}
}
