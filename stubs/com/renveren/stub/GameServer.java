/*
 * Stand-in for the game's server: serves the files under a folder (the game's JSON, the banner
 * images, icons and apks) and records each tap that BannerClick.php receives in FOLDER/clicks.txt.
 * Run by hand: java stubs/com/renveren/stub/GameServer.java FOLDER PORT
 */
package com.renveren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

public class GameServer {
	public static final String CLICK_PATH = "/gm/android/aloneCommon/BannerClick.php";
	public static final String CLICKS_FILE = "clicks.txt";

	public static HttpServer start(Path folder, int port) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if (exchange.getRequestURI().getPath().equals(CLICK_PATH)) {
					recordClick(root, exchange.getRequestURI().getRawQuery());
					answer(exchange, 200, new byte[0]);
					return;
				}
				Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
				if (!file.startsWith(root) || !Files.isRegularFile(file)) {
					answer(exchange, 404, new byte[0]);
				} else {
					answer(exchange, 200, Files.readAllBytes(file));
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static synchronized void recordClick(Path root, String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String line = String.join("\t", params.get("gameid"), params.get("channelid"), params.get("type"),
				params.get("name")) + "\n";
		Files.write(root.resolve(CLICKS_FILE), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Game server stand-in on 127.0.0.1:" + args[1] + " serving " + args[0]);
	}
}
