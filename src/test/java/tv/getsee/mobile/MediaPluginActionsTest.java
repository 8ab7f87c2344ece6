/*
 * Drives MediaPlugin actions through the host's bridge and checks the text of each answer. A new
 * Host is built before each test and closed after it. Most checks go through call, which waits up
 * to 5 s for the answer and asserts that one came. Answers are matched as text, such as
 * true,1,["OK"] for a stored item and false,9,... for bad arguments. Actions that wait on a screen
 * or a page are started with exec instead. The test then steps the host, acts on the screen, and
 * awaits the string exec returned.
 */
package tv.getsee.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;
import android.widget.Button;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import tv.getsee.mobile.media.MediaPlugin;

@RunWith(HostRunner.class)
public class MediaPluginActionsTest {

	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/** The answer of one MediaPlugin call, within 5 s. */
	private String call(String action, String args, String... parts) throws Exception {
		// exec returns a string that await uses to find this call's answer, along with the
		// expected fragments. A null result means no matching answer came within 5 s. The assert
		// message then names the action and arguments that timed out.
		String answer = host.await(host.bridge.exec("MediaPlugin", action, args), 5000, parts);
		assertNotNull(action + " " + args, answer);
		return answer;
	}

	@Test
	public void itemsAreSetReadListedAndRemoved() throws Exception {
		call("setItem", "[\"static.url\",\"http://a/\"]", "true,1,[\"OK\"]");
		call("setItem", "[\"version\",\"7\"]", "true,1,[\"OK\"]");
		call("getItem", "[\"static.url\"]", "true,1,[\"http:\\/\\/a\\/\"]");
		// A key that was never set reads as a JSON null, not as an error.
		call("getItem", "[\"never-set\"]", "true,1,[null]");
		// getItems answers every stored key, and each expected key and value pair is given as its
		// own fragment.
		call("getItems", "[]", "\"version\":\"7\"", "\"static.url\":\"http:\\/\\/a\\/\"");
		call("removeItem", "[\"version\"]", "true,1,[\"OK\"]");
		call("getItem", "[\"version\"]", "true,1,[null]");
	}

	@Test
	public void analyticsEventsAnswerAndLogEventChecksItsArguments() throws Exception {
		// With no arguments, logEvent answers status 9 and its message, while the two ga events
		// answer OK.
		call("logEvent", "[]", "false,9,[\"StreamingMedia.logEvent has incorrect arguments\"]");
		call("gaLogEvent", "[\"Android:Test\",\"v\"]", "true,1,[\"OK\"]");
		call("gaBusinessEvent", "[\"item\",5,\"b1\",\"name\",\"Film\"]", "true,1,[\"OK\"]");
	}

	@Test
	public void saveLogsZipsTheReports() throws Exception {
		String answer = call("saveLogs", "[]", "true,1");
		// The regex keeps the text between [" and "], which is the zip's path, and unescapes its
		// slashes so ZipFile can open it.
		String path = answer.replaceAll(".*\\[\"(.*)\"].*", "$1").replace("\\/", "/");
		try (ZipFile zip = new ZipFile(path)) {
			assertNotNull(zip.getEntry("NetworkInfo.txt"));
			assertNotNull(zip.getEntry("FileTree.txt"));
		}
	}

	@Test
	public void defaultMediaFolderIsTheFirstStorage() throws Exception {
		String dir = Utils.getDefaultMediaDir(RuntimeEnvironment.getApplication()).getAbsolutePath();
		// The expected path is escaped the same way the answer escapes slashes.
		call("defaultMediaFolder", "[]", "true,1,[\"" + dir.replace("/", "\\/") + "\"]");
	}

	@Test
	public void selectDirPicksAStorageOrAFolder() throws Exception {
		// selectDir answers only after a button is pressed, so it is started with exec and awaited
		// later; here the path is empty and the flag false.
		String storage = host.bridge.exec("MediaPlugin", "selectDir", "[\"\",false]");
		host.run(300);
		// the screen turns while the chooser shows
		host.rotate();
		// The rotation comes first, so this checks that the chooser's confirm button still answers
		// the pending call with the default media dir afterwards.
		host.activities().get(0).findViewById(R.id.btnConfirm).performClick();
		String dir = Utils.getDefaultMediaDir(RuntimeEnvironment.getApplication()).getAbsolutePath().replace("/", "\\/");
		assertNotNull(host.await(storage, 5000, "true,1,[\"" + dir + "\"]"));

		String folder = host.bridge.exec("MediaPlugin", "selectDir", "[\"/tmp\",true]");
		host.run(300);
		// With /tmp and true, the first Button in the window's view tree is pressed, and it
		// answers /tmp itself.
		Host.find(host.activities().get(0).getWindow().getDecorView(), Button.class).performClick();
		assertNotNull(host.await(folder, 5000, "true,1,[\"\\/tmp\"]"));
	}

