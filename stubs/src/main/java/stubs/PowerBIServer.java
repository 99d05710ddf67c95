package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the Power BI service that the powerbi-poc plugin calls at fixed HTTPS hosts, which this machine
 * can't reach: the token endpoint of login.windows.net (POST /common/oauth2/token, password grant checked against
 * users.tsv: username, password, client_id) and the REST API of api.powerbi.com (GET /v1.0/myorg/groups, and under
 * /v1.0/myorg or /v1.0/myorg/groups/{id}: /dashboards, /dashboards/{id}/tiles, /dashboards/{id}/tiles/{id},
 * /reports, /datasets), which needs the Bearer token the endpoint gave.
 *
 * Its data folder (stubs/data/powerbi) holds users.tsv, workspaces.json (per workspace id, "me" being the personal
 * one: name, datasets, reports, dashboards with their tiles) and each dataset's tables as
 * datasets/{dataset id}/{schema}.{table}.tsv. A tile that names a table, the columns it groups by ("rows") and its
 * measures ("values": Sum, Count, Average, Min or Max of a column) gets embed data computed from that table's rows:
 * Base64 of {"type", "config" (the selected columns), "tileDataBinaryBase64Encoded" (gzip of the data shape)}.
 *
 * The hosts are reached through JVM settings, never the machine's hosts file: {@link #clientOptions} writes, in a
 * work folder, a key pair for both names made with the JDK's keytool, a trust store with its certificate, a hosts
 * file mapping both names to the address this server binds, and the windows-host.jar agent ({@link WindowsHost}),
 * and returns the JVM options that use them. Every request is printed on stdout with the status it got.
 *
 * Usage: java -cp target/classes:$(cat target/classpath.txt) stubs.PowerBIServer stubs/data/powerbi work [address [port]]
 */
public class PowerBIServer {
	public static final String LOGIN_HOST = "login.windows.net";
	public static final String API_HOST = "api.powerbi.com";
	private static final String RESOURCE = "https://analysis.windows.net/powerbi/api";
	private static final String STORE_PASSWORD = "changeit";
	private static final Pattern API = Pattern.compile("/v1\\.0/myorg(?:/groups/([\\w-]+))?(/.*)?");
	private static final Pattern MEASURE = Pattern.compile("(Sum|Count|Average|Min|Max)\\((\\w+)\\)");
	private static final int TEXT = 2048;
	private static final int INTEGER = 3;
	private static final int DECIMAL = 1;

	private final HttpsServer server;
	private final File data;
	private final JsonObject workspaces;
	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	private static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public PowerBIServer(File data, File work, String address, int port) throws Exception {
		this.data = data;
		try (Reader reader = Files.newBufferedReader(new File(data, "workspaces.json").toPath(), UTF_8)) {
			workspaces = JsonParser.parseReader(reader).getAsJsonObject();
		}
		List<String[]> userRows = readTsv(new File(data, "users.tsv"));
		for (String[] user : userRows.subList(1, userRows.size())) {
			users.put(user[0], user);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(work, "powerbi-server.p12"))) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Writes into work what a client JVM needs to reach this server at address (kept when already there), and
	 * returns the JVM options that point the JVM at it.
	 */
	public static List<String> clientOptions(File work, String address) throws Exception {
		work.mkdirs();
		File keyStore = new File(work, "powerbi-server.p12");
		File trustStore = new File(work, "powerbi-trust.p12");
		if (!keyStore.exists()) {
			Web.keytool("-genkeypair", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD,
					"-alias", "powerbi", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=" + API_HOST,
					"-ext", "SAN=dns:" + LOGIN_HOST + ",dns:" + API_HOST);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				keys.load(in, STORE_PASSWORD.toCharArray());
			}
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry("powerbi", keys.getCertificate("powerbi"));
			try (OutputStream out = Files.newOutputStream(trustStore.toPath())) {
				trust.store(out, STORE_PASSWORD.toCharArray());
			}
		}
		File hosts = new File(work, "hosts");
		Files.write(hosts.toPath(), (address + " " + LOGIN_HOST + " " + API_HOST + "\n").getBytes(UTF_8));
		return Arrays.asList("-Djdk.net.hosts.file=" + hosts.getAbsolutePath(),
				"-Djavax.net.ssl.trustStore=" + trustStore.getAbsolutePath(),
				"-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
				"-javaagent:" + WindowsHost.writeAgentJar(work).getAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		JsonElement answer;
		int status = 200;
		try {
			if (host.equals(LOGIN_HOST) && path.equals("/common/oauth2/token") && method.equals("POST")) {
				answer = token(exchange);
			} else if (host.equals(API_HOST) && method.equals("GET") && API.matcher(path).matches()) {
				answer = api(exchange, path);
			} else {
				throw new Failure(404, "No such resource");
			}
		} catch (Failure e) {
			status = e.status;
			answer = new JsonObject();
			answer.getAsJsonObject().addProperty("error", e.getMessage());
		} catch (RuntimeException | IOException e) {
			status = 500;
			answer = new JsonObject();
			answer.getAsJsonObject().addProperty("error", String.valueOf(e));
		}
		byte[] body = answer.toString().getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println(method + " https://" + host + path + " " + status);
	}

