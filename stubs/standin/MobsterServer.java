// Stand-in for the Mobster ad server (Mobster.BASE_URL, https): on loopback with a self-signed
// certificate for 127.0.0.1, kept in <folder>/mobster.jks (password "mobster"), which a client trusts
// (javax.net.ssl.trustStore). It answers GET /app/ssp/inline and /app/ssp/flex with inline.json and
// flex.json of the folder (the banner's metadata: height, close_delay, position, scroll, close_pos,
// resource, banner_data, close_url), /ud/app with 204, any other path with that file of the folder,
// and keeps (REQUESTS) and prints every request's path and query.
// Start: MobsterServer <folder> [port, 8093]; the app with -Dmobster.baseUrl=https://127.0.0.1:<port>/
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class MobsterServer {

	public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

	/** The server's key and certificate, made by keytool on first use. */
	public static File keyStore(File folder) throws IOException, InterruptedException {
		File jks = new File(folder, "mobster.jks");
		if (!jks.exists()) {
			new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", jks.getPath(), "-storepass", "mobster", "-keypass", "mobster", "-alias", "mobster",
					"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "3650")
					.inheritIO().start().waitFor();
		}
		return jks;
	}

	/** An SSL context with the server's key, which also trusts the server's certificate. */
	public static SSLContext context(File folder) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore(folder))) {
			store.load(in, "mobster".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "mobster".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	public static HttpsServer start(final File folder, int port) throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(context(folder)));
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String request = path + "?" + exchange.getRequestURI().getRawQuery();
			REQUESTS.add(request);
			System.out.println("mobster request: " + request);
			File file = new File(folder, path.startsWith("/app/ssp/") ? path.substring(9) + ".json" : path.substring(1));
			byte[] body = path.equals("/ud/app") || !file.isFile() ? null : Files.readAllBytes(file.toPath());
			MirrorServer.reply(exchange, path.equals("/ud/app") ? 204 : body == null ? 404 : 200, body);
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpsServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8093);
		System.out.println("mobster ads of " + args[0] + " on https://127.0.0.1:" + server.getAddress().getPort()
				+ "/ (trust store " + keyStore(new File(args[0])) + ")");
	}
}