	@Test
	public void shareLinkAndGetAppsListFindNoAppsHere() throws Exception {
		// No app handles the share here, so shareLink answers status 7 with an error text and
		// getAppsList answers an empty list.
		call("shareLink", "[\"http://example.invalid/\"]", "false,7,[\"Нет приложения");
		call("getAppsList", "[1]", "true,1,[[]]");
	}

	@Test
	public void openUrlStartsTheBrowser() throws Exception {
		call("openUrl", "[\"https://example.org/\"]", "true,1,[\"OK\"]");
		call("openUrl", "[\"http://example.org/a\"]", "true,1,[\"OK\"]");
	}

	@Test
	public void deviceQueriesAnswer() throws Exception {
		call("isCurrentDeviceTv", "[]", "true,1,[false]");
		// The diagonal depends on the emulated screen, so only its form, a quoted decimal number,
		// is checked.
		assertTrue(call("getDeviceDiagonal", "[]", "true,1").matches(".*\\[\"[0-9.]+\"].*"));
	}

	@Test
	public void sendConstantsKeepsTheDevicePixelRatio() throws Exception {
		call("sendConstants", "[[\"2.5\"]]", "true,1");
		// The ratio is sent inside a nested array and read back from GetseeApp's constants.
		assertEquals("2.5", GetseeApp.getConstant("devicePixelRatio"));
	}

	@Test
	public void postbackJsonSetsTheUtmSourceAndGetPostbackDataReadsTheInstallId() throws Exception {
		// The UTM source comes from the GET_utm_source key of the JSON string. After stepping, it
		// sits in a static field and a postback_json file exists in the default media dir.
		host.bridge.exec("MediaPlugin", "postback_json", "[\"{\\\"GET_utm_source\\\":\\\"telegram\\\"}\"]");
		host.run(300);
		assertEquals("telegram", MediaPlugin.UTM_SOURCE);
		assertTrue(new File(Utils.getDefaultMediaDir(RuntimeEnvironment.getApplication()), "postback_json").exists());
		call("getPostbackData", "[]", "true,1,[4242]");
	}

	@Test
	public void minimizeAppMovesTheTaskBack() throws Exception {
		host.bridge.exec("MediaPlugin", "minimizeApp", "[]");
		host.run(100);
		// Robolectric's shadow of the main activity records the move to the back.
		assertTrue(org.robolectric.Shadows.shadowOf(host.main.get()).isTaskMovedToBack());
	}

	@Test
	public void vkLoginAnswersTheCodeAndLogoutDropsTheCookies() throws Exception {
		// The pending login answers the fourth argument with ?code=XYZ appended once the host
		// navigates to the blank page carrying that code.
		String login = host.bridge.exec("MediaPlugin", "vkLogEvent", "[null,null,\"123\",\"http://vk.invalid/auth\"]");
		host.run(300);
		host.navigate("https://oauth.vk.com/blank.html#code=XYZ");
		assertNotNull(host.await(login, 5000, "true,1,[\"http:\\/\\/vk.invalid\\/auth?code=XYZ\"]"));

		// A cookie set for vk.com before vkLogoutEvent is gone after it, so getCookie returns
		// null.
		CookieManager.getInstance().setCookie("https://vk.com", "a=b");
		host.bridge.exec("MediaPlugin", "vkLogoutEvent", "[]");
		host.run(100);
		assertEquals(null, CookieManager.getInstance().getCookie("https://vk.com"));
	}

	@Test
	public void playYoutubeOpensTheVideoAndChecksTheId() throws Exception {
		// An empty video id is refused with status 9.
		call("playYoutube", "[\"\"]", "false,9");
		host.bridge.exec("MediaPlugin", "playYoutube", "[\"abc\"]");
		String opened = null;
		// The host is stepped for up to 5 s, and any event that names youtube.com is kept. Only
		// the fact that one appeared is asserted.
		for (long end = System.currentTimeMillis() + 5000; opened == null && System.currentTimeMillis() < end; ) {
			for (String event : host.step()) {
				opened = event.contains("youtube.com") ? event : opened;
			}
		}
		assertNotNull(opened);
	}
}
