// Stand-in for jlibtorrent (the served jar has no native library): only the members the app calls.
// .torrent files are parsed for real. The swarm is a local folder (system property jlibtorrent.swarm)
// holding each torrent's content under its file paths, and .torrent files for magnet look-ups: a session
// takes the wanted pieces from there one at a time (deadline first, then priority, then order), checks
// each against its SHA-1, writes it to the save folder (or, for a torrent added for streaming, as
// <index>.gs there) and fires the alerts. DHT, trackers and peers are not rebuilt.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.TorrentCheckedAlert;
import com.frostwire.jlibtorrent.alerts.TorrentRemovedAlert;
import com.frostwire.jlibtorrent.swig.remove_flags_t;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SessionManager {

	private final List<AlertListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<Sha1Hash, TorrentHandle> torrents = new ConcurrentHashMap<>();
	private SettingsPack settings = new SettingsPack();
	private volatile boolean running;
	private volatile boolean paused;
	private ScheduledExecutorService swarm;
	private ExecutorService alerts;

	static File swarmFolder() {
		return new File(System.getProperty("jlibtorrent.swarm", new File(System.getProperty("java.io.tmpdir"), "swarm").getPath()));
	}

	public void start(SessionParams params) {
		settings = params.settings;
		alerts = Executors.newSingleThreadExecutor();
		swarm = Executors.newSingleThreadScheduledExecutor();
		long delay = Long.getLong("jlibtorrent.pieceDelay", 20);
		swarm.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				if (!paused) {
					for (TorrentHandle th : torrents.values()) {
						th.downloadNext();
					}
				}
			}
		}, delay, delay, TimeUnit.MILLISECONDS);
		running = true;
	}

	public void stop() {
		running = false;
		swarm.shutdownNow();
		alerts.shutdown();
	}

	public boolean isRunning() {
		return running;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}

	public SettingsPack settings() {
		return settings;
	}

	public void applySettings(SettingsPack sp) {
		settings = sp;
	}

	public void addListener(AlertListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AlertListener listener) {
		listeners.remove(listener);
	}

	public TorrentHandle find(Sha1Hash infoHash) {
		return torrents.get(infoHash);
	}

	/** The metadata of "magnet:?xt=urn:btih:HASH": a .torrent of that info hash in the swarm folder, else null. */
	public byte[] fetchMagnet(String uri, int timeout) {
		String hex = uri.replaceAll("(?i).*xt=urn:btih:([0-9a-f]{40}).*", "$1");
		File[] files = swarmFolder().listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().endsWith(".torrent")) {
				try {
					byte[] data = Files.readAllBytes(f.toPath());
					if (new TorrentInfo(data).infoHash().toHex().equalsIgnoreCase(hex)) {
						return data;
					}
				} catch (IOException | IllegalArgumentException e) {
					// not a torrent: no metadata from it
				}
			}
		}
		return null;
	}

	/**
	 * Adds a torrent unpaused. pieceFiles: each finished piece is kept as its own file,
	 * &lt;save folder&gt;/&lt;index&gt;.gs, for the stream reader; else the torrent's files are written.
	 */
	public void download(TorrentInfo ti, File saveDir, File resumeFile, Priority[] priorities,
						 List<TcpEndpoint> peers, boolean pieceFiles) {
		if (torrents.containsKey(ti.infoHash())) {
			return;
		}
		TorrentHandle th = new TorrentHandle(this, ti, saveDir, priorities, pieceFiles);
		th.check(resumeFile);
		torrents.put(ti.infoHash(), th);
		post(new AddTorrentAlert(th));
		post(new TorrentCheckedAlert(th));
	}

	public void remove(TorrentHandle th) {
		remove(th, null);
	}

	public void remove(TorrentHandle th, remove_flags_t flags) {
		if (th == null || torrents.remove(th.infoHash()) == null) {
			return;
		}
		th.invalidate(flags == SessionHandle.Options.DELETE_FILES);
		post(new TorrentRemovedAlert(th));
	}

	void post(final Alert<?> alert) {
		if (alerts == null || alerts.isShutdown()) {
			return;
		}
		alerts.execute(new Runnable() {
			@Override
			public void run() {
				for (AlertListener l : listeners) {
					int[] types = l.types();
					boolean wanted = types == null;
					for (int i = 0; !wanted && i < types.length; i++) {
						wanted = types[i] == alert.type().swig();
					}
					if (wanted) {
						try {
							l.alert(alert);
						} catch (Throwable t) {
							System.err.println("alert listener failed on " + alert + ": " + t);
						}
					}
				}
			}
		});
	}
}
