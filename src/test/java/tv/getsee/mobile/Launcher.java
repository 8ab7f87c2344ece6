package tv.getsee.mobile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start: the app under Robolectric, taking plugin calls on standard input, one a line,
 * "Plugin action [json args]", and printing what the plugins send back (as the page's JavaScript
 * would get it) and what the host did ("#" lines). "back" presses Back on the newest activity;
 * "navigate URL" plays the page's navigation to URL in the newest activity's web view; "loaded" tells
 * the main activity's web views (a banner's) that their pages have loaded; "click TEXT" taps what
 * shows TEXT in the newest activity; "tap ID" taps the notification ID; "rotate" makes the newest
 * activity again, as a rotation does. At the
 * end of input it goes on until nothing has happened for getsee.quietMillis (3000).
 */
@RunWith(HostRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
					for (String line; (line = in.readLine()) != null; ) {
						lines.add(line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				lines.add("\u0004");
			}
		});
		reader.setDaemon(true);
		reader.start();
		Host host = new Host();
		System.out.println("# GetSee started: " + host.main.get().getClass().getSimpleName() + " with MediaPlugin, DownloadPlugin, OrbotPlugin");
		long quiet = Long.getLong("getsee.quietMillis", 3000);
		long lastEvent = System.currentTimeMillis();
		boolean ended = false;
		while (!ended || System.currentTimeMillis() - lastEvent < quiet) {
			String line = ended ? null : lines.poll(20, TimeUnit.MILLISECONDS);
			if (line != null) {
				line = line.strip();
				lastEvent = System.currentTimeMillis();
				if (line.equals("\u0004")) {
					ended = true;
				} else if (line.equals("back")) {
					if (host.activities().isEmpty()) {
						System.out.println("# no activity to go back from");
					} else {
						host.activities().get(host.activities().size() - 1).onBackPressed();
					}
				} else if (line.equals("rotate")) {
					if (host.activities().isEmpty()) {
						System.out.println("# no activity to rotate");
					} else {
						host.rotate();
					}
				} else if (line.equals("loaded")) {
					host.loaded();
				} else if (line.startsWith("click ")) {
					String text = line.substring(6).trim();
					if (!host.click(text)) {
						System.out.println("# nothing shows " + text);
					}
				} else if (line.startsWith("tap ")) {
					String id = line.substring(4).trim();
					if (!host.tap(Integer.parseInt(id))) {
						System.out.println("# no notification " + id);
					}
				} else if (line.startsWith("navigate ")) {
					host.navigate(line.substring(9).trim());
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					String[] call = line.split("\\s+", 3);
					host.bridge.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
				}
			} else if (ended) {
				Thread.sleep(20);
			}
			for (String event : host.step()) {
				System.out.println("# " + event);
				lastEvent = System.currentTimeMillis();
			}
			for (String message : host.bridge.take()) {
				System.out.println(message);
				lastEvent = System.currentTimeMillis();
			}
		}
	}
}
