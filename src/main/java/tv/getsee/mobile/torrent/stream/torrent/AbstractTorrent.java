/*
 * Streams one file of a libtorrent torrent. The file is the given index or else the largest one,
 * and every other file is set to IGNORE. From the file's byte offset and size the code derives its
 * piece range and how many pieces to prepare at each end. startDownload raises those end pieces to
 * top priority with deadlines, fills hasPieces with one null entry per piece of the file, resumes
 * the handle and schedules run(), which polls every few seconds for pieces already present and
 * hands them to pieceFinished. Session alerts carrying this torrent's info hash advance prepare
 * progress and call pieceFinished, then go to the streams that getVideoStream created over the
 * shared PartContext.
 */
package tv.getsee.mobile.torrent.stream.torrent;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.BlockFinishedAlert;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.torrent.stream.StreamListener;

/**
 * An implementation of torrent streaming that handles the torrent's downloading
 * and files access.
 */
public abstract class AbstractTorrent implements AlertListener, Runnable {

	/**
	 * startDownload sets STARTING and refuses to run again once the state is STREAMING, and
	 * finished blocks count toward prepare progress only while the state is not STREAMING.
	 */
	public static enum State {
		UNKNOWN, // Unknown torrent state.
		RETRIEVING_META, // Retrieving torrent meta data.
		STARTING, // Starting torrent download.
		STREAMING // Downloading and streaming torrent data.
	}

	private static final Logger log = LoggerFactory.getLogger(AbstractTorrent.class);

	/**
	 * How many pieces after the prepared head startSequentialMode raises to top priority with a
	 * deadline.
	 */
	public static final int SEQUENTIAL_CONCURRENT_PIECES_COUNT = 5;

	/**
	 * Used only when the piece length is not positive; otherwise prepareSize divided by piece
	 * length is clamped to MIN_PREPARE_COUNT..MAX_PREPARE_COUNT.
	 */
	protected static final int DEFAULT_PREPARE_COUNT = 5;

	protected static final int MAX_PREPARE_COUNT = 20;

	protected static final int MIN_PREPARE_COUNT = 2;

