package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the web service that the webservice plugin and ws-collector query. It serves each table
 * {@code <data dir>/<name>.csv} (header cells {@code column:TYPE}, plain comma-separated cells, an empty cell is
 * null) at {@code http://127.0.0.1:<port>/<name>} and answers the collector's
 * {@code {"header":[{"name","type"}],"data":[[...]]}} JSON with the rows whose columns equal the request's
 * parameters (query string and form body, names matched without case; other parameters are ignored). When the
 * data dir holds {@code users.properties} (user=password), every request needs one of those users by HTTP Basic
 * authentication. Usage: {@code DataService [port] [data dir]} (defaults 8081 and stubs/data/web).
 */
public class DataService {
	private final Path dataDir;
	private final Properties users = new Properties();

	public DataService(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		Path usersFile = dataDir.resolve("users.properties");
		if (Files.exists(usersFile)) {
			try (Reader reader = Files.newBufferedReader(usersFile)) {
				users.load(reader);
			}
		}
	}

	public static HttpServer start(int port, Path dataDir) throws IOException {
		DataService service = new DataService(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", service::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
				Paths.get(args.length > 1 ? args[1] : "stubs/data/web"));
		System.out.println("data service on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!users.isEmpty() && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"data\"");
				reply(exchange, 401, "{\"error\":\"authentication required\"}");
				return;
			}
			String name = exchange.getRequestURI().getPath().replaceFirst("^/", "");
			Path table = dataDir.resolve(name + ".csv");
			if (!name.matches("[\\w-]+") || !Files.exists(table)) {
				reply(exchange, 404, "{\"error\":\"no table " + name + "\"}");
				return;
			}
			Map<String, String> params = new LinkedHashMap<>();
			addParams(params, exchange.getRequestURI().getRawQuery());
			try (InputStream body = exchange.getRequestBody()) {
				addParams(params, new String(body.readAllBytes(), StandardCharsets.UTF_8));
			}
			reply(exchange, 200, new Gson().toJson(select(table, params)));
		} catch (RuntimeException e) {
			reply(exchange, 500, new Gson().toJson(Map.of("error", String.valueOf(e))));
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		return pair.length == 2 && pair[1].equals(users.getProperty(pair[0]));
	}

	private static void addParams(Map<String, String> params, String form) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] nameValue = pair.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).toLowerCase(),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** The table's header and the rows whose cells equal every parameter that names a column. */
	static Map<String, Object> select(Path table, Map<String, String> params) throws IOException {
		List<String> lines = Files.readAllLines(table).stream().filter(line -> !line.isBlank()).toList();
		String[] columns = lines.get(0).split(",");
		List<Map<String, String>> header = new ArrayList<>();
		for (String column : columns) {
			String[] nameType = column.trim().split(":", 2);
			header.add(Map.of("name", nameType[0], "type", nameType.length > 1 ? nameType[1] : "TEXT"));
		}
		List<List<Object>> data = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split(",", -1);
			boolean matches = true;
			List<Object> row = new ArrayList<>();
			for (int i = 0; i < header.size(); i++) {
				String cell = i < cells.length ? cells[i].trim() : "";
				String wanted = params.get(header.get(i).get("name").toLowerCase());
				matches &= wanted == null || wanted.equals(cell);
				row.add(value(cell, header.get(i).get("type")));
			}
			if (matches) {
				data.add(row);
			}
		}
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("header", header);
		result.put("data", data);
		return result;
	}

	private static Object value(String cell, String type) {
		if (cell.isEmpty()) {
			return null;
		}
		switch (type) {
		case "INTEGER":
			return Long.valueOf(cell);
		case "DECIMAL":
			return new BigDecimal(cell);
		default:
			return cell;
		}
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
