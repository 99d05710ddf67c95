package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Google Analytics APIs that the ga_new plugin calls, a service that has been shut down. It
 * serves, over HTTPS, what the plugin's clients send to www.googleapis.com and analyticsreporting.googleapis.com:
 * the v3 management lists (accounts, web properties, profiles, segments) from {@code management.json}, the v3
 * metadata columns from {@code columns.tsv}, and the v4 {@code POST /v4/reports:batchGet}, computed over the stored
 * rows of {@code rows.tsv}: the rows of the view in each date range, grouped by the requested dimensions (and
 * segments), metrics summed, cut to {@code pageSize}. Request bodies may be gzip-compressed and chunked, as the
 * client sends them. Every call needs {@code Authorization: Bearer <token>} with a token of
 * {@code tokens.properties} (token=user name); errors come back as Google's JSON error.
 *
 * Its key pair is made at start with the JDK's keytool in the TLS folder (when missing): {@code server.p12} for
 * itself, and {@code trust/com/google/api/client/googleapis/google.jks}, the trust store the client's transport
 * loads from its class path, holding only this certificate. A run of the collector points the host names at the
 * stand-in and finds that trust store with
 * {@code -Djdk.net.hosts.file=stubs/data/ga/hosts -Xbootclasspath/a:<TLS folder>/trust}.
 *
 * Usage: java -cp target/classes:$(cat target/classpath.txt) stubs.AnalyticsApi [data dir] [TLS folder] [address]
 * [port] (defaults stubs/data/ga, target/ga-tls, 127.0.0.15, 443).
 */
public class AnalyticsApi {
	static final List<String> HOSTS = Arrays.asList("www.googleapis.com", "analyticsreporting.googleapis.com");
	private static final String STORE_PASSWORD = "stand-in";
	private static final Pattern WEBPROPERTIES = Pattern.compile("/analytics/v3/management/accounts/([^/]+)/webproperties");
	private static final Pattern PROFILES = Pattern.compile("/analytics/v3/management/accounts/([^/]+)/webproperties/([^/]+)/profiles");

	private final Properties tokens = new Properties();
	private final JsonObject management;
	private final Map<String, Map<String, String>> columns = new LinkedHashMap<>();
	private final List<Map<String, String>> rows;

	public AnalyticsApi(Path dataDir) throws IOException {
		try (Reader reader = Files.newBufferedReader(dataDir.resolve("tokens.properties"))) {
			tokens.load(reader);
		}
		management = JsonParser.parseString(Files.readString(dataDir.resolve("management.json"))).getAsJsonObject();
		for (Map<String, String> column : table(dataDir.resolve("columns.tsv"))) {
			columns.put(column.get("id"), column);
		}
		rows = table(dataDir.resolve("rows.tsv"));
	}