	/**
	 * Runs run() again and again; stop() shuts it down and run() returns at its next isShutdown
	 * check.
	 */
	protected final ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);

	/**
	 * Every stream returned by getVideoStream is built over this one context.
	 */
	protected final PartContext context = new PartContext();

	protected final TorrentHandle torrentHandle;

	protected final StreamListener listener;

	protected final Long prepareSize; // bytes

	/**
	 * Weak references let streams that are no longer held be collected; alert() prunes cleared
	 * ones and both users lock on the list itself.
	 */
	protected final List<WeakReference<PartTorrentInputStream>> torrentStreamReferences = new ArrayList<WeakReference<PartTorrentInputStream>>();

	// A customized torrent state enum.
	protected volatile State state = State.RETRIEVING_META;

	// Index of first and last pieces of the torrent.
	protected volatile int firstPieceIndex;

	protected volatile int lastPieceIndex;

	// Index of the selected file for streaming (start with 0).
	protected volatile int selectedFileIndex = -1;

	// Number of pieces to prepare at each end of the selected file.
	protected volatile int piecesToPrepare;

	// Index of the interested piece.
	protected volatile int interestedPieceIndex = 0;

	// The progress of particular pieces set related to the selected file before
	// streaming (%).
	protected volatile Double prepareProgress = 0d;

	// Portion of progress (%) on receiving particular block related to the
	// selected file.
	protected volatile Double progressStep = 0d;

	// Offset of the selected file and also size.
	protected volatile long fileOffset = 0L;

	protected volatile long fileSize = 0L;

	// Pieces needed to be downloaded before streaming started.
	protected volatile Queue<Integer> preparePieces;

	/**
	 * Unmodifiable snapshot of the prepare pieces in queue order: tail pieces descending, then
	 * head pieces ascending; preparePiecesCount is its size.
	 */
	protected volatile List<Integer> fixedPreparePieces;

	protected volatile int preparePiecesCount;

	// Download state of the selected file's pieces, keyed by index relative to the first piece.
	public Map<Integer, Boolean> hasPieces;

	/**
	 * Needs torrent metadata already present, since file selection reads torrentFile() before the
	 * listener hears onStreamPrepared.
	 */
	public AbstractTorrent(TorrentHandle torrentHandle, StreamListener listener, Long prepareSize, Integer fileIndex) {
		this.torrentHandle = torrentHandle;
		this.listener = listener;
		this.prepareSize = prepareSize;

		if (fileIndex != null) {
			setSelectedFileIndex(fileIndex);
		}

		// If still no selected file then fall back to the default selection.
		if (selectedFileIndex == -1) {
			setLargestFile();
		}

		if (listener != null) {
			listener.onStreamPrepared(this);
		}
	}

	/**
	 * Returns the torrent {@link TorrentHandle} instance.
	 */
	public TorrentHandle getTorrentHandle() {
		return this.torrentHandle;
	}

	/**
	 * Returns the selected file for streaming.
	 */
	public File getVideoFile() {
		// The path is the handle's save path joined with the file's path inside the torrent.
		return new File(torrentHandle.savePath() + "/" + torrentHandle.torrentFile().files().filePath(selectedFileIndex));
	}

	/**
	 * Returns the selected file for streaming {@link InputStream} instance.
	 */
	public InputStream getVideoStream() throws FileNotFoundException {

		// Each call opens a new stream over the same shared context and registers it so it
		// receives this torrent's alerts.
		final PartTorrentInputStream is = new PartTorrentInputStream(this, context);

		synchronized (torrentStreamReferences) {
			torrentStreamReferences.add(new WeakReference<PartTorrentInputStream>(is));
		}

		return is;
	}

	/**
	 * Resumes torrent downloading.
	 */
	public void resume() {
		torrentHandle.resume();
	}

	/**
	 * Pauses torrent downloading.
	 */
	public void pause() {
		torrentHandle.pause();
	}

	/**
	 * Retrieve offset of the file chosen for streaming.
	 */
	public long getFileOffset() {
		return fileOffset;
	}

	/**
	 * Retrieve the size of the file chosen for streaming.
	 */
	public long getFileSize() {
		return fileSize;
	}

	public void setLargestFile() {
		setSelectedFileIndex(largestFile(torrentHandle.torrentFile().files()));
	}

	/** The index of the largest file, the first of equals. */
	public static int largestFile(FileStorage fileStorage) {
		// Only a strictly larger size wins, so sizes 10, 30, 30 give index 1; a storage with one
		// file or none gives 0.
		int largest = 0;
		for (int i = 1; i < fileStorage.numFiles(); i++) {
			if (fileStorage.fileSize(i) > fileStorage.fileSize(largest)) {
				largest = i;
			}
		}
		return largest;
	}

	public void setSelectedFileIndex(Integer selectedFileIndex) {

		final TorrentInfo torrentInfo = torrentHandle.torrentFile();
		final FileStorage fileStorage = torrentInfo.files();

		this.fileSize = torrentHandle.torrentFile().files().fileSize(selectedFileIndex);

		final Priority[] priorities = torrentHandle.filePriorities();

		// Adds up the sizes of the files before the selected one; sizes 100, 300, 50 with index 2
		// add 400.
		for (int i = 0; i < fileStorage.numFiles(); i++) {

			if (i < selectedFileIndex) {
				fileOffset += fileStorage.fileSize(i);
			}

			if (i == selectedFileIndex) {

				// The subclass picks the selected file's priority in place in the array.
				setSelectedFilePriority(priorities, i);

			} else {
				priorities[i] = Priority.IGNORE;
			}
		}

		torrentHandle.prioritizeFiles(priorities);

		final int pieceLength = torrentHandle.torrentFile().pieceLength();

		this.selectedFileIndex = selectedFileIndex;

		// With an offset of 400 and a piece length of 256 this is piece 1; the file may start
		// partway into it.
		this.firstPieceIndex = (int) (this.fileOffset / pieceLength);

		// The piece of the file's last byte, capped at the last piece. For example, (400 + 50 - 1) /
		// 256 gives 1.
		this.lastPieceIndex = Math.min(fileStorage.numPieces() - 1, (int) ((this.fileOffset + this.fileSize - 1) / pieceLength));

		// Counts the file's pieces inclusively; the example above gives 1 - 1 + 1 = 1.
		final int totalFilePieces = this.lastPieceIndex - this.firstPieceIndex + 1;

		int prepareCount = DEFAULT_PREPARE_COUNT;

		if (pieceLength > 0) {
			// For example, 5 MiB over 256 KiB pieces gives 20, at the maximum; 256 KiB over 512
			// KiB pieces gives 0, raised to 2.
			prepareCount = (int) (prepareSize / pieceLength);

			if (prepareCount < MIN_PREPARE_COUNT) {
				prepareCount = MIN_PREPARE_COUNT;
			} else if (prepareCount > MAX_PREPARE_COUNT) {
				prepareCount = MAX_PREPARE_COUNT;
			}
		}

		// A file shorter than the prepare count gets half its pieces at each end, for example 3
		// pieces give 1, and a single-piece file gives 0.
		if (totalFilePieces < prepareCount) {
			prepareCount = totalFilePieces / 2;
		}

		// Relative to firstPieceIndex, like the keys of hasPieces.
		this.interestedPieceIndex = 0;
		this.piecesToPrepare = prepareCount;
	}

	@Override
	public void run() {
		// Must not run before startDownload, because preparePieces and hasPieces are only built
		// there.
		try {
			// Reports prepare pieces that the handle already has on disk, whether or not a piece
			// alert was seen for them.
			for (Integer index : preparePieces) {
				if (executor.isShutdown()) {
					return;
				}
				if (!torrentHandle.isValid()) {
					break;
				}
				if (!executor.isShutdown() && torrentHandle.havePiece(index)) {
					log.debug("torrent-input-stream: pieces run prepare {}", index);
					pieceFinished(index);
				}
			}
			// Then checks the file's pieces whose hasPieces entry is still unset.
			for (int index = firstPieceIndex; index < lastPieceIndex; index++) {
				if (executor.isShutdown()) {
					return;
				}
				if (!torrentHandle.isValid()) {
					break;
				}
				if (hasPieces.get(index-firstPieceIndex) == null) {
					if (executor.isShutdown()) {
						return;
					}
					if (torrentHandle.havePiece(index)) {
						log.debug("torrent-input-stream: piece run_1 {}", index);
						pieceFinished(index);
					}
				}
			}
		} catch (Throwable e) {
			log.error("exception on schedule preparePieces/hasPieces", e);
		}
		// Polling repeats every 3 s until every entry is set; an entry set to false counts as
		// settled here.
		if (isDownloaded(hasPieces)) {
			log.info("all hasPieces downloaded");
		} else {
			executor.schedule(this, 3000, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * True when no value is null; an empty map gives true.
	 */
	protected static boolean isDownloaded(Map<Integer, Boolean> hasPieces){
		boolean result = true;
		for (Boolean downloaded : hasPieces.values()) {
			if(downloaded == null) {
				result = false;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns false without changing anything if the torrent is already streaming.
	 */
	public boolean startDownload() {
		if (state == State.STREAMING) {
			return false;
		}
		state = State.STARTING;
		final Queue<Integer> indices = new ConcurrentLinkedQueue<Integer>();
		setStartDownloadFilePriority();
		int currentIdx = 0;
		// Queues the tail first, then the head. With first 10, last 30 and 3 to prepare the queue
		// holds 30, 29, 28, 10, 11, 12, each given 1000 ms deadlines.
		for (int i = 0; i < piecesToPrepare; i++) {
			currentIdx = lastPieceIndex - i;
			indices.add(currentIdx);
			torrentHandle.piecePriority(currentIdx, Priority.SEVEN);
			torrentHandle.setPieceDeadline(currentIdx, 1000);
		}
		for (int i = 0; i < piecesToPrepare; i++) {
			currentIdx = firstPieceIndex + i;
			indices.add(currentIdx);
			torrentHandle.piecePriority(currentIdx, Priority.SEVEN);
			torrentHandle.setPieceDeadline(currentIdx, 1000);
		}
		preparePieces = indices;
		fixedPreparePieces = Collections.unmodifiableList(new ArrayList<Integer>(indices));
		preparePiecesCount = indices.size();
		hasPieces = new HashMap<Integer, Boolean>();
		// Keys run from 0 to lastPieceIndex - firstPieceIndex; every key starts null, meaning not
		// yet reported.
		for (int i = 0; i < lastPieceIndex - firstPieceIndex + 1; i++) {
			hasPieces.put(i, null);
		}
		TorrentInfo torrentInfo = torrentHandle.torrentFile();
		TorrentStatus status = torrentHandle.status();
		// For example, 6 pieces of 262144 bytes with 16384-byte blocks give 96 blocks, so each
		// prepare block adds about 1.04%.
		double blockCount = indices.size() * torrentInfo.pieceLength() / status.blockSize();
		progressStep = 100.0 / blockCount;
		// Streams opened before this call stop receiving alerts.
		torrentStreamReferences.clear();
		torrentHandle.resume();
		listener.onStreamStarted(this);
		// The first poll runs after 5 s, and later polls are scheduled by run() itself.
		executor.schedule(this, 5000, TimeUnit.MILLISECONDS);
		return true;
	}

	protected abstract void setStartDownloadFilePriority();

	protected abstract void setSelectedFilePriority(Priority[] priorities, int i);

	/**
	 * Check if bytes in specified position are already ready for streaming.
	 */
	public boolean hasBytes(long pos) {
		boolean result = false;
		if (hasPieces != null && torrentHandle.torrentFile() != null) {
			final int i = offsetToPiecesArrayIndex(pos);
			result = hasPieces(firstPieceIndex + i);
		}
		return result;
	}

	/**
	 * Takes an absolute piece index; an entry that is null or false counts as not had.
	 */
	public boolean hasPieces(int index) {
		Boolean suc = hasPieces.get(index-firstPieceIndex);
		return suc != null && suc;
	}

	protected abstract void pieceFinished(Integer pieceIndex);

	public synchronized boolean resetPieces(int piece) {
		log.debug("piece-handler: reset piece {}", piece);
		// An entry not seen yet has no previous value, which counts as not had.
		return Boolean.TRUE.equals(hasPieces.put(piece - firstPieceIndex, false));
	}

	/**
	 * Checks nextPieces + 5 entries from interestedPieceIndex and skips indices outside the map.
	 * With interested 8, a size of 10 and nextPieces 0, only 8 and 9 must be true.
	 */
	public boolean hasInterestedBytes(int nextPieces) {
		for (int i = 0; i < nextPieces + 5; i++) {
			int index = interestedPieceIndex + i;
			if (hasPieces.size() <= index || index < 0) {
				continue;
			}
			Boolean result = hasPieces.get(interestedPieceIndex + i);
			if (result == null || !result) {
				return false;
			}
		}
		return true;
	}

	public abstract void setInterestedBytes(long pos);

	/**
	 * deltaOffset is where the file begins inside its first piece. With an offset of 400, a piece
	 * length of 256 and a first piece of 1 it is 144, so file byte 200 maps to (200 + 144) / 256 =
	 * 1.
	 */
	public int offsetToPiecesArrayIndex(long offset) {
		long pieceOffset = (long) torrentHandle.torrentFile().pieceLength() * firstPieceIndex;
		long deltaOffset = fileOffset - pieceOffset;
		long ind = (offset + deltaOffset) / torrentHandle.torrentFile().pieceLength();
		return (int) ind;
	}

	public void stop() {
		executor.shutdown();
	}

	public State getState() {
		return state;
	}

	/**
	 * Returns an absolute piece index: file byte 200 at an offset of 400 with 256-byte pieces
	 * gives (400 + 200) / 256 = 2.
	 */
	public int offsetLocalToIndex(long offset) {
		long ind = (fileOffset + offset) / torrentHandle.torrentFile().pieceLength();
		return (int) ind;
	}

	protected void resetPriorities() {
		Priority[] priorities = torrentHandle.getPiecePriorities();
		for (int i = 0; i < priorities.length; i++) {
			// Keeps one extra piece on each side of the file at NORMAL; with first 10 and last 30,
			// pieces 9 to 31 stay NORMAL and all others are IGNORE.
			if (i < firstPieceIndex - 1 || i > lastPieceIndex + 1) {
				priorities[i] = Priority.IGNORE;
			} else {
				priorities[i] = Priority.NORMAL;
			}
		}
		torrentHandle.prioritizePieces(priorities);
	}

	/**
	 * Hashes a piece-length buffer filled by one read from the file's start; it returns null on
	 * any exception and closes the stream in every case.
	 */
	protected String calculateSha1(final File file) {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			byte[] buffer = new byte[torrentHandle.torrentFile().pieceLength()];
			is.read(buffer, 0, torrentHandle.torrentFile().pieceLength());
			return sha1(buffer);
		} catch (Exception e) {
			log.warn("exception on calculate sha1", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					log.warn("exception on calculate sha1", e);
				}
			}
		}
		return null;
	}

	protected void startSequentialMode() {
		resetPriorities();
		// Before startDownload, libtorrent's sequential mode is used; after it, with first 10 and
		// 3 prepared, pieces 13 to 17 are raised instead.
		if (hasPieces == null) {
			torrentHandle.setSequentialDownload(true);
		} else {
			for (int i = firstPieceIndex + piecesToPrepare; i < firstPieceIndex + piecesToPrepare + SEQUENTIAL_CONCURRENT_PIECES_COUNT; i++) {
				torrentHandle.piecePriority(i, Priority.SEVEN);
				torrentHandle.setPieceDeadline(i, 1000);
			}
		}
	}

	protected void sendStreamProgress() {
		TorrentStatus status = torrentHandle.status();
		// libtorrent reports progress from 0 to 1, so it is scaled to a percent.
		float downloadProgress = (float) status.progress() * 100;
		int seeds = status.numSeeds();
		int downloadSpeed = status.downloadPayloadRate();
		// Nothing is reported until prepare progress reaches 1%.
		if (listener != null && prepareProgress >= 1.0) {
			listener.onStreamProgress(this, new StreamStatus(downloadProgress, prepareProgress.intValue(), seeds, downloadSpeed));
		}
	}

	/**
	 * Shares the object's lock with resetPieces. Only blocks of prepare pieces advance progress,
	 * capped at 100, but progress is sent for every block.
	 */
	private synchronized void blockFinished(BlockFinishedAlert alert) {
		boolean inProgress = false;
		prepareLoop: 
			for (Integer prepareIdx : preparePieces) {
				if(prepareIdx == alert.pieceIndex()) {
					inProgress = true;
					break prepareLoop;
				}
			}
		if(inProgress) {
			prepareProgress = Math.min(100, prepareProgress + progressStep);
		}
		sendStreamProgress();
	}

	/**
	 * Returns the digest as lower-case hex, two characters per byte, so 40 characters.
	 */
	public static String sha1(byte[] convertme) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return byteArray2Hex(md.digest(convertme));
	}

	private static String byteArray2Hex(final byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	@Override
	public int[] types() {
		// Subscribes only to these three alert types.
		return new int[] { AlertType.PIECE_FINISHED.swig(), AlertType.TORRENT_FINISHED.swig(), AlertType.BLOCK_FINISHED.swig() };
	}

	@Override
	public void alert(Alert<?> alert) {
		AlertType type = alert.type();
		String currentHash = null;
		switch (type) {
		case BLOCK_FINISHED:
			currentHash = ((BlockFinishedAlert) alert).handle().infoHash().toString();
			// Alerts from other torrents in the same session carry a different info hash and end
			// the method here, so they are not passed to the streams.
			if (!currentHash.equalsIgnoreCase(torrentHandle.infoHash().toString())) {
				return;
			}
			if (state != State.STREAMING) {
				blockFinished((BlockFinishedAlert) alert);
			}
			break;
		case PIECE_FINISHED:
			currentHash = ((PieceFinishedAlert) alert).handle().infoHash().toString();
			if (!currentHash.equalsIgnoreCase(torrentHandle.infoHash().toString())) {
				return;
			}
			log.debug("torrent-input-stream: piece alert {}", ((PieceFinishedAlert) alert).pieceIndex());
			pieceFinished(((PieceFinishedAlert) alert).pieceIndex());
			break;
		case TORRENT_FINISHED:
			currentHash = ((TorrentFinishedAlert) alert).handle().infoHash().toString();
			if (currentHash.equalsIgnoreCase(torrentHandle.infoHash().toString())) {
				if (State.STREAMING == state && hasPieces != null) {
				}
			} else {
				return;
			}
			break;
		default:
			break;
		}
		// This torrent's alerts are passed to live streams, and collected references are removed.
		// Streams are opened on other threads while alerts arrive on the session's.
		synchronized (torrentStreamReferences) {
			Iterator<WeakReference<PartTorrentInputStream>> i = torrentStreamReferences.iterator();
			while (i.hasNext()) {
				WeakReference<PartTorrentInputStream> ref = i.next();
				PartTorrentInputStream stream = ref.get();
				if (stream == null) {
					i.remove();
				} else {
					stream.alert(alert);
				}
			}
		}
	}

	@Override
	public String toString() {
		return "Torrent{" + "piecesToPrepare=" + piecesToPrepare + ", lastPieceIndex=" + lastPieceIndex + ", firstPieceIndex=" + firstPieceIndex + ", selectedFileIndex=" + selectedFileIndex + ", interestedPieceIndex=" + interestedPieceIndex + ", prepareProgress=" + prepareProgress + ", progressStep=" + progressStep + ", preparePieces=" + preparePieces + ", state=" + state + ", prepareSize=" + prepareSize + '}';
	}
}
