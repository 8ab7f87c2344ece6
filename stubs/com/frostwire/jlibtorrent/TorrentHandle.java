// Part of the jlibtorrent stand-in (see SessionManager): one torrent of a session and its pieces.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.BlockFinishedAlert;
import com.frostwire.jlibtorrent.alerts.FileCompletedAlert;
import com.frostwire.jlibtorrent.alerts.FileErrorAlert;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.SaveResumeDataAlert;
import com.frostwire.jlibtorrent.alerts.TorrentCheckedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentPausedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentResumedAlert;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class TorrentHandle {

	private final SessionManager session;
	private final TorrentInfo ti;
	private final FileStorage fs;
	private final File saveDir;
	private final boolean pieceFiles;
	private final Priority[] filePriorities;
	private final Priority[] piecePriorities;
	private final boolean[] have;
	private final long[] deadlines;
	private boolean paused;
	private boolean valid = true;
	private boolean finishedSent;
	private boolean seeded;
	private int rate;

	TorrentHandle(SessionManager session, TorrentInfo ti, File saveDir, Priority[] priorities, boolean pieceFiles) {
		this.session = session;
		this.ti = ti;
		this.fs = ti.files();
		this.saveDir = saveDir;
		this.pieceFiles = pieceFiles;
		filePriorities = priorities != null ? priorities.clone() : Priority.array(Priority.NORMAL, ti.numFiles());
		piecePriorities = new Priority[ti.numPieces()];
		have = new boolean[ti.numPieces()];
		deadlines = new long[ti.numPieces()];
		Arrays.fill(deadlines, Long.MAX_VALUE);
		for (int f = 0; f < fs.numFiles(); f++) {
			filePriority(f);
		}
	}

	/** Sets the pieces of file f to the highest priority among the files they hold. */
	private void filePriority(int f) {
		for (int p = firstPiece(f); p <= lastPiece(f); p++) {
			Priority best = Priority.IGNORE;
			for (int g = 0; g < fs.numFiles(); g++) {
				if (overlap(p, g) > 0 && filePriorities[g].swig() > best.swig()) {
					best = filePriorities[g];
				}
			}
			piecePriorities[p] = best;
		}
	}

	private int firstPiece(int f) {
		return (int) (fs.fileOffset(f) / ti.pieceLength());
	}

	private int lastPiece(int f) {
		long end = fs.fileOffset(f) + Math.max(fs.fileSize(f), 1) - 1;
		return (int) Math.min(end / ti.pieceLength(), ti.numPieces() - 1);
	}

	/** Bytes of file f inside piece p. */
	private long overlap(int p, int f) {
		long start = (long) p * ti.pieceLength();
		long end = start + ti.pieceSize(p);
		return Math.max(0, Math.min(end, fs.fileOffset(f) + fs.fileSize(f)) - Math.max(start, fs.fileOffset(f)));
	}

	/** Reads piece p from the files under root (the swarm, or the save folder); null if any part is missing. */
	private byte[] readFiles(File root, int p) {
		byte[] buf = new byte[ti.pieceSize(p)];
		long start = (long) p * ti.pieceLength();
		for (int f = 0; f < fs.numFiles(); f++) {
			long len = overlap(p, f);
			if (len > 0) {
				long from = Math.max(start, fs.fileOffset(f));
				try (RandomAccessFile raf = new RandomAccessFile(new File(root, fs.filePath(f)), "r")) {
					raf.seek(from - fs.fileOffset(f));
					raf.readFully(buf, (int) (from - start), (int) len);
				} catch (IOException e) {
					return null;
				}
			}
		}
		return buf;
	}

	private boolean valid(byte[] data, int p) {
		return data != null && data.length == ti.pieceSize(p)
				&& Sha1Hash.of(data, 0, data.length).equals(ti.hashForPiece(p));
	}

	private void write(int p, byte[] data) throws IOException {
		long start = (long) p * ti.pieceLength();
		if (pieceFiles) {
			saveDir.mkdirs();
			try (RandomAccessFile raf = new RandomAccessFile(new File(saveDir, p + ".gs"), "rw")) {
				raf.write(data);
			}
			return;
		}
		for (int f = 0; f < fs.numFiles(); f++) {
			long len = overlap(p, f);
			if (len > 0 && filePriorities[f] != Priority.IGNORE) {
				File file = new File(saveDir, fs.filePath(f));
				file.getParentFile().mkdirs();
				long from = Math.max(start, fs.fileOffset(f));
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.seek(from - fs.fileOffset(f));
					raf.write(data, (int) (from - start), (int) len);
				}
			}
		}
	}

	/** Finds the pieces already saved (a .gs piece is read whole from its own file). */
	synchronized void check() {
		for (int p = 0; p < have.length; p++) {
			if (pieceFiles) {
				File gs = new File(saveDir, p + ".gs");
				byte[] data = null;
				if (gs.length() == ti.pieceSize(p)) {
					try (RandomAccessFile raf = new RandomAccessFile(gs, "r")) {
						data = new byte[ti.pieceSize(p)];
						raf.readFully(data);
					} catch (IOException e) {
						data = null;
					}
				}
				have[p] = valid(data, p);
			} else {
				have[p] = valid(readFiles(saveDir, p), p);
			}
		}
	}

	void check(File resumeFile) {
		// resume data only spares libtorrent a check; the stand-in checks the saved data always
		check();
	}

	/** One step of the swarm: the next wanted piece, if the swarm folder has it. */
	synchronized void downloadNext() {
		if (paused || !valid) {
			return;
		}
		int next = -1;
		for (int p = 0; p < have.length; p++) {
			if (!have[p] && piecePriorities[p] != Priority.IGNORE && (next < 0 || deadlines[p] < deadlines[next]
					|| deadlines[p] == deadlines[next] && piecePriorities[p].swig() > piecePriorities[next].swig())) {
				next = p;
			}
		}
		if (next < 0) {
			rate = 0;
			if (!finishedSent) {
				finishedSent = true;
				session.post(new TorrentFinishedAlert(this));
			}
			return;
		}
		finishedSent = false;
		byte[] data = readFiles(SessionManager.swarmFolder(), next);
		seeded = data != null;
		// A piece that the swarm folder lacks, or whose SHA-1 does not match, is dropped without
		// any alert and tried again on the next step; libtorrent posts a hash-failed alert for a
		// bad piece.
		if (!valid(data, next)) {
			rate = 0;
			return;
		}
		try {
			write(next, data);
		} catch (IOException e) {
			paused = true;
			session.post(new FileErrorAlert(this, e.toString()));
			return;
		}
		have[next] = true;
		deadlines[next] = Long.MAX_VALUE;
		// libtorrent measures the rate, but here it is the last piece taken as if it arrived in
		// one pieceDelay, so a 16384-byte piece with the default 20 ms gives 819200 bytes a
		// second.
		rate = data.length * 1000 / (int) Math.max(1, Long.getLong("jlibtorrent.pieceDelay", 20));
		// libtorrent posts a block alert for each 16 KiB block, but here one comes for each whole
		// piece.
		session.post(new BlockFinishedAlert(this, next));
		session.post(new PieceFinishedAlert(this, next));
		for (int f = 0; f < fs.numFiles(); f++) {
			if (overlap(next, f) > 0 && fileDone(f)) {
				session.post(new FileCompletedAlert(this, f));
			}
		}
	}

	private boolean fileDone(int f) {
		for (int p = firstPiece(f); p <= lastPiece(f); p++) {
			if (!have[p]) {
				return false;
			}
		}
		return true;
	}

	byte[] resumeData() {
		Map<String, Object> resume = new LinkedHashMap<>();
		resume.put("file-format", "libtorrent resume file");
		resume.put("info-hash", ti.infoHash().bytes());
		byte[] pieces = new byte[have.length];
		synchronized (this) {
			for (int p = 0; p < have.length; p++) {
				pieces[p] = (byte) (have[p] ? 1 : 0);
			}
			resume.put("paused", paused ? 1 : 0);
		}
		resume.put("pieces", pieces);
		// Only these four entries are written; libtorrent's resume data also holds the save path,
		// the file priorities and more.
		return Bencode.encode(resume);
	}

	synchronized void invalidate(boolean deleteFiles) {
		valid = false;
		if (deleteFiles) {
			for (int f = 0; f < fs.numFiles(); f++) {
				new File(saveDir, fs.filePath(f)).delete();
			}
			if (fs.numFiles() > 1) {
				org.apache.commons.io.FileUtils.deleteQuietly(new File(saveDir, fs.name()));
			}
		}
	}

	public synchronized void resume() {
		if (paused) {
			paused = false;
			session.post(new TorrentResumedAlert(this));
		}
	}

	public synchronized void pause() {
		if (!paused) {
			paused = true;
			session.post(new TorrentPausedAlert(this));
		}
	}

	public synchronized TorrentStatus status() {
		long done = 0, wanted = 0, wantedDone = 0;
		boolean all = true;
		for (int p = 0; p < have.length; p++) {
			long size = ti.pieceSize(p);
			boolean w = piecePriorities[p] != Priority.IGNORE;
			done += have[p] ? size : 0;
			wanted += w ? size : 0;
			wantedDone += w && have[p] ? size : 0;
			all &= have[p];
		}
		return new TorrentStatus(done, wanted, wantedDone, paused ? 0 : rate, seeded ? 1 : 0,
				wantedDone == wanted, all, paused);
	}

	public synchronized boolean isValid() {
		return valid;
	}

	/**
	 * The check runs on the caller's thread and blocks it until every piece is read; libtorrent
	 * starts the recheck, returns at once and posts the checked alert when the recheck ends.
	 */
	public void forceRecheck() {
		check();
		session.post(new TorrentCheckedAlert(this));
	}

	public void saveResumeData() {
		session.post(new SaveResumeDataAlert(this, new AddTorrentParams(this)));
	}

	public Sha1Hash infoHash() {
		return ti.infoHash();
	}

	public TorrentInfo torrentFile() {
		return ti;
	}

	public String savePath() {
		return saveDir.getAbsolutePath();
	}

	public synchronized long[] fileProgress() {
		long[] progress = new long[fs.numFiles()];
		for (int f = 0; f < progress.length; f++) {
			for (int p = firstPiece(f); p <= lastPiece(f); p++) {
				progress[f] += have[p] ? overlap(p, f) : 0;
			}
		}
		return progress;
	}

	public synchronized Priority[] filePriorities() {
		return filePriorities.clone();
	}

	/** A file that is wanted again may lack the parts of shared pieces it was not written with: those are checked. */
	public synchronized void prioritizeFiles(Priority[] priorities) {
		for (int f = 0; f < priorities.length; f++) {
			boolean wantedAgain = filePriorities[f] == Priority.IGNORE && priorities[f] != Priority.IGNORE;
			filePriorities[f] = priorities[f];
			filePriority(f);
			for (int p = firstPiece(f); wantedAgain && !pieceFiles && p <= lastPiece(f); p++) {
				have[p] = have[p] && valid(readFiles(saveDir, p), p);
			}
		}
	}

	private boolean inRange(int index) {
		return index >= 0 && index < have.length;
	}

	/** As libtorrent, a piece index out of range is no piece: not had, and nothing to set. */
	public synchronized boolean havePiece(int index) {
		return inRange(index) && have[index];
	}

	public synchronized void piecePriority(int index, Priority priority) {
		if (inRange(index)) {
			piecePriorities[index] = priority;
		}
	}

	public synchronized Priority piecePriority(int index) {
		return piecePriorities[index];
	}

	public synchronized Priority[] getPiecePriorities() {
		return piecePriorities.clone();
	}

	public synchronized void prioritizePieces(Priority[] priorities) {
		System.arraycopy(priorities, 0, piecePriorities, 0, piecePriorities.length);
	}

	/** Pieces with a deadline come first, the nearest first. */
	public synchronized void setPieceDeadline(int index, int deadline) {
		if (inRange(index)) {
			deadlines[index] = System.currentTimeMillis() + deadline;
		}
	}

	/** Pieces are taken in order anyway. */
	public void setSequentialDownload(boolean sequential) {
	}

	/** Pieces arrive whole, so none is ever partly downloaded. */
	public ArrayList<PartialPieceInfo> getDownloadQueue() {
		return new ArrayList<>();
	}
}
