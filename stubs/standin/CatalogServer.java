// Stand-in for the catalog API (BuildConstants.CatalogServletHost): answers {"data": ...} from the
// JSON files of a folder the user gives:
//   /m/catalog/anthologies              anthologies.json {"sections":[{"items":[...]}],"slides":[...]};
//                                       with text=..., only the items whose rusName holds it
//   /profile/subscriptions/form         subscriptions.json {"subscriptions":{...}}
//   /profile/notifications/anthologies  new-anthologies.json {"newAnthologies":[...]}
//   /m/catalog/data/item/core?id=ID     items/ID.json
//   /m/statistics/ads                   takes ad statistics (printed), answers 200
// Start: CatalogServer <folder> [port, 8091]
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogServer {

	private static final Map<String, String> FILES = new HashMap<>();

	/** The query of each ad statistic taken, oldest first. */
	public static final List<String> STATISTICS = Collections.synchronizedList(new ArrayList<String>());

	static {
		FILES.put("/m/catalog/anthologies", "anthologies.json");
		FILES.put("/profile/subscriptions/form", "subscriptions.json");
		FILES.put("/profile/notifications/anthologies", "new-anthologies.json");
	}

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String name = path.equals("/m/catalog/data/item/core") ? "items/" + query.get("id") + ".json" : FILES.get(path);
			byte[] body = null;
			int status = 404;
			if (path.equals("/m/statistics/ads")) {
				System.out.println("ad statistics: " + raw);
				STATISTICS.add(raw);
				status = 200;
			} else if (name != null && new File(folder, name).isFile()) {
				try {
					JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
					if (query.get("text") != null && data.has("sections")) {
						for (int i = 0; i < data.getJSONArray("sections").length(); i++) {
							JSONObject section = data.getJSONArray("sections").getJSONObject(i);
							JSONArray found = new JSONArray();
							for (int j = 0; j < section.getJSONArray("items").length(); j++) {
								JSONObject item = section.getJSONArray("items").getJSONObject(j);
								if (item.optString("rusName").toLowerCase().contains(query.get("text").toLowerCase())) {
									found.put(item);
								}
							}
							section.put("items", found);
						}
					}
					body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
					status = 200;
				} catch (JSONException e) {
					status = 500;
				}
			}
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			MirrorServer.reply(exchange, status, body);
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8091);
		System.out.println("catalog of " + args[0] + " on http://127.0.0.1:" + server.getAddress().getPort());
	}
}
