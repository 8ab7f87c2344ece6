/*
 * Plays and downloads a generated torrent through MediaPlugin and DownloadPlugin and checks what
 * reaches the player. Each setUp builds a TorrentFixture under a new share number and names its
 * swarm folder in the jlibtorrent.swarm system property. It serves the .torrent files with
 * MirrorServer and stores that server's address as static.url before any play. Most tests get an
 * open player from streamToPlayer. Others download first or make the media folder unusable.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.MirrorServer;
import tv.getsee.mobile.media.AudioStreamActivity;
import tv.getsee.mobile.media.VLCPlayerActivity;

@RunWith(HostRunner.class)
public class StreamTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * count is static and grows across tests in the JVM. Each test gets its own share number (101,
	 * 102, …) and file folder (Film101, …).
	 */
	private static int count;
	private int share;
	private TorrentFixture torrent;
	private HttpServer mirror;
	private Host host;

	@Before
	public void setUp() throws Exception {
		share = 100 + ++count;
		// There are two files of 50,000 and 90,000 bytes in 16,384-byte pieces, 140,000 bytes in
		// all, which makes nine pieces.
		torrent = new TorrentFixture(temp.getRoot(), "Film" + share, 16384, 50000, 90000);
		System.setProperty("jlibtorrent.swarm", torrent.swarm.getPath());
		mirror = MirrorServer.start(torrent.mirror, 0);
		host = new Host();
		host.bridge.exec("MediaPlugin", "setItem", "[\"static.url\",\"http://127.0.0.1:" + mirror.getAddress().getPort() + "/\"]");
	}

	@After
	public void tearDown() {
		host.close();
		mirror.stop(0);
	}

	private String playVideo() {
		// fileIndex 1 picks the second file, ep2.mp4, of 90,000 bytes.
		return playVideo(",\\\"fileIndex\\\":1");
	}

	/** playVideo of the share, with the given share fields added. */
	private String playVideo(String fields) {
		// The share is a JSON object inside a JSON string inside the JSON argument array, so its
		// quotes are escaped twice.
		return host.bridge.exec("MediaPlugin", "playVideo", "[\"{\\\"baseUrl\\\":\\\"http://x\\\"}\",null,\"{\\\"infohash\\\":\\\""
				+ torrent.infohash + "\\\",\\\"shareId\\\":" + share + fields + ",\\\"attrs\\\":{\\\"rusName\\\":\\\"Film\\\"}}\",\"android_player\"]");
	}

	/** playVideo, progress up to true, then adsFinished opens the player: returns it. */
	private Activity streamToPlayer() throws Exception {
		String play = playVideo();
		// The same call answers more than once: first [0] followed by true, then [true] followed
		// by false. Only after both is adsFinished sent.
		assertNotNull(host.await(play, 10000, "true,1,[0],true"));
		assertNotNull(host.await(play, 20000, "true,1,[true],false"));
		host.bridge.exec("MediaPlugin", "adsFinished", "[]");
		long end = System.currentTimeMillis() + 10000;
		while (host.activities().isEmpty() && System.currentTimeMillis() < end) {
			host.await(1, 100);
		}
		return host.activities().get(0);
	}

	private static byte[] get(String url, String range) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null) {
			connection.setRequestProperty("Range", range);
		}
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void playVideoStreamsTheFileToThePlayer() throws Exception {
		Activity player = streamToPlayer();
		assertEquals(VLCPlayerActivity.class, player.getClass());
		String url = player.getIntent().getStringExtra(VLCPlayerActivity.VIDEO_URL);
		byte[] file = torrent.content(1);
		assertArrayEquals(file, get(url, null));
		// The Range bytes=40000- must return the file from offset 40,000 to its end, which is
		// 50,000 of the 90,000 bytes.
		assertArrayEquals(Arrays.copyOfRange(file, 40000, file.length), get(url, "bytes=40000-"));
	}

	@Test
	public void thePlayersResultStoresThePosition() throws Exception {
		Activity player = streamToPlayer();
		host.run(1500);
		player.onBackPressed();
		host.run(500);
		String position = host.await(host.bridge.exec("MediaPlugin", "getItem", "[\"play-position\"]"), 5000, "true,1");
		// The regex takes the number stored under the share id and then file 1, in the escaped
		// JSON, and it must start with 1–9. If nothing matches, replaceAll leaves the whole
		// answer, which fails the digits check.
		assertTrue(position, position.replaceAll(".*\\\\\"" + share + "\\\\\":\\{\\\\\"1\\\\\":([1-9][0-9]*)}.*", "$1").matches("[0-9]+"));
	}

	@Test
	public void cancelPlayStopsTheStream() throws Exception {
		String url = streamToPlayer().getIntent().getStringExtra(VLCPlayerActivity.VIDEO_URL);
		host.bridge.exec("MediaPlugin", "cancelPlay", "[]");
		int status = 200;
		// getResponseCode returns 404 without throwing, so the loop ends as soon as the stream
		// stops answering 200.
		for (long end = System.currentTimeMillis() + 5000; status == 200 && System.currentTimeMillis() < end; ) {
			host.run(200);
			status = ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		}
		assertEquals(404, status);
	}

	/** The whole torrent downloads, as content of that type. */
	private void download(int type) throws Exception {
		String progress = host.bridge.exec("DownloadPlugin", "initialize", "[\"{}\"]");
		host.bridge.exec("DownloadPlugin", "download", "[\"{\\\"infohash\\\":\\\"" + torrent.infohash
				+ "\\\",\\\"attrs\\\":\\\"{\\\\\\\"fileShare\\\\\\\":" + share + ",\\\\\\\"type\\\\\\\":" + type + ",\\\\\\\"rusName\\\\\\\":\\\\\\\"Film\\\\\\\"}\\\"}\"]");
		// The progress answer must name this infohash with state 5 and progress 1.
		assertNotNull(host.await(progress, 20000, torrent.infohash, "\"state\":5,\"progress\":1,"));
	}

	/** A stream that can't start (its media folder is a file) answers an error and no longer waits. */
	@Test
	public void aStreamThatCannotStartAnswersAnError() throws Exception {
		// A plain file named media is given as mediaFolder, so the stream cannot create its folder
		// there.
		java.io.File notAFolder = temp.newFile("media");
		host.bridge.exec("MediaPlugin", "setItem", "[\"profile-opts\",\"{\\\"mediaFolder\\\":\\\"" + notAFolder + "\\\"}\"]");
		assertNotNull(host.await(playVideo(), 20000, "false,9,[0]"));
	}

	@Test
	public void playVideoOfAFinishedDownloadPlaysTheFile() throws Exception {
		download(1);
		// A finished download answers [false] and hands the player a file: URI, whose bytes must
		// equal ep2.mp4.
		assertNotNull(host.await(playVideo(), 10000, "true,1,[false]"));
		host.run(500);
		String url = host.activities().get(0).getIntent().getStringExtra(VLCPlayerActivity.VIDEO_URL);
		assertEquals("file", android.net.Uri.parse(url).getScheme());
		assertArrayEquals(torrent.content(1), java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(url).getPath()).toPath()));
	}

	/** A downloaded folder of another kind (a magazine) is offered to other apps, from where it lies. */
	@Test
	public void playVideoOfAFinishedDownloadOfAnotherKindOffersItsFolder() throws Exception {
		download(6);
		playVideo("");
		Intent chooser = null;
		// Main-looper tasks are run every 100 ms until an activity start is recorded, for up to 5
		// s.
		for (long end = System.currentTimeMillis() + 5000; chooser == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		}
		assertNotNull(chooser);
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, offered.getAction());
		assertTrue(offered.getData().getPath(), new java.io.File(offered.getData().getPath()).isDirectory());
		// The offered data is the downloaded folder itself, named after the torrent.
		assertTrue(offered.getData().getPath().endsWith("/" + torrent.name));
	}

	@Test
	public void playAudioOpensThePlayerAndAnEmptyUrlIsAnError() throws Exception {
		assertNotNull(host.await(host.bridge.exec("MediaPlugin", "playAudio", "[\"\"]"), 5000, "false,9"));
		// Port 1 is not reached here; the test only checks that the audio screen opens.
		host.bridge.exec("MediaPlugin", "playAudio", "[\"http://127.0.0.1:1/song.mp3\"]");
		host.run(500);
		assertEquals(AudioStreamActivity.class, host.activities().get(0).getClass());
	}
}
