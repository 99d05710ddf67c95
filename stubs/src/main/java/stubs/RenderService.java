package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the render service the image plugin posts to: POST /render with the form fields url, width
 * and height answers a PNG screenshot of that page, taken by Debian's headless chromium (CHROMIUM overrides
 * /usr/bin/chromium). Usage: RenderService [port], 0 or none for a free port; it prints the port it serves.
 */
public class RenderService {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/render", RenderService::render);
		server.start();
		return server;
	}

	static void render(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				answer(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> form = parseForm(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
			String url = form.get("url");
			if (url == null || url.isEmpty()) {
				answer(exchange, 400, "text/plain", "the form field url is required".getBytes(StandardCharsets.UTF_8));
				return;
			}
			int width = Integer.parseInt(form.getOrDefault("width", "940"));
			int height = Integer.parseInt(form.getOrDefault("height", "520"));
			byte[] png = screenshot(url, width, height);
			if (png == null) {
				answer(exchange, 502, "text/plain", ("chromium could not render " + url).getBytes(StandardCharsets.UTF_8));
			} else {
				answer(exchange, 200, "image/png", png);
			}
		} catch (Exception e) {
			answer(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static byte[] screenshot(String url, int width, int height) throws IOException, InterruptedException {
		File dir = Files.createTempDirectory("render").toFile();
		File png = new File(dir, "page.png");
		try {
			List<String> command = Arrays.asList(System.getenv().getOrDefault("CHROMIUM", "/usr/bin/chromium"),
					"--headless", "--no-sandbox", "--disable-gpu", "--disable-quic", "--disable-background-networking",
					"--disable-component-update", "--disable-sync", "--no-first-run", "--hide-scrollbars",
					"--user-data-dir=" + new File(dir, "profile"), "--window-size=" + width + "," + height,
					"--screenshot=" + png, url);
			Process chromium = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File(dir, "chromium.log")).start();
			if (!chromium.waitFor(60, TimeUnit.SECONDS)) {
				chromium.destroyForcibly();
			}
			return png.length() > 0 ? Files.readAllBytes(png.toPath()) : null;
		} finally {
			FileUtils.deleteQuietly(dir);
		}
	}

	static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(server.getAddress().getPort());
	}
}
