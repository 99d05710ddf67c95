package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for Beckon's hosts, served over HTTPS on one address: the REST API (Host api.beckon.com:
 * charts and chart data as CSV, Bearer API key of the account) and the web app (Host app.beckon.com:
 * login that sets the session and XSRF-TOKEN cookies, account selection page with the version,
 * dashboard list, dashboard cards, card export as aggregated CSV, and the card and dashboard pages a
 * browser opens, with jQuery's $(...).css). Everything is computed from the accounts, users, charts
 * and dashboards in stubs/data/beckon.json.
 *
 * The plugin names the hosts on port 443, so a run points them at this server's address: the JVM with
 * the hosts file and trust store this server writes into its folder, chromium with
 * --host-resolver-rules (see {@link #jvmOptions()} and {@link #chromeArgs()}).
 *
 * Usage: BeckonServer [address (127.0.0.5)] [port (443)] [folder (target/beckon-standin)] [data file]
 */
public class BeckonServer {
	public static final String APP_HOST = "app.beckon.com";
	public static final String API_HOST = "api.beckon.com";
	private static final String STORE_PASSWORD = "changeit";

	private final JsonObject data;
	private final HttpsServer server;
	private final File folder;
	private final String address;
	/** session cookie value -> [user e-mail, XSRF token] */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();

	public BeckonServer(String address, int port, File folder, File dataFile) throws Exception {
		this.address = address;
		this.folder = folder;
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = new JsonParser().parse(reader).getAsJsonObject();
		}
		folder.mkdirs();
		File keyStore = makeKeys(folder);
		Files.write(hostsFile().toPath(), ("127.0.0.1 localhost\n" + address + " " + APP_HOST + " " + API_HOST + "\n")
				.getBytes(StandardCharsets.UTF_8));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(address, port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		BeckonServer server = new BeckonServer(args.length > 0 ? args[0] : "127.0.0.5", args.length > 1 ? Integer.parseInt(args[1]) : 443,
				new File(args.length > 2 ? args[2] : "target/beckon-standin"), new File(args.length > 3 ? args[3] : "stubs/data/beckon.json"));
		System.out.println("Beckon stand-in on https://" + server.address + ":" + server.server.getAddress().getPort() + " for "
				+ APP_HOST + " and " + API_HOST);
		System.out.println("JAVA_OPTS=\"" + server.jvmOptions() + "\"");
		System.out.println("STANDIN_CHROME_ARGS=\"" + server.chromeArgs() + "\"");
	}

	public void stop() {
		server.stop(0);
	}

	public File hostsFile() {
		return new File(folder, "hosts");
	}

	public File trustStore() {
		return new File(folder, "beckon-trust.p12");
	}

	/** The JVM options that send the plugin's HTTPS calls here and trust this server's certificate. */
	public String jvmOptions() {
		return "-Djdk.net.hosts.file=" + hostsFile().getAbsolutePath() + " -Djavax.net.ssl.trustStore="
				+ trustStore().getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD;
	}

	/** The switches (for stubs/bin/phantomjs's STANDIN_CHROME_ARGS) that send chromium here. */
	public String chromeArgs() {
		return "--ignore-certificate-errors '--host-resolver-rules=MAP " + APP_HOST + " " + address + "'";
	}

	/** A self-signed certificate for both hosts (made once with keytool) and a trust store holding it. */
	private File makeKeys(File folder) throws IOException, InterruptedException {
		File keyStore = new File(folder, "beckon-keys.p12");
		if (keyStore.exists() && trustStore().exists()) {
			return keyStore;
		}
		keyStore.delete();
		trustStore().delete();
		File cert = new File(folder, "beckon.crt");
		keytool("-genkeypair", "-alias", "beckon", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + APP_HOST, "-ext", "SAN=dns:" + APP_HOST + ",dns:" + API_HOST, "-keystore", keyStore.getPath());
		keytool("-exportcert", "-alias", "beckon", "-keystore", keyStore.getPath(), "-file", cert.getPath());
		keytool("-importcert", "-noprompt", "-alias", "beckon", "-file", cert.getPath(), "-keystore", trustStore().getPath());
		return keyStore;
	}

	/** keytool on PKCS12 stores with this stand-in's password. */
	static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of("-storetype", "PKCS12", "-storepass", STORE_PASSWORD));
		command.addAll(Arrays.asList(args));
		Web.keytool(command.toArray(new String[0]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
			if (host.equals(API_HOST)) {
				api(exchange, path);
			} else if (host.equals(APP_HOST)) {
				app(exchange, path);
			} else {
				Web.send(exchange, 404, "text/plain", "unknown host " + host);
			}
		} catch (RuntimeException e) {
			Web.send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	/** /ACCOUNT/charts and /ACCOUNT/charts/ID/data, with "Authorization: Bearer KEY" of the account. */
	private void api(HttpExchange exchange, String[] path) throws IOException {
		JsonObject account = data.getAsJsonObject("accounts").getAsJsonObject(path[0]);
		String key = account == null ? null : "Bearer " + account.get("apiKey").getAsString();
		if (key == null || !key.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			Web.send(exchange, 401, "application/json", "{\"message\":\"invalid API key\"}");
		} else if (path.length == 2 && path[1].equals("charts")) {
			JsonArray charts = new JsonArray();
			for (JsonElement chart : account.getAsJsonArray("charts")) {
				charts.add(described(chart.getAsJsonObject()));
			}
			Web.send(exchange, 200, "application/vnd.beckon.v1+json", charts.toString());
		} else if (path.length == 4 && path[1].equals("charts") && path[3].equals("data") && chart(account, path[2]) != null) {
			JsonObject chart = chart(account, path[2]);
			Web.send(exchange, 200, "text/csv", csv(chart.getAsJsonArray("columns"), Web.rows(chart.getAsJsonArray("rows"))));
		} else {
			Web.send(exchange, 404, "application/json", "{\"message\":\"not found\"}");
		}
	}

	private void app(HttpExchange exchange, String[] path) throws IOException {
		String route = exchange.getRequestMethod() + " " + String.join("/", path);
		if (route.equals("POST rest/public/loginx/authenticate")) {
			login(exchange);
			return;
		}
		String[] session = sessions.get(Web.cookies(exchange).getOrDefault("SESSION", ""));
		if (session == null) {
			if (route.startsWith("GET ") && !path[0].equals("rest")) {
				Web.send(exchange, 200, "text/html", "<html><body><form class=\"login\">Sign in to Beckon</form></body></html>");
			} else {
				Web.send(exchange, 401, "application/json", "{\"message\":\"not signed in\"}");
			}
			return;
		}
		if (route.equals("GET login/accountselection")) {
			StringBuilder page = new StringBuilder("<html><head><script>var beckon = { applicationVersion: '")
					.append(data.get("version").getAsString()).append("' };</script></head><body><ul>");
			for (JsonElement account : user(session[0]).getAsJsonArray("accounts")) {
				page.append("<li><a href=\"/").append(account.getAsString()).append("/home\">").append(account.getAsString()).append("</a></li>");
			}
			Web.send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
			return;
		}
		boolean rest = path[0].equals("rest") && path.length > 2 && path[1].equals("a");
		String accountName = rest ? path[2] : path[0];
		JsonObject account = data.getAsJsonObject("accounts").getAsJsonObject(accountName);
		if (account == null || !user(session[0]).getAsJsonArray("accounts").contains(new JsonPrimitive(accountName))) {
			Web.send(exchange, 403, "application/json", "{\"message\":\"no access to this account\"}");
		} else if (rest) {
			String token = exchange.getRequestHeaders().containsKey("X-XSRF-TOKEN") ? exchange.getRequestHeaders().getFirst("X-XSRF-TOKEN")
					: Web.query(exchange).get("XSRF-TOKEN");
			if (!session[1].equals(token)) {
				Web.send(exchange, 403, "application/json", "{\"message\":\"XSRF token missing or wrong\"}");
			} else {
				rest(exchange, account, route.substring(route.indexOf(' ') + 1).split("/", 4)[3], exchange.getRequestMethod());
			}
		} else {
			page(exchange, account, path);
		}
	}

	private void login(HttpExchange exchange) throws IOException {
		JsonObject credentials = new JsonParser().parse(Web.body(exchange)).getAsJsonObject().getAsJsonObject("credentials");
		String email = credentials.get("userEmail").isJsonNull() ? "" : credentials.get("userEmail").getAsString();
		JsonObject user = user(email);
		if (user == null || credentials.get("password").isJsonNull()
				|| !user.get("password").getAsString().equals(credentials.get("password").getAsString())) {
			Web.send(exchange, 401, "application/json", "{\"message\":\"wrong e-mail or password\"}");
			return;
		}
		String session = UUID.randomUUID().toString();
		String xsrf = UUID.randomUUID().toString();
		sessions.put(session, new String[] { email, xsrf });
		exchange.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/; Secure; HttpOnly");
		exchange.getResponseHeaders().add("Set-Cookie", "XSRF-TOKEN=" + xsrf + "; Path=/; Secure");
		Web.send(exchange, 200, "application/json", "{\"status\":\"OK\"}");
	}

	/** dashboard/list, dashboard/D/fetch, dashboard/D/card/C/export/aggregate (form "filter" = {"column":[values]}). */
	private void rest(HttpExchange exchange, JsonObject account, String route, String method) throws IOException {
		String[] part = route.split("/");
		JsonObject dashboard = part.length > 1 ? dashboard(account, part[1]) : null;
		if (method.equals("GET") && route.equals("dashboard/list")) {
			JsonArray list = new JsonArray();
			for (JsonElement each : account.getAsJsonArray("dashboards")) {
				list.add(described(each.getAsJsonObject()));
			}
			Web.send(exchange, 200, "application/json", list.toString());
		} else if (method.equals("GET") && dashboard != null && part.length == 3 && part[2].equals("fetch")) {
			JsonObject fetched = described(dashboard);
			JsonArray cards = new JsonArray();
			for (JsonElement card : dashboard.getAsJsonArray("cards")) {
				JsonObject described = described(card.getAsJsonObject());
				described.addProperty("cardType", card.getAsJsonObject().get("type").getAsString());
				cards.add(described);
			}
			fetched.add("cards", cards);
			Web.send(exchange, 200, "application/json", fetched.toString());
		} else if (method.equals("POST") && dashboard != null && part.length == 6 && part[4].equals("export") && part[5].equals("aggregate")
				&& card(dashboard, part[3]) != null && card(dashboard, part[3]).has("chart")) {
			JsonObject chart = chart(account, card(dashboard, part[3]).get("chart").getAsString());
			String filter = Web.form(Web.body(exchange)).getOrDefault("filter", "{}");
			JsonArray columns = new JsonArray();
			List<List<Object>> rows = aggregate(chart, new JsonParser().parse(filter).getAsJsonObject(), columns);
			Web.send(exchange, 200, "text/csv", csv(columns, rows));
		} else {
			Web.send(exchange, 404, "application/json", "{\"message\":\"not found\"}");
		}
	}

	/** ACCOUNT/dashboard/D and ACCOUNT/dashboard/D/card/C: the pages whose cards a browser shows. */
	private void page(HttpExchange exchange, JsonObject account, String[] path) throws IOException {
		JsonObject dashboard = path.length > 2 && path[1].equals("dashboard") ? dashboard(account, path[2]) : null;
		JsonObject card = dashboard != null && path.length == 5 && path[3].equals("card") ? card(dashboard, path[4]) : null;
		StringBuilder body = new StringBuilder();
		if (dashboard != null && path.length == 3) {
			body.append("<h1>").append(Web.escape(dashboard.get("name").getAsString())).append("</h1><div class=\"layoutPanel ng-isolate-scope\">");
			for (JsonElement each : dashboard.getAsJsonArray("cards")) {
				body.append(cardHtml(account, each.getAsJsonObject(), 360, 220));
			}
			body.append("</div>");
		} else if (card != null) {
			body.append("<div class=\"windowBody\"><div class=\"expanded-mode-main-content\"><div class=\"expanded-content\">")
					.append(cardHtml(account, card, 700, 400)).append("</div></div></div>");
		} else {
			Web.send(exchange, 404, "text/html", "<html><body>Page not found</body></html>");
			return;
		}
		Web.send(exchange, 200, "text/html", "<html><head><style>body{font-family:serif;margin:20px;background:#fff}"
				+ " div[card=card]{display:inline-block;vertical-align:top;border:1px solid #ccc;margin:8px;padding:10px}"
				+ " .card-title{font-size:18px;margin-bottom:8px}</style>"
				+ "<script>function $(selector){var found=document.querySelectorAll(selector);"
				+ "return {css:function(name,value){found.forEach(function(e){e.style.setProperty(name,value);});return this;}};}</script>"
				+ "</head><body>" + body + "</body></html>");
	}

	private String cardHtml(JsonObject account, JsonObject card, int width, int height) {
		StringBuilder html = new StringBuilder("<div card=\"card\" id=\"card-").append(card.get("id").getAsString())
				.append("\"><div class=\"card-title\">").append(Web.escape(card.get("name").getAsString())).append("</div>");
		if (card.has("chart")) {
			JsonArray columns = new JsonArray();
			List<String> labels = new ArrayList<>();
			List<Double> values = new ArrayList<>();
			for (List<Object> row : aggregate(chart(account, card.get("chart").getAsString()), new JsonObject(), columns)) {
				labels.add(String.valueOf(row.get(0)));
				values.add(((Number) row.get(row.size() - 1)).doubleValue());
			}
			html.append(Web.barChart(labels, values, width, height));
		} else {
			html.append("<p>").append(Web.escape(card.get("type").getAsString())).append(" card</p>");
		}
		return html.append("</div>").toString();
	}

	/**
	 * A chart's rows kept by the filter ({"column":[values]}), grouped by its first column with the
	 * numeric columns summed; the columns of the result are put into columns.
	 */
	static List<List<Object>> aggregate(JsonObject chart, JsonObject filter, JsonArray columns) {
		JsonArray names = chart.getAsJsonArray("columns");
		List<List<Object>> rows = Web.rows(chart.getAsJsonArray("rows"));
		List<Integer> kept = new ArrayList<>(List.of(0));
		for (int c = 1; c < names.size(); c++) {
			if (!rows.isEmpty() && rows.get(0).get(c) instanceof Number) {
				kept.add(c);
			}
		}
		kept.forEach(c -> columns.add(names.get(c)));
		Map<Object, List<Object>> groups = new LinkedHashMap<>();
		for (List<Object> row : rows) {
			boolean passes = true;
			for (Map.Entry<String, JsonElement> condition : filter.entrySet()) {
				int c = Web.indexOf(names, condition.getKey());
				passes &= c >= 0 && condition.getValue().getAsJsonArray().contains(new JsonPrimitive(Web.text(row.get(c))));
			}
			if (!passes) {
				continue;
			}
			List<Object> group = groups.computeIfAbsent(row.get(0), k -> {
				List<Object> fresh = new ArrayList<>(List.of(k));
				kept.subList(1, kept.size()).forEach(c -> fresh.add(0.0));
				return fresh;
			});
			for (int i = 1; i < kept.size(); i++) {
				group.set(i, (Double) group.get(i) + ((Number) row.get(kept.get(i))).doubleValue());
			}
		}
		return new ArrayList<>(groups.values());
	}

	static String csv(JsonArray columns, List<List<Object>> rows) {
		StringBuilder csv = new StringBuilder();
		List<String> header = new ArrayList<>();
		columns.forEach(c -> header.add(csvValue(c.getAsString())));
		csv.append(String.join(",", header)).append("\r\n");
		for (List<Object> row : rows) {
			List<String> values = new ArrayList<>();
			row.forEach(v -> values.add(csvValue(Web.text(v))));
			csv.append(String.join(",", values)).append("\r\n");
		}
		return csv.toString();
	}

	private static String csvValue(String value) {
		return value.matches(".*[\",\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	/** {"id": .., "displayInfo": {"name": .., "explanation": ..}} of a stored object. */
	private static JsonObject described(JsonObject stored) {
		JsonObject described = new JsonObject();
		described.add("id", stored.get("id"));
		JsonObject info = new JsonObject();
		info.add("name", stored.get("name"));
		if (stored.has("explanation")) {
			info.add("explanation", stored.get("explanation"));
		}
		described.add("displayInfo", info);
		return described;
	}

	private JsonObject user(String email) {
		for (JsonElement user : data.getAsJsonArray("users")) {
			if (user.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email)) {
				return user.getAsJsonObject();
			}
		}
		return null;
	}

	private static JsonObject chart(JsonObject account, String id) {
		return byId(account.getAsJsonArray("charts"), id);
	}

	private static JsonObject dashboard(JsonObject account, String id) {
		return byId(account.getAsJsonArray("dashboards"), id);
	}

	private static JsonObject card(JsonObject dashboard, String id) {
		return byId(dashboard.getAsJsonArray("cards"), id);
	}

	private static JsonObject byId(JsonArray objects, String id) {
		for (JsonElement each : objects) {
			if (each.getAsJsonObject().get("id").getAsString().equals(id)) {
				return each.getAsJsonObject();
			}
		}
		return null;
	}
}