	public static HttpsServer start(Path dataDir, Path tlsDir, String address, int port) throws Exception {
		AnalyticsApi api = new AnalyticsApi(dataDir);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(tlsDir)));
		server.createContext("/", api::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		Path tlsDir = Paths.get(args.length > 1 ? args[1] : "target/ga-tls");
		HttpsServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/data/ga"), tlsDir,
				args.length > 2 ? args[2] : "127.0.0.15", args.length > 3 ? Integer.parseInt(args[3]) : 443);
		System.out.println("Analytics API stand-in on https://" + server.getAddress().getHostString() + ":"
				+ server.getAddress().getPort() + "/ for " + HOSTS + "; trust store under " + tlsDir.resolve("trust"));
	}

	/** The server's key, and the client's trust store beside it, made by keytool when missing. */
	static SSLContext tls(Path dir) throws Exception {
		Path keystore = dir.resolve("server.p12");
		Path trust = dir.resolve("trust/com/google/api/client/googleapis/google.jks");
		if (!Files.exists(trust)) {
			Files.createDirectories(trust.getParent());
			Files.deleteIfExists(keystore);
			Path cert = dir.resolve("server.crt");
			Web.keytool("-genkeypair", "-alias", "analytics", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=Analytics API stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
					"-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
			Web.keytool("-exportcert", "-alias", "analytics", "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD,
					"-file", cert.toString());
			Web.keytool("-importcert", "-noprompt", "-alias", "analytics", "-file", cert.toString(), "-keystore",
					trust.toString(), "-storetype", "JKS", "-storepass", "notasecret");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	/** A Google API error: the HTTP status and its message. */
	static class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
			String path = exchange.getRequestURI().getPath();
			Matcher webproperties = WEBPROPERTIES.matcher(path);
			Matcher profiles = PROFILES.matcher(path);
			JsonObject answer;
			if (path.equals("/v4/reports:batchGet") && exchange.getRequestMethod().equals("POST")) {
				answer = batchGet(body(exchange));
			} else if (path.equals("/analytics/v3/management/accounts")) {
				answer = list("analytics#accounts", accounts(), "id", "name");
				answer.addProperty("username", user);
			} else if (webproperties.matches()) {
				answer = list("analytics#webproperties", account(webproperties.group(1)).getAsJsonArray("webproperties"),
						"id", "name");
				for (JsonElement item : answer.getAsJsonArray("items")) {
					item.getAsJsonObject().addProperty("accountId", webproperties.group(1));
				}
			} else if (profiles.matches()) {
				answer = list("analytics#profiles", webproperty(profiles.group(1), profiles.group(2)).getAsJsonArray("profiles"),
						"id", "name");
				for (JsonElement item : answer.getAsJsonArray("items")) {
					item.getAsJsonObject().addProperty("accountId", profiles.group(1));
					item.getAsJsonObject().addProperty("webPropertyId", profiles.group(2));
				}
			} else if (path.equals("/analytics/v3/management/segments")) {
				answer = list("analytics#segments", management.getAsJsonArray("segments"), "segmentId", "name", "type", "definition");
			} else if (path.equals("/analytics/v3/metadata/ga/columns")) {
				answer = columns();
			} else {
				throw new ApiError(404, "Not Found: " + path);
			}
			reply(exchange, 200, answer);
		} catch (ApiError e) {
			reply(exchange, e.code, error(e.code, e.getMessage()));
		} catch (RuntimeException e) {
			reply(exchange, 500, error(500, String.valueOf(e)));
		}
	}

	private String user(String authorization) {
		String user = authorization == null || !authorization.startsWith("Bearer ") ? null
				: tokens.getProperty(authorization.substring(7).trim());
		if (user == null) {
			throw new ApiError(401, "Request had invalid authentication credentials. Expected OAuth 2 access token.");
		}
		return user;
	}

	private static String body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			in = new GZIPInputStream(in);
		}
		try (InputStream body = in) {
			return new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private JsonArray accounts() {
		return management.getAsJsonArray("accounts");
	}

	private JsonObject account(String accountId) {
		for (JsonElement account : accounts()) {
			if (account.getAsJsonObject().get("id").getAsString().equals(accountId)) {
				return account.getAsJsonObject();
			}
		}
		throw new ApiError(403, "User does not have permission to perform this operation on account " + accountId + ".");
	}

	private JsonObject webproperty(String accountId, String webpropertyId) {
		for (JsonElement webproperty : account(accountId).getAsJsonArray("webproperties")) {
			if (webproperty.getAsJsonObject().get("id").getAsString().equals(webpropertyId)) {
				return webproperty.getAsJsonObject();
			}
		}
		throw new ApiError(403, "User does not have permission to perform this operation on web property " + webpropertyId + ".");
	}

	/** A v3 list answer: the stored items with only the given fields. */
	private static JsonObject list(String kind, JsonArray stored, String... fields) {
		JsonArray items = new JsonArray();
		for (JsonElement element : stored) {
			JsonObject item = new JsonObject();
			for (String field : fields) {
				item.add(field, element.getAsJsonObject().get(field));
			}
			items.add(item);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", kind);
		answer.addProperty("totalResults", items.size());
		answer.add("items", items);
		return answer;
	}

	private JsonObject columns() {
		JsonArray items = new JsonArray();
		for (Map<String, String> column : columns.values()) {
			JsonObject attributes = new JsonObject();
			for (String name : Arrays.asList("type", "dataType", "group", "description")) {
				attributes.addProperty(name, column.get(name));
			}
			attributes.addProperty("status", "PUBLIC");
			JsonObject item = new JsonObject();
			item.addProperty("id", column.get("id"));
			item.addProperty("kind", "analytics#column");
			item.add("attributes", attributes);
			items.add(item);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("kind", "analytics#columns");
		answer.addProperty("totalResults", items.size());
		answer.add("items", items);
		return answer;
	}

	private JsonObject batchGet(String body) {
		JsonArray reports = new JsonArray();
		for (JsonElement request : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("reportRequests")) {
			reports.add(report(request.getAsJsonObject()));
		}
		JsonObject answer = new JsonObject();
		answer.add("reports", reports);
		return answer;
	}

	/** One report: the view's rows in the date ranges, grouped by the dimensions, metrics summed per range. */
	private JsonObject report(JsonObject request) {
		String viewId = request.has("viewId") ? request.get("viewId").getAsString().replaceFirst("^ga:", "") : "";
		if (!isView(viewId)) {
			throw new ApiError(403, "User does not have sufficient permissions for this profile.");
		}
		List<String[]> ranges = new ArrayList<>();
		for (JsonElement range : array(request, "dateRanges", "{}")) {
			ranges.add(new String[] { day(range.getAsJsonObject(), "startDate", "7daysAgo"), day(range.getAsJsonObject(), "endDate", "yesterday") });
		}
		List<JsonObject> segments = new ArrayList<>();
		for (JsonElement segment : array(request, "segments", "[{}]")) {
			segments.add(segment(segment.getAsJsonObject()));
		}
		if (segments.isEmpty()) {
			segments.add(segment(new JsonObject()));
		}
		List<String> dimensions = new ArrayList<>();
		for (JsonElement dimension : array(request, "dimensions", "[]")) {
			String name = dimension.getAsJsonObject().get("name").getAsString();
			if (!(name.equals("ga:segment") && request.has("segments")) && !isColumn(name, "DIMENSION")) {
				throw new ApiError(400, "Unknown dimension(s): " + name);
			}
			dimensions.add(name);
		}
		List<String> metrics = new ArrayList<>();
		JsonArray metricHeaders = new JsonArray();
		for (JsonElement element : array(request, "metrics", "[]")) {
			JsonObject metric = element.getAsJsonObject();
			String expression = metric.get("expression").getAsString();
			if (!isColumn(expression, "METRIC")) {
				throw new ApiError(400, "Unknown metric(s): " + expression);
			}
			metrics.add(expression);
			JsonObject header = new JsonObject();
			header.addProperty("name", metric.has("alias") ? metric.get("alias").getAsString() : expression);
			header.addProperty("type", columns.get(expression).get("dataType"));
			metricHeaders.add(header);
		}
		if (metrics.isEmpty()) {
			throw new ApiError(400, "Selected dimensions and metrics cannot be queried together: a report needs at least one metric.");
		}

		Map<List<String>, BigDecimal[][]> groups = new TreeMap<>((a, b) -> String.join("\u0001", a).compareTo(String.join("\u0001", b)));
		for (Map<String, String> row : rows) {
			if (!row.get("view").equals(viewId)) {
				continue;
			}
			for (JsonObject segment : segments) {
				if (!inSegment(row, segment)) {
					continue;
				}
				List<String> key = new ArrayList<>();
				for (String dimension : dimensions) {
					key.add(dimension.equals("ga:segment") ? segment.get("name").getAsString() : row.getOrDefault(dimension, "(not set)"));
				}
				for (int r = 0; r < ranges.size(); r++) {
					String date = row.get("ga:date");
					if (date.compareTo(ranges.get(r)[0]) < 0 || date.compareTo(ranges.get(r)[1]) > 0) {
						continue;
					}
					BigDecimal[][] sums = groups.computeIfAbsent(key, k -> zeros(ranges.size(), metrics.size()));
					for (int m = 0; m < metrics.size(); m++) {
						sums[r][m] = sums[r][m].add(new BigDecimal(row.getOrDefault(metrics.get(m), "0")));
					}
				}
			}
		}

		int pageSize = request.has("pageSize") ? request.get("pageSize").getAsInt() : 1000;
		JsonArray data = new JsonArray();
		for (Map.Entry<List<String>, BigDecimal[][]> group : groups.entrySet()) {
			if (data.size() == pageSize) {
				break;
			}
			JsonObject row = new JsonObject();
			if (!dimensions.isEmpty()) {
				row.add("dimensions", strings(group.getKey()));
			}
			JsonArray values = new JsonArray();
			for (BigDecimal[] rangeSums : group.getValue()) {
				JsonObject rangeValues = new JsonObject();
				List<String> texts = new ArrayList<>();
				for (BigDecimal sum : rangeSums) {
					texts.add(sum.stripTrailingZeros().toPlainString());
				}
				rangeValues.add("values", strings(texts));
				values.add(rangeValues);
			}
			row.add("metrics", values);
			data.add(row);
		}

		JsonObject metricHeader = new JsonObject();
		metricHeader.add("metricHeaderEntries", metricHeaders);
		JsonObject columnHeader = new JsonObject();
		if (!dimensions.isEmpty()) {
			columnHeader.add("dimensions", strings(dimensions));
		}
		columnHeader.add("metricHeader", metricHeader);
		JsonObject reportData = new JsonObject();
		if (data.size() > 0) {
			reportData.add("rows", data);
		}
		reportData.addProperty("rowCount", groups.size());
		JsonObject report = new JsonObject();
		report.add("columnHeader", columnHeader);
		report.add("data", reportData);
		return report;
	}

	private boolean isView(String viewId) {
		for (JsonElement account : accounts()) {
			for (JsonElement webproperty : account.getAsJsonObject().getAsJsonArray("webproperties")) {
				for (JsonElement profile : webproperty.getAsJsonObject().getAsJsonArray("profiles")) {
					if (profile.getAsJsonObject().get("id").getAsString().equals(viewId)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static JsonArray array(JsonObject request, String name, String absent) {
		JsonElement value = request.has(name) ? request.get(name) : JsonParser.parseString(absent);
		if (value.isJsonObject()) {
			JsonArray single = new JsonArray();
			single.add(value);
			return single;
		}
		return value.getAsJsonArray();
	}

	private boolean isColumn(String id, String type) {
		return columns.containsKey(id) && columns.get(id).get("type").equals(type);
	}

	/** A date of a range as yyyyMMdd: YYYY-MM-DD, today, yesterday or NdaysAgo; the API's default when absent. */
	private static String day(JsonObject range, String field, String absent) {
		String value = range.has(field) ? range.get(field).getAsString() : absent;
		LocalDate today = LocalDate.now();
		try {
			LocalDate day = value.equals("today") ? today
					: value.equals("yesterday") ? today.minusDays(1)
					: value.matches("\\d+daysAgo") ? today.minusDays(Long.parseLong(value.replace("daysAgo", "")))
					: LocalDate.parse(value);
			return day.format(DateTimeFormatter.BASIC_ISO_DATE);
		} catch (RuntimeException e) {
			throw new ApiError(400, "Invalid value '" + value + "' for " + field + ". Valid values are 'today', 'yesterday', 'NdaysAgo' or 'YYYY-MM-DD'.");
		}
	}

	/** The stored segment of a request's segmentId; an empty request stands for no segment, all rows. */
	private JsonObject segment(JsonObject requested) {
		if (!requested.has("segmentId")) {
			JsonObject all = new JsonObject();
			all.addProperty("definition", "");
			return all;
		}
		String id = requested.get("segmentId").getAsString();
		for (JsonElement segment : management.getAsJsonArray("segments")) {
			if (segment.getAsJsonObject().get("segmentId").getAsString().equals(id)) {
				return segment.getAsJsonObject();
			}
		}
		throw new ApiError(400, "Invalid segment: " + id);
	}

	/** A definition's last part is one condition {@code ga:dimension==value}; an empty definition holds every row. */
	private static boolean inSegment(Map<String, String> row, JsonObject segment) {
		String definition = segment.get("definition").getAsString();
		if (definition.isEmpty()) {
			return true;
		}
		String[] condition = definition.substring(definition.lastIndexOf("::") + 2).split("==", 2);
		return condition[1].equals(row.get(condition[0]));
	}

	private static BigDecimal[][] zeros(int ranges, int metrics) {
		BigDecimal[][] sums = new BigDecimal[ranges][metrics];
		for (BigDecimal[] rangeSums : sums) {
			Arrays.fill(rangeSums, BigDecimal.ZERO);
		}
		return sums;
	}

	private static JsonArray strings(List<String> values) {
		JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	private static List<Map<String, String>> table(Path file) throws IOException {
		List<String> lines = Files.readAllLines(file).stream().filter(line -> !line.isBlank()).toList();
		String[] header = lines.get(0).split("\t");
		List<Map<String, String>> table = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 0; i < header.length; i++) {
				row.put(header[i], i < cells.length ? cells[i] : "");
			}
			table.add(row);
		}
		return table;
	}

	private static JsonObject error(int code, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("code", code);
		error.addProperty("message", message);
		error.addProperty("status", code == 401 ? "UNAUTHENTICATED" : code == 403 ? "PERMISSION_DENIED"
				: code == 404 ? "NOT_FOUND" : code == 400 ? "INVALID_ARGUMENT" : "INTERNAL");
		JsonObject answer = new JsonObject();
		answer.add("error", error);
		return answer;
	}

	private static void reply(HttpExchange exchange, int status, JsonObject json) throws IOException {
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
