/*
 * Stand-in for the HuiCat backend, which is not served. A plain stand-in, no rebuilt backend: a
 * local HTTP server (127.0.0.1, port from the system property backend.port, default 8080) that
 * answers GET and POST for /<name>.json with the asset file <name>.json (directory from the system
 * property backend.assets, default src/main/assets), 404 otherwise, and prints each request with
 * its query and form fields, so a run shows what the app sent. For runs on the JVM (Robolectric).
 */
package com.pelmelio.huicat.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backend stand-in: serves the asset JSON files and prints the requests.
 */
public class BackendStandIn implements HttpHandler {

	private final HttpServer server;

	private final File assetsDir;

	private BackendStandIn(HttpServer server, File assetsDir) {
		this.server = server;
		this.assetsDir = assetsDir;
	}

	/**
	 * Starts the server and returns it.
	 */
	public static BackendStandIn start() throws IOException {
		int port = Integer.parseInt(System.getProperty("backend.port", "8080"));
		File assetsDir = new File(System.getProperty("backend.assets", "src/main/assets"));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		BackendStandIn backend = new BackendStandIn(server, assetsDir);
		server.createContext("/", backend);
		server.start();
		System.out.println("[backend] serving " + assetsDir.getAbsolutePath() + " on http://127.0.0.1:" + port + "/");
		return backend;
	}

	/**
	 * Stops the server.
	 */
	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");

		StringBuilder line = new StringBuilder("[backend] ").append(method).append(' ').append(path);
		if (query != null) {
			line.append(" query=").append(decodeForm(query));
		}
		if (body.length() > 0) {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.contains("x-www-form-urlencoded")) {
				line.append(" form=").append(decodeForm(body));
			} else {
				line.append(" body=").append(body);
			}
		}
		System.out.println(line);

		File file = new File(assetsDir, path.substring(1));
		if (!("GET".equals(method) || "POST".equals(method))
				|| !path.matches("/[^/]+\\.json") || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	/** Decodes a=1&b=2 into its fields. */
	private static Map<String, String> decodeForm(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : form.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

}
