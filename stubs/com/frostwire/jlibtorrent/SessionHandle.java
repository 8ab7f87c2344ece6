// Part of the jlibtorrent stand-in (see SessionManager): what a removal deletes.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.remove_flags_t;

public class SessionHandle {

	public static final class Options {
		public static final remove_flags_t DELETE_FILES = new remove_flags_t();
		public static final remove_flags_t DELETE_PARTFILE = new remove_flags_t();
	}
}
