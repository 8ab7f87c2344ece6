// Part of the jlibtorrent stand-in (see SessionManager).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;

/**
 * Keeps only a piece index; jlibtorrent also gives the block index.
 */
public class BlockFinishedAlert extends TorrentAlert<Object> {

	private final int index;

	public BlockFinishedAlert(TorrentHandle handle, int index) {
		super(AlertType.BLOCK_FINISHED, handle, "block " + index + " finished");
		this.index = index;
	}

	public int pieceIndex() {
		return index;
	}
}
