// Part of the jlibtorrent stand-in (see SessionManager): a snapshot of a torrent's state.
package com.frostwire.jlibtorrent;

public class TorrentStatus {

	public enum State { CHECKING_FILES, DOWNLOADING, FINISHED, SEEDING }

	private final long totalDone, totalWanted, totalWantedDone;
	private final int downloadRate, numPeers;
	private final boolean finished, seeding, paused;

	TorrentStatus(long totalDone, long totalWanted, long totalWantedDone, int downloadRate, int numPeers,
				  boolean finished, boolean seeding, boolean paused) {
		this.totalDone = totalDone;
		this.totalWanted = totalWanted;
		this.totalWantedDone = totalWantedDone;
		this.downloadRate = downloadRate;
		this.numPeers = numPeers;
		this.finished = finished;
		this.seeding = seeding;
		this.paused = paused;
	}

	public float progress() {
		return totalWanted == 0 ? 1f : (float) totalWantedDone / totalWanted;
	}

	public long totalDone() {
		return totalDone;
	}

	public long totalWanted() {
		return totalWanted;
	}

	/**
	 * Upload total and upload rate stay 0 here; jlibtorrent reports real upload figures.
	 */
	public long totalUpload() {
		return 0;
	}

	public int downloadRate() {
		return downloadRate;
	}

	public int downloadPayloadRate() {
		return downloadRate;
	}

	public int uploadRate() {
		return 0;
	}

	public int numPeers() {
		return numPeers;
	}

	/**
	 * Counts all peers here; jlibtorrent counts only seeds.
	 */
	public int numSeeds() {
		return numPeers;
	}

	public int blockSize() {
		return 16 * 1024;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSeeding() {
		return seeding;
	}

	public boolean isPaused() {
		return paused;
	}

	public State state() {
		return seeding ? State.SEEDING : finished ? State.FINISHED : State.DOWNLOADING;
	}
}
