// Part of the jlibtorrent stand-in (see SessionManager): download priority of a file or piece.
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public enum Priority {
	IGNORE(0), NORMAL(4), SEVEN(7);

	private final int value;

	Priority(int value) {
		this.value = value;
	}

	public int swig() {
		return value;
	}

	public static Priority[] array(Priority value, int size) {
		Priority[] arr = new Priority[size];
		Arrays.fill(arr, value);
		return arr;
	}
}
