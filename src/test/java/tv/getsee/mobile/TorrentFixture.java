/*
 * Builds a multi-file torrent from seeded random bytes and writes each file under swarm/<name>/.
 * It hashes the concatenated data into SHA-1 piece hashes and bencodes the info dictionary. The
 * info hash is the SHA-1 of those bytes in upper-case hex. The .torrent, holding only that info
 * dictionary, goes to mirror/<name>.torrent, and content reads a file back from the swarm for
 * comparison.
 */
package tv.getsee.mobile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

/**
 * Content of random bytes in a swarm folder, its .torrent in a mirror folder, and the info hash.
 */
public class TorrentFixture {

	public final File swarm;
	public final File mirror;
	public final String name;
	public final String[] files;
	public final String infohash;

	/** sizes: one file per size, under a folder named name. */
	public TorrentFixture(File root, String name, int pieceLength, int... sizes) throws Exception {
		this.swarm = new File(root, "swarm");
		this.mirror = new File(root, "mirror");
		this.name = name;
		mirror.mkdirs();
		files = new String[sizes.length];
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		StringBuilder list = new StringBuilder("l");
		// Seeding with the name's hashCode gives the same bytes for the same name on every run.
		Random random = new Random(name.hashCode());
		for (int i = 0; i < sizes.length; i++) {
			files[i] = "ep" + (i + 1) + ".mp4";
			byte[] content = new byte[sizes[i]];
			random.nextBytes(content);
			File file = new File(swarm, name + "/" + files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), content);
			all.write(content);
			// For example, size 50000 and ep1.mp4 give d6:lengthi50000e4:pathl7:ep1.mp4ee.
			list.append("d6:lengthi").append(sizes[i]).append("e4:pathl").append(text(files[i])).append("ee");
		}
		byte[] data = all.toByteArray();
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		// Pieces span file borders because data is the concatenation, and the last piece is
		// shorter. 140,000 bytes at 16,384 give 9 hashes, the last over 8,928 bytes.
		for (int at = 0; at < data.length; at += pieceLength) {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data, at, Math.min(pieceLength, data.length - at));
			pieces.write(sha1.digest());
		}
		ByteArrayOutputStream info = new ByteArrayOutputStream();
		// The keys are written in sorted order, as bencoding requires: files, name, piece length,
		// pieces. The pieces string's length is its byte count, 20 per hash.
		info.write(("d5:files" + list + "e4:name" + text(name) + "12:piece lengthi" + pieceLength + "e6:pieces"
				+ pieces.size() + ":").getBytes(StandardCharsets.UTF_8));
		info.write(pieces.toByteArray());
		info.write('e');
		StringBuilder hex = new StringBuilder();
		// The hash covers exactly the info bytes copied into the .torrent below. Any difference
		// between them would change the info hash a client computes.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(info.toByteArray())) {
			hex.append(String.format("%02X", b));
		}
		infohash = hex.toString();
		ByteArrayOutputStream torrent = new ByteArrayOutputStream();
		torrent.write("d4:info".getBytes(StandardCharsets.UTF_8));
		torrent.write(info.toByteArray());
		torrent.write('e');
		Files.write(new File(mirror, name + ".torrent").toPath(), torrent.toByteArray());
	}

	private static String text(String s) {
		// Bencoded strings are prefixed by their UTF-8 byte length, not their char count; for
		// example, Film101 becomes 7:Film101.
		return s.getBytes(StandardCharsets.UTF_8).length + ":" + s;
	}

	public byte[] content(int file) throws Exception {
		// file is a 0-based index into files, so 1 reads ep2.mp4.
		return Files.readAllBytes(new File(swarm, name + "/" + files[file]).toPath());
	}
}
