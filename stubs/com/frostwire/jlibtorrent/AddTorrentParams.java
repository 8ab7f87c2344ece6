// Part of the jlibtorrent stand-in (see SessionManager): a torrent's state as resume data holds it.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.swig.add_torrent_params;

public class AddTorrentParams {

	private final add_torrent_params params;

	AddTorrentParams(TorrentHandle th) {
		params = new add_torrent_params(th.resumeData());
	}

	public add_torrent_params swig() {
		return params;
	}
}
