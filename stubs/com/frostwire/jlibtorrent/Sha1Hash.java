// Part of the jlibtorrent stand-in (see SessionManager): a 20-byte SHA-1 value.
package com.frostwire.jlibtorrent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Sha1Hash {

	private final byte[] bytes;

	/**
	 * Takes hex of any length here, one byte per two digits; the library's SHA-1 hashes always
	 * hold 20 bytes.
	 */
	public Sha1Hash(String hex) {
		bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
	}

	Sha1Hash(byte[] bytes) {
		this.bytes = bytes;
	}

	static Sha1Hash of(byte[] data, int offset, int length) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data, offset, length);
			return new Sha1Hash(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	byte[] bytes() {
		return bytes;
	}

	public String toHex() {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toHex();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
