/*
 * Drives DownloadPlugin through Host's bridge against a local torrent fixture. setUp builds the
 * fixture, points the jlibtorrent.swarm property at its swarm and serves its mirror files over
 * HTTP. start() then opens the app, points static.url at that server and calls initialize. The
 * callback id that initialize returns keeps receiving progress messages. Each test issues plugin
 * calls and awaits answers by callback id and text parts.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.MirrorServer;
import tv.getsee.mobile.services.TorrentServiceDispatcher;
import tv.getsee.mobile.utils.GetSeePathUtils;

@RunWith(HostRunner.class)
public class DownloadPluginTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Each test's own torrent and share: the app's database outlives a test in this process. */
	private static int count;
	private int share;
	private TorrentFixture torrent;
	private HttpServer mirror;
	private Host host;
	private String progress;

	@Before
	public void setUp() throws Exception {
		// The first test gets share 1, the next 2, and so on, so names like Show1 and share ids
		// never repeat against the database left by earlier tests.
		share = ++count;
		torrent = new TorrentFixture(temp.getRoot(), "Show" + share, 32768, 100000, 70000);
		System.setProperty("jlibtorrent.swarm", torrent.swarm.getPath());
		// Port 0 lets the system pick a free port, which start() reads back for static.url.
		mirror = MirrorServer.start(torrent.mirror, 0);
	}

	@After
	public void tearDown() {
		host.close();
		mirror.stop(0);
		// System properties are process-wide, so the delay set by two tests must not slow the
		// tests after them.
		System.clearProperty("jlibtorrent.pieceDelay");
	}

	private void start() throws Exception {
		host = new Host();
		host.bridge.exec("MediaPlugin", "setItem", "[\"static.url\",\"http://127.0.0.1:" + mirror.getAddress().getPort() + "/\"]");
		// Host.await matches messages holding this id in quotes, so every later progress update
		// can be picked out by it.
		progress = host.bridge.exec("DownloadPlugin", "initialize", "[\"{}\"]");
	}

	private String download(String infohash) {
		// The argument is a JSON array holding one JSON string, whose object holds attrs as a
		// further JSON string. The three levels of escaping explain the long backslash runs; attrs
		// decodes to fileShare set to share, type 1 and rusName Show.
		return host.bridge.exec("DownloadPlugin", "download", "[\"{\\\"infohash\\\":\\\"" + infohash
				+ "\\\",\\\"attrs\\\":\\\"{\\\\\\\"fileShare\\\\\\\":" + share + ",\\\\\\\"type\\\\\\\":1,\\\\\\\"rusName\\\\\\\":\\\\\\\"Show\\\\\\\"}\\\"}\"]");
	}

	private void downloadWhole() throws Exception {
		assertNotNull(host.await(download(torrent.infohash.toLowerCase()), 10000, "Файл добавлен в очередь"));
		// Waits for a progress message with state 5, progress 1 and the full 170000-byte length.
		assertNotNull(host.await(progress, 20000, torrent.infohash.toLowerCase(), "\"state\":5,\"progress\":1,\"length\":170000"));
	}

	private File saved(int file) {
		// A finished file lies at default media dir / torrent name / file name.
		return new File(Utils.getDefaultMediaDir(RuntimeEnvironment.getApplication()), torrent.name + "/" + torrent.files[file]);
	}

	@Test
	public void downloadFetchesTheTorrentAndSavesTheFiles() throws Exception {
		start();
		downloadWhole();
		assertArrayEquals(torrent.content(0), Files.readAllBytes(saved(0).toPath()));
		assertArrayEquals(torrent.content(1), Files.readAllBytes(saved(1).toPath()));
	}

	@Test
	public void listFilesShowsTheDownload() throws Exception {
		start();
		downloadWhole();
		assertNotNull(host.await(host.bridge.exec("DownloadPlugin", "listFiles", "[]"), 5000,
				"[[{\"shareId\":" + share, torrent.infohash.toLowerCase()));
	}

	/** The page closing hides the notifications; a download that ends 10 s later shows again. */
	@Test
	public void aDownloadEndingAfterTheNotificationsWereHiddenShowsItsEnd() throws Exception {
		// A 2500 ms piece delay keeps the download running while notifications are hidden.
		System.setProperty("jlibtorrent.pieceDelay", "2500");
		start();
		assertNotNull(host.await(download(torrent.infohash), 10000, "Файл добавлен в очередь"));
		// Host.step starts the dispatcher with this intent, as the page closing would.
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TorrentServiceDispatcher.class)
				.putExtra("command", "hideNotifications"));
		assertNotNull(host.await(progress, 30000, torrent.infohash, "\"state\":5,\"progress\":1,"));
		String shown = "Загрузка Show завершена";
		// The end notification may come after the final progress message, so this polls for up to
		// 8 s, 200 ms at a time.
		for (long end = System.currentTimeMillis() + 8000; !Host.notificationTexts().contains(shown) && System.currentTimeMillis() < end; ) {
			host.run(200);
		}
		assertTrue(Host.notificationTexts().contains(shown));
	}

	@Test
	public void pauseResumePausesAndResumes() throws Exception {
		// A 1500 ms delay keeps the download running long enough to be paused and resumed.
		System.setProperty("jlibtorrent.pieceDelay", "1500");
		start();
		assertNotNull(host.await(download(torrent.infohash), 10000, "Файл добавлен в очередь"));
		assertNotNull(host.await(progress, 10000, torrent.infohash, "\"state\":2,\"progress\""));
		String args = "[\"{\\\"infohash\\\":\\\"" + torrent.infohash + "\\\"}\"]";
		// The first pauseResume pauses the download, and the later progress messages show state 3;
		// the second call resumes it.
		assertNotNull(host.await(host.bridge.exec("DownloadPlugin", "pauseResume", args), 5000, "true,1"));
		assertNotNull(host.await(progress, 10000, torrent.infohash, "\"state\":3,\"progress\""));
		assertNotNull(host.await(host.bridge.exec("DownloadPlugin", "pauseResume", args), 5000, "true,1"));
		assertNotNull(host.await(progress, 30000, torrent.infohash, "\"state\":5,\"progress\""));
	}

	@Test
	public void deleteFileRemovesTheDownloadAndItsFiles() throws Exception {
		start();
		downloadWhole();
		String args = "[\"{\\\"infohash\\\":\\\"" + torrent.infohash + "\\\"}\"]";
		assertNotNull(host.await(host.bridge.exec("DownloadPlugin", "deleteFile", args), 5000, "true,1"));
		assertFalse(saved(0).exists());
		assertFalse(saved(1).exists());
		assertFalse(host.await(host.bridge.exec("DownloadPlugin", "listFiles", "[]"), 5000, "true,1").contains(torrent.infohash.toLowerCase()));
	}

	@Test
	public void getInfohashFindsTheDownloadByShareId() throws Exception {
		start();
		downloadWhole();
		// The argument is an object, not a JSON string like the other calls'.
		assertNotNull(host.await(host.bridge.exec("DownloadPlugin", "getInfohash", "[{\"shareId\":" + share + "}]"), 5000,
				"true,1,[\"" + torrent.infohash.toLowerCase() + "\"]"));
	}

	@Test
	public void downloadOfAnUnknownTorrentAnswersAnError() throws Exception {
		start();
		// a start without extras is ignored
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), TorrentServiceDispatcher.class));
		// Gives step time to start the service with the bare intent before the real download.
		host.run(300);
		// No torrent with this infohash exists, so the answer must be an error that still names
		// the show from attrs.
		String answer = host.await(download("00112233445566778899AABBCCDDEEFF00112233"), 10000, "false,9");
		assertTrue(answer, answer.contains("Show"));
	}

	@Test
	public void downloadOfAnUnreadableTorrentAnswersAnError() throws Exception {
		start();
		// Garbage written at the app's torrent cache path is read in place of a fetched torrent.
		File cached = new GetSeePathUtils(RuntimeEnvironment.getApplication()).getTorrentFile(torrent.infohash);
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), "not a torrent".getBytes());
		String answer = host.await(download(torrent.infohash), 10000, "false,9");
		assertTrue(answer, answer.contains("Show"));
	}

	@Test
	public void downloadIntoAMediaFolderThatIsAFileAnswersThatItIsUnavailable() throws Exception {
		start();
		// newFile creates an ordinary file, so mediaFolder names a path that cannot hold
		// downloads.
		host.bridge.exec("DownloadPlugin", "settings", "[\"{\\\"mediaFolder\\\":\\\"" + temp.newFile("media") + "\\\"}\"]");
		assertNotNull(host.await(download(torrent.infohash), 10000, "Папка для загрузок недоступна"));
	}
}
