// Stand-in for the settings-share server (sharing/uploadSetting.php and sharing/getSetting.php),
// for tests and local runs; written from the client code (SettingsManager, ShareHelper).
// Keeps what is uploaded in memory, listens on 127.0.0.1 only. Run: java stubs/ShareServer.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShareServer {
	private final Map<String, String> stored = new ConcurrentHashMap<>();
	private final HttpServer server;

	/** port 0 takes any free port */
	public ShareServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// upload: id=<key>.xml&content=<data> -> "OK"
		server.createContext("/sharing/uploadSetting.php", exchange -> {
			Map<String, String> form = readForm(exchange);
			String id = form.get("id"), content = form.get("content");
			if (id == null || content == null) { answer(exchange, "FAIL"); return; }
			stored.put(id, content);
			answer(exchange, "OK");
		});
		// download: id=<key> (without ".xml") -> "OK\n<data>", unknown key -> "FAIL"
		server.createContext("/sharing/getSetting.php", exchange -> {
			String content = stored.get(readForm(exchange).get("id") + ".xml");
			if (content == null) { answer(exchange, "FAIL"); return; }
			// the client takes only a first line of three characters holding OK, so a byte order mark
			// leads it; the client undoes the backslash escapes
			answer(exchange, "\uFEFFOK\n" + content.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'"));
		});
	}

	public void start() { server.start(); }

	public void stop() { server.stop(0); }

	public int getPort() { return server.getAddress().getPort(); }

	/** the base URL the client takes in the system property metronomerous.shareUrl */
	public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/sharing/"; }

	private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
	}

	public static void main(String[] args) throws IOException {
		ShareServer shareServer = new ShareServer(Integer.parseInt(args[0]));
		shareServer.start();
		System.out.println("Share stand-in at " + shareServer.getBaseUrl());
	}
}
