package stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a Spotfire web player: the login form (/spotfire/login.html), the start page with its
 * library browser (folders, documents and data files of a stored tree, a folder shown client-side on
 * #/libraryBrowser?id=...), OpenAnalysis redirecting to the render URL with the server's serial and
 * a new waid, the analysis page with its tabs and visuals (tables and bar charts drawn from the
 * document's stored rows, text areas) after the SetPage/SetFilter configuration block, and
 * ExportData.ashx, the UTF-16 tab-separated export of a table visual. Everything is computed from
 * stubs/data/spotfire.json; pages past the login need the session cookie.
 *
 * Usage: SpotfireServer [port (0: any free one)] [data file]; the web_player setting is the URL it prints.
 */
public class SpotfireServer {
	private static final Pattern SET_PAGE = Pattern.compile("SetPage\\((pageTitle|pageIndex)=\"?([^\")]*)\"?\\);");
	private static final Pattern SET_FILTER = Pattern.compile("SetFilter\\(columnName=\"([^\"]*)\",values=\\{(.*?)\\}\\);");
	private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");

	private final JsonObject data;
	private final HttpServer server;
	private final String serial;
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** waid -> [document path, configuration block] */
	private final Map<String, String[]> analyses = new ConcurrentHashMap<>();

	public SpotfireServer(int port, File dataFile) throws IOException {
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = new JsonParser().parse(reader).getAsJsonObject();
		}
		serial = data.get("serial").getAsString();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SpotfireServer server = new SpotfireServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				new File(args.length > 1 ? args[1] : "stubs/data/spotfire.json"));
		System.out.println("Spotfire web player stand-in: web_player=" + server.url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			boolean signedIn = sessions.containsKey(Web.cookies(exchange).getOrDefault("JSESSIONID", ""));
			if (path.equals("/spotfire/login.html")) {
				Web.send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/spotfire/login\">"
						+ "<input name=\"username\" type=\"text\"><input name=\"password\" type=\"password\">"
						+ "<button class=\"LoginButton ng-binding\" type=\"submit\">Log in</button></form></body></html>");
			} else if (path.equals("/spotfire/login") && exchange.getRequestMethod().equals("POST")) {
				login(exchange);
			} else if (!signedIn) {
				Web.redirect(exchange, "/spotfire/login.html");
			} else if (path.equals("/") || path.equals("/spotfire/wp") || path.equals("/spotfire/wp/")) {
				Web.redirect(exchange, "/spotfire/wp/startPage");
			} else if (path.equals("/spotfire/wp/startPage")) {
				startPage(exchange);
			} else if (path.equals("/spotfire/wp/OpenAnalysis")) {
				openAnalysis(exchange);
			} else if (path.equals("/spotfire/wp/render/" + serial + "/analysis")) {
				analysis(exchange);
			} else if (path.equals("/spotfire/wp/render/" + serial + "/ExportData.ashx")) {
				export(exchange);
			} else {
				Web.send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
			}
		} catch (RuntimeException e) {
			Web.send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = Web.form(Web.body(exchange));
		for (JsonElement user : data.getAsJsonArray("users")) {
			if (user.getAsJsonObject().get("username").getAsString().equals(form.get("username"))
					&& user.getAsJsonObject().get("password").getAsString().equals(form.get("password"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, form.get("username"));
				exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/; HttpOnly");
				Web.redirect(exchange, "/spotfire/wp/startPage");
				return;
			}
		}
		Web.redirect(exchange, "/spotfire/login.html?error=1");
	}

	/** The start page; its script shows the library folder named by the #/libraryBrowser?id= route. */
	private void startPage(HttpExchange exchange) throws IOException {
		Map<String, JsonObject> folders = new LinkedHashMap<>();
		collectFolders("root", "", data.getAsJsonObject("library"), folders);
		Web.send(exchange, 200, "text/html", "<html><head><title>Start page</title></head><body>"
				+ "<nav><a class=\"lh-navbar-link ng-binding\" href=\"#/home\">Home</a> "
				+ "<a class=\"lh-navbar-link ng-binding\" href=\"#/libraryBrowser\">Browse</a></nav><div id=\"view\"></div><script>"
				+ "var library = " + new Gson().toJson(folders) + ";"
				+ "function esc(t){var d=document.createElement('div');d.textContent=t;return d.innerHTML;}"
				+ "function item(marker,name){return '<div class=\"list-group-item-row-cardView\">'+marker"
				+ "+'<span class=\"overflow-modified ng-binding\">'+esc(name)+'</span></div>';}"
				+ "function render(){var m=location.hash.match(/^#\\/libraryBrowser(?:\\?id=(.*))?$/);"
				+ "var view=document.getElementById('view');if(!m){view.innerHTML='<p>Recent analyses</p>';return;}"
				+ "var folder=library[m[1]||'root'];if(!folder){view.innerHTML='<p>No such folder</p>';return;}var html='';"
				+ "folder.folders.forEach(function(id){html+=item('<div class=\"list-group-item-row-folder\" id=\"libraryItem-'+id+'\"></div>',library[id].name);});"
				+ "folder.documents.forEach(function(name){html+=item('<div class=\"list-group-item-row-dxp-true\"></div>',name);});"
				+ "folder.files.forEach(function(name){html+=item('<div class=\"list-group-item-row-dxp-false\"></div>',name);});"
				+ "view.innerHTML=html;}window.onhashchange=render;render();</script></body></html>");
	}

	private static void collectFolders(String id, String name, JsonObject folder, Map<String, JsonObject> into) {
		JsonObject shown = new JsonObject();
		shown.addProperty("name", name);
		JsonArray children = new JsonArray();
		for (JsonElement child : folder.has("folders") ? folder.getAsJsonArray("folders") : new JsonArray()) {
			String childId = child.getAsJsonObject().get("id").getAsString();
			children.add(childId);
			collectFolders(childId, child.getAsJsonObject().get("name").getAsString(), child.getAsJsonObject(), into);
		}
		shown.add("folders", children);
		shown.add("documents", folder.has("documents") ? folder.getAsJsonArray("documents") : new JsonArray());
		shown.add("files", folder.has("files") ? folder.getAsJsonArray("files") : new JsonArray());
		into.put(id, shown);
	}

	/** Opens the document in a new analysis (waid) and redirects to its render URL. */
	private void openAnalysis(HttpExchange exchange) throws IOException {
		Map<String, String> query = Web.query(exchange);
		String file = query.getOrDefault("file", "");
		if (!data.getAsJsonObject("documents").has(file)) {
			Web.send(exchange, 404, "text/html", "<html><body>Could not open " + Web.escape(file) + "</body></html>");
			return;
		}
		String waid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		String block = query.getOrDefault("configurationBlock", "");
		analyses.put(waid, new String[] { file, block });
		Web.redirect(exchange, "/spotfire/wp/render/" + serial + "/analysis?file=" + encode(file) + "&waid=" + waid
				+ (block.isEmpty() ? "" : "&configurationBlock=" + encode(block)));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/");
	}

	/** The analysis of a waid: its tabs, the page the configuration block sets active, and its visuals. */
	private void analysis(HttpExchange exchange) throws IOException {
		String[] analysis = analyses.get(Web.query(exchange).getOrDefault("waid", ""));
		if (analysis == null) {
			Web.send(exchange, 404, "text/html", "<html><body>This analysis is closed</body></html>");
			return;
		}
		JsonObject document = data.getAsJsonObject("documents").getAsJsonObject(analysis[0]);
		JsonArray pages = document.getAsJsonArray("pages");
		List<List<Object>> rows = filtered(document, analysis[1]);
		int active = activePage(pages, analysis[1]);
		StringBuilder tabs = new StringBuilder();
		List<String> contents = new ArrayList<>();
		for (int p = 0; p < pages.size(); p++) {
			JsonObject page = pages.get(p).getAsJsonObject();
			tabs.append(String.format("<div class=\"sf-element-page-tab%s\" title=\"%s\" tabindex=\"%d\" onclick=\"show(%d)\">%s</div>",
					p == active ? " sfpc-active" : "", Web.escape(page.get("title").getAsString()), p, p, Web.escape(page.get("title").getAsString())));
			StringBuilder content = new StringBuilder();
			JsonArray visuals = page.getAsJsonArray("visuals");
			for (int v = 0; v < visuals.size(); v++) {
				content.append(visual(document, rows, visuals.get(v).getAsJsonObject(), "visual-" + p + "-" + v));
			}
			contents.add(content.toString());
		}
		Web.send(exchange, 200, "text/html", "<html><head><title>" + Web.escape(analysis[0]) + "</title><style>"
				+ "body{font-family:sans-serif;margin:0} .tabs{display:flex;background:#eee}"
				+ " .sf-element-page-tab{padding:8px 16px;cursor:pointer} .sfpc-active{background:#fff;font-weight:bold}"
				+ " .sf-element-visual{display:inline-block;vertical-align:top;width:620px;margin:10px;border:1px solid #bbb;background:#fff}"
				+ " .sf-element-visual-title{padding:6px;background:#f5f5f5} td,th{padding:3px 10px;border-bottom:1px solid #ddd}</style></head><body>"
				+ "<div class=\"tabs\">" + tabs + "</div><div id=\"page\"></div><script>var pages=" + new Gson().toJson(contents) + ";"
				+ "function show(i){document.querySelectorAll('.sf-element-page-tab').forEach(function(t,n){"
				+ "t.className='sf-element-page-tab'+(n==i?' sfpc-active':'');});document.getElementById('page').innerHTML=pages[i];}"
				+ "show(" + active + ");</script></body></html>");
	}

	private String visual(JsonObject document, List<List<Object>> rows, JsonObject visual, String id) {
		String kind = visual.get("kind").getAsString();
		String kindClass = kind.equals("text") ? "" : " sfc-" + kind;
		StringBuilder html = new StringBuilder(String.format("<div class=\"sf-element-visual%s\"><div class=\"sf-element-visual-title\">"
				+ "<div class=\"flex-item sf-element-text-box\" title=\"%s\">%s</div></div><div class=\"sf-element-visual-content%s\" id=\"%s\">",
				kindClass, Web.escape(visual.get("title").getAsString()), Web.escape(visual.get("title").getAsString()), kindClass, id));
		JsonArray columns = document.getAsJsonArray("columns");
		if (kind.equals("table")) {
			html.append("<table><tr>");
			visual.getAsJsonArray("columns").forEach(c -> html.append("<th>").append(Web.escape(c.getAsString())).append("</th>"));
			html.append("</tr>");
			for (List<String> row : tableRows(columns, rows, visual)) {
				html.append("<tr>");
				row.forEach(value -> html.append("<td>").append(Web.escape(value)).append("</td>"));
				html.append("</tr>");
			}
			html.append("</table>");
		} else if (kind.equals("bar-chart")) {
			int category = Web.indexOf(columns, visual.get("category").getAsString());
			int value = Web.indexOf(columns, visual.get("value").getAsString());
			Map<String, Double> sums = new LinkedHashMap<>();
			for (List<Object> row : rows) {
				sums.merge(String.valueOf(row.get(category)), ((Number) row.get(value)).doubleValue(), Double::sum);
			}
			html.append(Web.barChart(new ArrayList<>(sums.keySet()), new ArrayList<>(sums.values()), 600, 320));
		} else {
			html.append("<p>").append(Web.escape(visual.get("text").getAsString())).append("</p>");
		}
		return html.append("</div></div>").toString();
	}

	/** ExportData.ashx?waid=W&nid=VISUAL: the table visual's rows, tab-separated with a header, in UTF-16. */
	private void export(HttpExchange exchange) throws IOException {
		Map<String, String> query = Web.query(exchange);
		String[] analysis = analyses.get(query.getOrDefault("waid", ""));
		Matcher nid = Pattern.compile("visual-(\\d+)-(\\d+)").matcher(query.getOrDefault("nid", ""));
		JsonObject document = analysis == null ? null : data.getAsJsonObject("documents").getAsJsonObject(analysis[0]);
		JsonObject visual = null;
		if (document != null && nid.matches() && Integer.parseInt(nid.group(1)) < document.getAsJsonArray("pages").size()) {
			JsonArray visuals = document.getAsJsonArray("pages").get(Integer.parseInt(nid.group(1))).getAsJsonObject().getAsJsonArray("visuals");
			visual = Integer.parseInt(nid.group(2)) < visuals.size() ? visuals.get(Integer.parseInt(nid.group(2))).getAsJsonObject() : null;
		}
		if (visual == null || !visual.get("kind").getAsString().equals("table")) {
			Web.send(exchange, 400, "text/plain", "no table visual " + query.get("nid") + " in this analysis");
			return;
		}
		List<String> lines = new ArrayList<>();
		List<String> header = new ArrayList<>();
		visual.getAsJsonArray("columns").forEach(c -> header.add(c.getAsString()));
		lines.add(String.join("\t", header));
		for (List<String> row : tableRows(document.getAsJsonArray("columns"), filtered(document, analysis[1]), visual)) {
			lines.add(String.join("\t", row));
		}
		Web.send(exchange, 200, "text/plain; charset=UTF-16", (String.join("\r\n", lines) + "\r\n").getBytes(StandardCharsets.UTF_16));
	}

	private static List<List<String>> tableRows(JsonArray columns, List<List<Object>> rows, JsonObject visual) {
		List<List<String>> shown = new ArrayList<>();
		for (List<Object> row : rows) {
			List<String> values = new ArrayList<>();
			visual.getAsJsonArray("columns").forEach(c -> {
				Object value = row.get(Web.indexOf(columns, c.getAsString()));
				values.add(Web.text(value));
			});
			shown.add(values);
		}
		return shown;
	}

	/** The document's rows that pass every SetFilter of the configuration block on a column it has. */
	private static List<List<Object>> filtered(JsonObject document, String block) {
		JsonArray columns = document.getAsJsonArray("columns");
		Map<Integer, List<String>> filters = new LinkedHashMap<>();
		Matcher filter = SET_FILTER.matcher(block);
		while (filter.find()) {
			List<String> values = new ArrayList<>();
			Matcher quoted = QUOTED.matcher(filter.group(2));
			while (quoted.find()) {
				values.add(quoted.group(1));
			}
			if (Web.indexOf(columns, filter.group(1)) >= 0) {
				filters.put(Web.indexOf(columns, filter.group(1)), values);
			}
		}
		List<List<Object>> rows = new ArrayList<>();
		for (List<Object> row : Web.rows(document.getAsJsonArray("rows"))) {
			boolean passes = true;
			for (Map.Entry<Integer, List<String>> each : filters.entrySet()) {
				Object value = row.get(each.getKey());
				passes &= each.getValue().contains(Web.text(value));
			}
			if (passes) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The page the block's SetPage names by title or index; the first page otherwise. */
	private static int activePage(JsonArray pages, String block) {
		Matcher setPage = SET_PAGE.matcher(block);
		if (setPage.find()) {
			for (int p = 0; p < pages.size(); p++) {
				if (setPage.group(1).equals("pageIndex") ? setPage.group(2).equals(String.valueOf(p))
						: pages.get(p).getAsJsonObject().get("title").getAsString().equals(setPage.group(2))) {
					return p;
				}
			}
		}
		return 0;
	}
}
