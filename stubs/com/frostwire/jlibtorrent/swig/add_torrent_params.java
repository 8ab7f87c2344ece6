// Part of the jlibtorrent stand-in (see SessionManager): holds a torrent's bencoded resume data.
package com.frostwire.jlibtorrent.swig;

public class add_torrent_params {

	private final byte[] resumeData;

	public add_torrent_params(byte[] resumeData) {
		this.resumeData = resumeData;
	}

	public static entry write_resume_data(add_torrent_params params) {
		return new entry(params.resumeData);
	}
}
