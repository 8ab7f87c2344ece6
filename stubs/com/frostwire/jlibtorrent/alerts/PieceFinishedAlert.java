// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

public class PieceFinishedAlert extends TorrentAlert<Object> {

	private final int index;

	public PieceFinishedAlert(TorrentHandle handle, int index) {
		super(AlertType.PIECE_FINISHED, handle, "piece " + index + " finished");
		this.index = index;
	}

	public int pieceIndex() {
		return index;
	}
}