	private JsonElement token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] parts = pair.split("=", 2);
			form.put(URLDecoder.decode(parts[0], UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
		}
		if (!"password".equals(form.get("grant_type"))) {
			throw new Failure(400, "unsupported_grant_type: " + form.get("grant_type"));
		}
		if (!RESOURCE.equals(form.get("resource"))) {
			throw new Failure(400, "invalid_resource: " + form.get("resource"));
		}
		String[] user = users.get(form.get("username"));
		if (user == null || !user[1].equals(form.get("password"))) {
			throw new Failure(400, "invalid_grant: wrong user name or password");
		}
		if (!user[2].equals(form.get("client_id"))) {
			throw new Failure(400, "invalid_client: application " + form.get("client_id") + " not found");
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, user[0]);
		JsonObject answer = new JsonObject();
		answer.addProperty("token_type", "Bearer");
		answer.addProperty("resource", RESOURCE);
		answer.addProperty("access_token", token);
		return answer;
	}

	private JsonElement api(HttpExchange exchange, String path) throws IOException {
		String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) {
			throw new Failure(403, "A valid Bearer token is needed");
		}
		Matcher matcher = API.matcher(path);
		matcher.matches();
		String workspaceId = matcher.group(1) == null ? "me" : matcher.group(1);
		String[] parts = String.valueOf(matcher.group(2)).split("/");
		if (matcher.group(1) == null && "/groups".equals(matcher.group(2))) {
			JsonArray groups = new JsonArray();
			for (Map.Entry<String, JsonElement> workspace : workspaces.entrySet()) {
				if (!workspace.getKey().equals("me")) {
					groups.add(item(workspace.getValue().getAsJsonObject(), "id", workspace.getKey(), "name", null));
				}
			}
			return list(groups);
		}
		JsonObject workspace = find(workspaces, workspaceId, "Workspace");
		String appUrl = "https://app.powerbi.com/groups/" + workspaceId;
		JsonArray items = new JsonArray();
		if (parts.length == 2 && parts[1].equals("datasets")) {
			for (JsonElement dataset : workspace.getAsJsonArray("datasets")) {
				items.add(item(dataset.getAsJsonObject(), "id", null, "name", null, "addRowsAPIEnabled", false));
			}
		} else if (parts.length == 2 && parts[1].equals("reports")) {
			for (JsonElement report : workspace.getAsJsonArray("reports")) {
				String id = report.getAsJsonObject().get("id").getAsString();
				items.add(item(report.getAsJsonObject(), "id", null, "name", null, "embedUrl", appUrl + "/reports/" + id,
						"datasetId", null));
			}
		} else if (parts.length == 2 && parts[1].equals("dashboards")) {
			for (JsonElement dashboard : workspace.getAsJsonArray("dashboards")) {
				String id = dashboard.getAsJsonObject().get("id").getAsString();
				items.add(item(dashboard.getAsJsonObject(), "id", null, "displayName", null, "embedUrl",
						appUrl + "/dashboards/" + id));
			}
		} else if ((parts.length == 4 || parts.length == 5) && parts[1].equals("dashboards") && parts[3].equals("tiles")) {
			JsonObject dashboard = find(workspace.getAsJsonArray("dashboards"), parts[2], "Dashboard");
			String dashboardUrl = appUrl + "/dashboards/" + parts[2];
			if (parts.length == 5) {
				JsonObject tile = find(dashboard.getAsJsonArray("tiles"), parts[4], "Tile");
				return item(tile, "id", null, "title", null, "subTitle", null, "embedUrl", dashboardUrl + "/tiles/" + parts[4],
						"embedData", embedData(tile));
			}
			for (JsonElement tile : dashboard.getAsJsonArray("tiles")) {
				String id = tile.getAsJsonObject().get("id").getAsString();
				items.add(item(tile.getAsJsonObject(), "id", null, "title", null, "subTitle", null, "embedUrl",
						dashboardUrl + "/tiles/" + id));
			}
		} else {
			throw new Failure(404, "No such resource: " + path);
		}
		return list(items);
	}

	private static JsonObject list(JsonArray items) {
		JsonObject list = new JsonObject();
		list.add("value", items);
		return list;
	}

	/**
	 * An API item of stored: each key with its given value, or the stored value where the given one is null.
	 */
	private static JsonObject item(JsonObject stored, Object... keysAndValues) {
		JsonObject item = new JsonObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			String key = (String) keysAndValues[i];
			Object value = keysAndValues[i + 1];
			if (value == null) {
				if (stored.has(key)) {
					item.add(key, stored.get(key));
				}
			} else if (value instanceof Boolean) {
				item.addProperty(key, (Boolean) value);
			} else {
				item.addProperty(key, value.toString());
			}
		}
		return item;
	}

	private static JsonObject find(JsonObject objects, String id, String kind) {
		if (!objects.has(id)) {
			throw new Failure(404, kind + " " + id + " not found");
		}
		return objects.getAsJsonObject(id);
	}

	private static JsonObject find(JsonArray objects, String id, String kind) {
		for (JsonElement object : objects) {
			if (object.getAsJsonObject().get("id").getAsString().equals(id)) {
				return object.getAsJsonObject();
			}
		}
		throw new Failure(404, kind + " " + id + " not found");
	}

	/**
	 * The tile's embed data. Only a tile that names a table has a config and data: its rows grouped by the tile's
	 * "rows" columns (in sorted order), with one calculation per measure of "values".
	 */
	String embedData(JsonObject tile) throws IOException {
		JsonObject embed = new JsonObject();
		embed.addProperty("type", tile.get("type").getAsInt());
		if (tile.has("table")) {
			List<String[]> table = readTsv(new File(data, "datasets/" + tile.get("dataset").getAsString() + "/"
					+ tile.get("table").getAsString() + ".tsv"));
			List<String> header = Arrays.asList(table.get(0));
			List<String[]> rows = table.subList(1, table.size());
			String entity = tile.get("table").getAsString().replaceFirst("^[^.]*\\.", "");

			JsonArray columns = new JsonArray();
			JsonArray selects = new JsonArray();
			List<Integer> groupBy = new ArrayList<>();
			for (JsonElement column : tile.getAsJsonArray("rows")) {
				int index = columnIndex(header, column.getAsString());
				groupBy.add(index);
				columns.add(column(entity + "." + header.get(index), typeOf(rows, index)));
				JsonObject source = new JsonObject();
				source.addProperty("Entity", entity);
				source.addProperty("Property", header.get(index));
				JsonObject groupKey = new JsonObject();
				groupKey.add("Source", source);
				JsonObject select = select(1, "G" + (groupBy.size() - 1));
				select.add("GroupKeys", new JsonArray());
				select.getAsJsonArray("GroupKeys").add(groupKey);
				selects.add(select);
			}
			List<Matcher> measures = new ArrayList<>();
			for (JsonElement value : tile.getAsJsonArray("values")) {
				Matcher measure = MEASURE.matcher(value.getAsString());
				if (!measure.matches()) {
					throw new IllegalArgumentException("Unknown measure " + value.getAsString());
				}
				int index = columnIndex(header, measure.group(2));
				int type = measure.group(1).equals("Count") ? INTEGER
						: measure.group(1).equals("Average") ? DECIMAL : typeOf(rows, index);
				columns.add(column(measure.group(1) + "(" + entity + "." + header.get(index) + ")", type));
				selects.add(select(2, "M" + measures.size()));
				measures.add(measure);
			}

			Map<List<String>, List<String[]>> groups = new TreeMap<>((a, b) -> String.join("\t", a).compareTo(String.join("\t", b)));
			for (String[] row : rows) {
				List<String> key = new ArrayList<>();
				for (int index : groupBy) {
					key.add(row[index]);
				}
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
			}
			JsonArray instances = new JsonArray();
			for (Map.Entry<List<String>, List<String[]>> group : groups.entrySet()) {
				JsonArray calculations = new JsonArray();
				for (int i = 0; i < groupBy.size(); i++) {
					calculations.add(calculation("G" + i, cell(group.getKey().get(i), typeOf(rows, groupBy.get(i)))));
				}
				for (int i = 0; i < measures.size(); i++) {
					int index = columnIndex(header, measures.get(i).group(2));
					int type = columns.get(groupBy.size() + i).getAsJsonObject().get("Type").getAsInt();
					calculations.add(calculation("M" + i, cell(aggregate(measures.get(i).group(1), group.getValue(), index), type)));
				}
				JsonObject instance = new JsonObject();
				instance.add("Calculations", calculations);
				instances.add(instance);
			}

			JsonObject config = new JsonObject();
			config.add("visual", new JsonObject());
			config.getAsJsonObject("visual").add("queryMetadata", new JsonObject());
			config.getAsJsonObject("visual").getAsJsonObject("queryMetadata").add("Select", columns);
			JsonObject hierarchy = new JsonObject();
			hierarchy.addProperty("Id", "DM0");
			hierarchy.add("Instances", instances);
			JsonObject shape = new JsonObject();
			shape.addProperty("Id", "DS0");
			shape.add("PrimaryHierarchy", new JsonArray());
			shape.getAsJsonArray("PrimaryHierarchy").add(hierarchy);
			JsonObject tileData = new JsonObject();
			tileData.add("descriptor", new JsonObject());
			tileData.getAsJsonObject("descriptor").add("Select", selects);
			tileData.add("dsr", new JsonObject());
			tileData.getAsJsonObject("dsr").add("DataShapes", new JsonArray());
			tileData.getAsJsonObject("dsr").getAsJsonArray("DataShapes").add(shape);

			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write(tileData.toString().getBytes(UTF_8));
			}
			embed.addProperty("config", config.toString());
			embed.addProperty("tileDataBinaryBase64Encoded", Base64.getEncoder().encodeToString(zipped.toByteArray()));
		}
		return Base64.getEncoder().encodeToString(embed.toString().getBytes(UTF_8));
	}

	private static int columnIndex(List<String> header, String column) {
		int index = header.indexOf(column);
		if (index < 0) {
			throw new IllegalArgumentException("No column " + column);
		}
		return index;
	}

	private static int typeOf(List<String[]> rows, int index) {
		int type = INTEGER;
		for (String[] row : rows) {
			if (!row[index].matches("-?\\d+(\\.\\d+)?")) {
				return TEXT;
			}
			if (row[index].contains(".")) {
				type = DECIMAL;
			}
		}
		return type;
	}

	private static String aggregate(String function, List<String[]> rows, int index) {
		if (function.equals("Count")) {
			return String.valueOf(rows.size());
		}
		BigDecimal result = null;
		for (String[] row : rows) {
			BigDecimal value = new BigDecimal(row[index]);
			result = result == null ? value
					: function.equals("Min") ? result.min(value) : function.equals("Max") ? result.max(value) : result.add(value);
		}
		if (function.equals("Average")) {
			result = result.divide(BigDecimal.valueOf(rows.size()), 4, RoundingMode.HALF_UP).stripTrailingZeros();
		}
		return result.toPlainString();
	}

	/**
	 * A value as the data shape carries it: text in single quotes, an integer with an L suffix.
	 */
	private static String cell(String value, int type) {
		return type == TEXT ? "'" + value + "'" : type == INTEGER ? value + "L" : value;
	}

	private static JsonObject column(String name, int type) {
		JsonObject column = new JsonObject();
		column.addProperty("Name", name);
		column.addProperty("Type", type);
		return column;
	}

	private static JsonObject select(int kind, String value) {
		JsonObject select = new JsonObject();
		select.addProperty("Kind", kind);
		select.addProperty("Value", value);
		return select;
	}

	private static JsonObject calculation(String id, String value) {
		JsonObject calculation = new JsonObject();
		calculation.addProperty("Id", id);
		calculation.addProperty("Value", value);
		return calculation;
	}

	private static List<String[]> readTsv(File file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(file.toPath(), UTF_8)) {
			if (!line.isEmpty()) {
				rows.add(line.split("\t", -1));
			}
		}
		return rows;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: stubs.PowerBIServer <data folder> <work folder> [address [port]]");
			System.exit(2);
		}
		String address = args.length > 2 ? args[2] : "127.0.0.16";
		List<String> options = clientOptions(new File(args[1]), address);
		new PowerBIServer(new File(args[0]), new File(args[1]), address, args.length > 3 ? Integer.parseInt(args[3]) : 443);
		System.out.println("Power BI stand-in on " + address + "; clients run with:");
		System.out.println("JAVA_OPTS=\"" + String.join(" ", options) + "\"");
	}
}
