/*
 * Holds the state that the torrent's streams share: per-piece PartFileStat entries in a concurrent
 * map, a read/write lock handed out to callers, the current piece, a clear flag, and per-piece
 * wait timers.
 */
package tv.getsee.mobile.torrent.stream.torrent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PartContext {

	private boolean clear;

	private final Map<Integer, PartFileStat> files = new ConcurrentHashMap<Integer, PartFileStat>();

	private final Map<Integer, Long> timeouts = new HashMap<Integer, Long>();

	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	private int currentPiece = -1;

	public int getCurrentPiece() {
		return currentPiece;
	}

	public void setCurrentPiece(int currentPiece) {
		this.currentPiece = currentPiece;
	}

	public boolean isClear() {
		return clear;
	}

	public void setClear(boolean clear) {
		this.clear = clear;
	}

	public void putFile(int piece, PartFileStat file) {
		files.put(piece, file);
	}

	public PartFileStat getFile(int piece) {
		return files.get(piece);
	}

	public PartFileStat removeFile(int piece) {
		return files.remove(piece);
	}

	public void removeAllFiles() {
		files.clear();
	}

	public List<PartFileStat> getFiles() {
		// Returns a copy, so changes to the list do not touch the map.
		return new ArrayList<PartFileStat>(files.values());
	}

	public ReentrantReadWriteLock getLock() {
		return lock;
	}

	/**
	 * The first call for a piece starts its timer and returns false. Later calls return true once
	 * 60000 ms have passed, and resetTimeout restarts the count.
	 */
	public synchronized boolean checkTimeout(int pieceIndex) {
		Long waitStart = timeouts.get(pieceIndex);
		if (waitStart == null) {
			waitStart = System.currentTimeMillis();
			timeouts.put(pieceIndex, waitStart);
		}
		return System.currentTimeMillis() - waitStart >= 60000;
	}

	public synchronized void resetTimeout(int pieceIndex) {
		timeouts.remove(pieceIndex);
	}

}
