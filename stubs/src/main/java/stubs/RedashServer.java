package stubs;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for a Redash server, for the redash plugin: form login with a session cookie, or an
 * api_key parameter, then the session, the dashboards, one dashboard with its widgets, the CSV
 * results of a saved query (run over the stored tables) and logout. Everything is read from
 * stubs/data/redash.sql.
 *
 * Run: java stubs.RedashServer [port]
 */
public class RedashServer extends SqlBackedServer {
	private static final Pattern DASHBOARD = Pattern.compile("/api/dashboards/([^/]+)");
	private static final Pattern RESULTS = Pattern.compile("/api/queries/(\\d+)/results\\.csv");

	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	public RedashServer(String dataScript, int port) throws Exception {
		super(dataScript, port);
	}

	public static void main(String[] args) throws Exception {
		RedashServer server = new RedashServer(dataFile("redash.sql"), portArgument(args));
		System.out.println("Redash stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/login") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = parameters(body(exchange));
			if (value("select email from rd_user where email = ? and password = ?", form.get("email"), form.get("password")) == null) {
				send(exchange, 401, "text/plain", "Wrong email or password.");
				return;
			}
			String session = UUID.randomUUID().toString();
			sessions.put(session, form.get("email"));
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/; HttpOnly");
			send(exchange, 200, "text/plain", "Logged in");
			return;
		}
		String session = sessionCookie(exchange);
		if (path.equals("/logout")) {
			if (session != null) {
				sessions.remove(session);
			}
			send(exchange, 200, "text/plain", "Logged out");
			return;
		}
		String user = session != null ? sessions.get(session) : null;
		String apiKey = parameters(exchange.getRequestURI().getRawQuery()).get("api_key");
		if (user == null && apiKey != null) {
			user = (String) value("select email from rd_user where api_key = ?", apiKey);
		}
		if (user == null) {
			send(exchange, 403, "application/json", "{\"message\":\"Couldn't find resource. Please login and try again.\"}");
			return;
		}
		Matcher dashboard = DASHBOARD.matcher(path);
		Matcher results = RESULTS.matcher(path);
		if (path.equals("/api/session")) {
			sendJson(exchange, session(user));
		} else if (path.equals("/api/dashboards")) {
			JsonArray dashboards = new JsonArray();
			for (List<Object> row : query("select id, name, slug, updated_at from rd_dashboard order by id").rows) {
				dashboards.add(dashboard(row));
			}
			sendJson(exchange, dashboards.toString());
		} else if (dashboard.matches()) {
			Table found = query("select id, name, slug, updated_at from rd_dashboard where slug = ?", dashboard.group(1));
			if (found.rows.isEmpty()) {
				send(exchange, 404, "application/json", "{\"message\":\"Couldn't find resource.\"}");
				return;
			}
			JsonObject json = dashboard(found.rows.get(0));
			json.add("widgets", widgets((Integer) found.rows.get(0).get(0)));
			sendJson(exchange, json.toString());
		} else if (results.matches()) {
			String sql = (String) value("select query_text from rd_query where id = ?", Integer.valueOf(results.group(1)));
			if (sql == null) {
				send(exchange, 404, "application/json", "{\"message\":\"Couldn't find resource.\"}");
				return;
			}
			send(exchange, 200, "text/csv; charset=UTF-8", csv(query(sql)));
		} else {
			send(exchange, 404, "application/json", "{\"message\":\"Couldn't find resource.\"}");
		}
	}

	private String session(String user) throws Exception {
		List<Object> org = query("select o.slug, o.version, o.date_format from rd_user u join rd_org o on o.slug = u.org where u.email = ?", user).rows.get(0);
		JsonObject json = new JsonObject();
		JsonObject userJson = new JsonObject();
		userJson.addProperty("email", user);
		json.add("user", userJson);
		json.addProperty("org_slug", (String) org.get(0));
		JsonObject config = new JsonObject();
		config.addProperty("version", (String) org.get(1));
		config.addProperty("dateFormat", (String) org.get(2));
		json.add("client_config", config);
		return json.toString();
	}

	private static JsonObject dashboard(List<Object> row) {
		JsonObject json = new JsonObject();
		json.addProperty("id", (Integer) row.get(0));
		json.addProperty("name", (String) row.get(1));
		json.addProperty("slug", (String) row.get(2));
		json.addProperty("updated_at", (String) row.get(3));
		return json;
	}

	/** The widgets of a dashboard as rows of widgets, in the order of their row numbers. */
	private JsonArray widgets(int dashboardId) throws Exception {
		JsonArray rows = new JsonArray();
		Integer currentRow = null;
		JsonArray row = null;
		for (List<Object> widget : query("select w.row_no, w.id, w.text, v.id, v.name, v.type, v.updated_at, q.id, q.name "
				+ "from rd_widget w left join rd_visualization v on v.id = w.visualization_id left join rd_query q on q.id = v.query_id "
				+ "where w.dashboard_id = ? order by w.row_no, w.id", dashboardId).rows) {
			if (!widget.get(0).equals(currentRow)) {
				currentRow = (Integer) widget.get(0);
				row = new JsonArray();
				rows.add(row);
			}
			JsonObject json = new JsonObject();
			json.addProperty("id", (Integer) widget.get(1));
			if (widget.get(3) == null) {
				json.addProperty("text", (String) widget.get(2));
			} else {
				JsonObject visualization = new JsonObject();
				visualization.addProperty("id", (Integer) widget.get(3));
				visualization.addProperty("name", (String) widget.get(4));
				visualization.addProperty("type", (String) widget.get(5));
				visualization.addProperty("updated_at", (String) widget.get(6));
				JsonObject query = new JsonObject();
				query.addProperty("id", (Integer) widget.get(7));
				query.addProperty("name", (String) widget.get(8));
				visualization.add("query", query);
				json.add("visualization", visualization);
			}
			row.add(json);
		}
		return rows;
	}

	/** A header line of the column names, then one line a row; a value with a comma, quote or line break is quoted. */
	static String csv(Table table) {
		StringBuilder csv = new StringBuilder(String.join(",", table.columns.stream().map(RedashServer::csvValue).toList())).append("\r\n");
		for (List<Object> row : table.rows) {
			csv.append(String.join(",", row.stream().map(RedashServer::csvValue).toList())).append("\r\n");
		}
		return csv.toString();
	}

	private static String csvValue(Object value) {
		String text = value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		return text.matches("(?s).*[,\"\r\n].*") ? '"' + text.replace("\"", "\"\"") + '"' : text;
	}

	private static String sessionCookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";\\s*")) {
				if (cookie.startsWith("session=")) {
					return cookie.substring("session=".length());
				}
			}
		}
		return null;
	}

	private static void sendJson(HttpExchange exchange, String json) throws Exception {
		send(exchange, 200, "application/json", json);
	}
}
