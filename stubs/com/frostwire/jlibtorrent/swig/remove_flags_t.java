// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.swig;

public class remove_flags_t {
}
