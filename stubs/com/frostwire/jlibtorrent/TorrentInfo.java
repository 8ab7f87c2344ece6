// Part of the jlibtorrent stand-in (see SessionManager): a parsed .torrent file.
package com.frostwire.jlibtorrent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Only the name, piece length, pieces, length and files keys of the info dictionary are read here,
 * and any other key, such as the tracker list, is dropped; jlibtorrent parses the whole torrent
 * through libtorrent and keeps them.
 */
public final class TorrentInfo {

	private final Sha1Hash infoHash;
	private final FileStorage files;
	private final byte[] pieceHashes;

	/** @throws IllegalArgumentException when the file is not a readable .torrent */
	public TorrentInfo(File file) {
		this(read(file));
	}

	@SuppressWarnings("unchecked")
	public TorrentInfo(byte[] data) {
		try {
			Bencode parser = Bencode.parser(data);
			Map<String, Object> top = (Map<String, Object>) parser.top();
			Map<String, Object> info = (Map<String, Object>) top.get("info");
			infoHash = Sha1Hash.of(data, parser.infoStart, parser.infoEnd - parser.infoStart);
			String name = text(info.get("name"));
			int pieceLength = ((Long) info.get("piece length")).intValue();
			pieceHashes = (byte[]) info.get("pieces");
			String[] paths;
			long[] sizes;
			List<Object> list = (List<Object>) info.get("files");
			if (list == null) {
				paths = new String[] {name};
				sizes = new long[] {(Long) info.get("length")};
			} else {
				paths = new String[list.size()];
				sizes = new long[list.size()];
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> f = (Map<String, Object>) list.get(i);
					StringBuilder path = new StringBuilder(name);
					for (Object part : (List<Object>) f.get("path")) {
						path.append('/').append(text(part));
					}
					paths[i] = path.toString();
					sizes[i] = (Long) f.get("length");
				}
			}
			files = new FileStorage(name, paths, sizes, pieceLength, pieceHashes.length / 20);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Can't decode data: " + e, e);
		}
	}

	private static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new IllegalArgumentException("Can't read " + file, e);
		}
	}

	private static String text(Object o) {
		return new String((byte[]) o, StandardCharsets.UTF_8);
	}

	public Sha1Hash infoHash() {
		return infoHash;
	}

	public FileStorage files() {
		return files;
	}

	public int numFiles() {
		return files.numFiles();
	}

	public int numPieces() {
		return files.numPieces();
	}

	public int pieceLength() {
		return files.pieceLength();
	}

	public long totalSize() {
		return files.totalSize();
	}

	public int pieceSize(int index) {
		return (int) Math.min(pieceLength(), totalSize() - (long) index * pieceLength());
	}

	public Sha1Hash hashForPiece(int index) {
		byte[] h = new byte[20];
		System.arraycopy(pieceHashes, index * 20, h, 0, 20);
		return new Sha1Hash(h);
	}

	public String name() {
		return files.name();
	}
}
