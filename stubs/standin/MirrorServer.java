// Stand-in for the torrent mirror (the server of the DB property static.url): serves
// GET /AB/CD/<INFOHASH>.z from a folder of .torrent files, each found by its info hash.
// Start: MirrorServer <folder> [port, 8092]; then setItem static.url http://127.0.0.1:<port>/
package standin;

import com.frostwire.jlibtorrent.TorrentInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class MirrorServer {

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().replaceAll(".*/", "");
			byte[] body = null;
			File[] files = folder.listFiles();
			for (File f : files == null ? new File[0] : files) {
				try {
					if (f.getName().endsWith(".torrent") && name.equalsIgnoreCase(new TorrentInfo(f).infoHash().toHex() + ".z")) {
						body = Files.readAllBytes(f.toPath());
					}
				} catch (IllegalArgumentException e) {
					// not a torrent
				}
			}
			reply(exchange, body == null ? 404 : 200, body);
		});
		server.start();
		return server;
	}

	/** Answers status with body (null: none); the stand-in servers' way to answer. */
	static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8092);
		System.out.println("mirror of " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
