// Part of the jlibtorrent stand-in (see SessionManager): a piece being downloaded.
package com.frostwire.jlibtorrent;

public class PartialPieceInfo {

	private final int pieceIndex;
	private final int blocks;

	PartialPieceInfo(int pieceIndex, int blocks) {
		this.pieceIndex = pieceIndex;
		this.blocks = blocks;
	}

	public int pieceIndex() {
		return pieceIndex;
	}

	public int blocksInPiece() {
		return blocks;
	}

	public int finished() {
		return 0;
	}
}
