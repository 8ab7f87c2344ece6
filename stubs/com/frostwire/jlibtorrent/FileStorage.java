// Part of the jlibtorrent stand-in (see SessionManager): the files of a torrent and where they lie.
package com.frostwire.jlibtorrent;

public final class FileStorage {

	private final String name;
	private final String[] paths;
	private final long[] sizes;
	private final long[] offsets;
	private final int pieceLength;
	private final int numPieces;

	FileStorage(String name, String[] paths, long[] sizes, int pieceLength, int numPieces) {
		this.name = name;
		this.paths = paths;
		this.sizes = sizes;
		this.pieceLength = pieceLength;
		this.numPieces = numPieces;
		offsets = new long[sizes.length];
		for (int i = 1; i < sizes.length; i++) {
			offsets[i] = offsets[i - 1] + sizes[i - 1];
		}
	}

	public String name() {
		return name;
	}

	public int numFiles() {
		return paths.length;
	}

	public int numPieces() {
		return numPieces;
	}

	public int pieceLength() {
		return pieceLength;
	}

	/** The path inside the torrent: the torrent's name first for a torrent of several files. */
	public String filePath(int index) {
		return paths[index];
	}

	public String fileName(int index) {
		return paths[index].substring(paths[index].lastIndexOf('/') + 1);
	}

	public long fileSize(int index) {
		return sizes[index];
	}

	public long fileOffset(int index) {
		return offsets[index];
	}

	public long totalSize() {
		return numFiles() == 0 ? 0 : offsets[numFiles() - 1] + sizes[numFiles() - 1];
	}
}
