package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for a Sisense server, for the sisense plugin: form login giving a token, then with
 * "Bearer token": application status, dashboards, their widgets, one dashboard or widget, the
 * filter PATCH of a dashboard, the fields of an elasticube, the JAQL query and PNG/PDF exports. A
 * JAQL query is evaluated over the stored tables of the elasticube (member filters, grouping,
 * sum/avg/min/max/count/countduplicates); the exports draw the rows of the widgets under the
 * dashboard's current filters. Everything is read from stubs/data/sisense.sql.
 *
 * Run: java stubs.SisenseServer [port]
 */
public class SisenseServer extends SqlBackedServer {
	private static final String OID = "([0-9a-f]{24})";
	private static final Pattern DASHBOARD = Pattern.compile("/api/v1/dashboards/" + OID);
	private static final Pattern WIDGETS = Pattern.compile("/api/v1/dashboards/" + OID + "/widgets");
	private static final Pattern WIDGET = Pattern.compile("/api/v1/dashboards/" + OID + "/widgets/" + OID);
	private static final Pattern DASHBOARD_EXPORT = Pattern.compile("/api/v1/dashboards/" + OID + "/export/(png|pdf)");
	private static final Pattern WIDGET_PNG = Pattern.compile("/api/v1/dashboards/" + OID + "/widgets/" + OID + "/export/png");
	private static final Pattern FIELDS = Pattern.compile("/api/elasticubes/metadata/([^/]+)/fields");
	private static final Pattern JAQL = Pattern.compile("/api/datasources/([^/]+)/jaql");
	private static final Pattern DIM = Pattern.compile("\\[([^.\\]]+)\\.([^\\]]+)\\]");

	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	public SisenseServer(String dataScript, int port) throws Exception {
		super(dataScript, port);
	}

	public static void main(String[] args) throws Exception {
		SisenseServer server = new SisenseServer(dataFile("sisense.sql"), portArgument(args));
		System.out.println("Sisense stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (path.equals("/api/v1/authentication/login") && method.equals("POST")) {
			Map<String, String> form = parameters(body(exchange));
			if (value("select username from ss_user where username = ? and password = ?", form.get("username"), form.get("password")) == null) {
				error(exchange, 401, "Invalid username or password");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, form.get("username"));
			send(exchange, 200, "application/json", "{\"success\":true,\"access_token\":\"" + token + "\"}");
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Bearer ") || !tokens.containsKey(authorization.substring(7))) {
			error(exchange, 401, "Unauthorized");
			return;
		}
		Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
		Matcher m;
		if (path.equals("/api/v1/application/status")) {
			List<Object> app = query("select version, license_expired from ss_app").rows.get(0);
			JsonObject status = new JsonObject();
			status.addProperty("version", (String) app.get(0));
			JsonObject license = new JsonObject();
			license.addProperty("isExpired", (Boolean) app.get(1));
			status.add("license", license);
			json(exchange, status);
		} else if (path.equals("/api/v1/dashboards")) {
			JsonArray dashboards = new JsonArray();
			for (List<Object> row : query("select oid from ss_dashboard order by title").rows) {
				dashboards.add(dashboard((String) row.get(0)));
			}
			json(exchange, dashboards);
		} else if ((m = DASHBOARD.matcher(path)).matches() && dashboard(m.group(1)) != null) {
			if (method.equals("PATCH")) {
				JsonObject patch = JsonParser.parseString(body(exchange)).getAsJsonObject();
				update("update ss_dashboard set filters = ? where oid = ?", patch.get("filters").toString(), m.group(1));
			}
			json(exchange, dashboard(m.group(1)));
		} else if ((m = WIDGETS.matcher(path)).matches() && dashboard(m.group(1)) != null) {
			JsonArray widgets = new JsonArray();
			for (List<Object> row : query("select oid from ss_widget where dashboard_oid = ? order by oid", m.group(1)).rows) {
				widgets.add(widget((String) row.get(0)));
			}
			json(exchange, widgets);
		} else if ((m = WIDGET.matcher(path)).matches() && widgetOf(m.group(1), m.group(2)) != null) {
			json(exchange, widgetOf(m.group(1), m.group(2)));
		} else if ((m = DASHBOARD_EXPORT.matcher(path)).matches() && dashboard(m.group(1)) != null) {
			List<JsonObject> widgets = new ArrayList<>();
			for (List<Object> row : query("select oid from ss_widget where dashboard_oid = ? and type <> 'richtexteditor' order by oid", m.group(1)).rows) {
				widgets.add(widget((String) row.get(0)));
			}
			if (m.group(2).equals("png")) {
				send(exchange, 200, "image/png", png(m.group(1), widgets, query));
			} else {
				send(exchange, 200, "application/pdf", pdf(m.group(1), widgets));
			}
		} else if ((m = WIDGET_PNG.matcher(path)).matches() && widgetOf(m.group(1), m.group(2)) != null) {
			send(exchange, 200, "image/png", png(m.group(1), List.of(widgetOf(m.group(1), m.group(2))), query));
		} else if ((m = FIELDS.matcher(path)).matches() && value("select schema_name from ss_datasource where id = ?", m.group(1)) != null) {
			JsonArray fields = new JsonArray();
			for (List<Object> column : query("select c.table_name, c.column_name, c.data_type from information_schema.columns c "
					+ "join ss_datasource d on d.schema_name = c.table_schema where d.id = ? order by c.table_name, c.ordinal_position", m.group(1)).rows) {
				JsonObject field = new JsonObject();
				field.addProperty("id", "[" + column.get(0) + "." + column.get(1) + "]");
				field.addProperty("dimtype", dimensionType((String) column.get(2)));
				field.addProperty("title", (String) column.get(1));
				fields.add(field);
			}
			json(exchange, fields);
		} else if ((m = JAQL.matcher(path)).matches() && method.equals("POST")
				&& value("select schema_name from ss_datasource where title = ?", m.group(1)) != null) {
			String schema = (String) value("select schema_name from ss_datasource where title = ?", m.group(1));
			JsonArray metadata = JsonParser.parseString(body(exchange)).getAsJsonObject().getAsJsonArray("metadata");
			JsonObject result = new JsonObject();
			try {
				Evaluation evaluation = evaluate(schema, metadata, new JsonArray());
				JsonArray headers = new JsonArray();
				evaluation.titles.forEach(headers::add);
				JsonArray values = new JsonArray();
				for (List<Object> row : evaluation.table.rows) {
					JsonArray cells = new JsonArray();
					for (Object cell : row) {
						JsonObject data = new JsonObject();
						if (cell instanceof Number) {
							data.addProperty("data", (Number) cell);
						} else {
							data.addProperty("data", cell == null ? null : cell.toString());
						}
						data.addProperty("text", text(cell));
						cells.add(data);
					}
					values.add(cells);
				}
				result.add("headers", headers);
				result.add("values", values);
			} catch (Exception e) {
				result.addProperty("error", true);
				result.addProperty("database", m.group(1));
				result.addProperty("details", e.getMessage());
			}
			json(exchange, result);
		} else {
			error(exchange, 404, "Not found: " + path);
		}
	}

	/** The rows of a JAQL query with the titles of its columns. */
	static class Evaluation {
		final List<String> titles = new ArrayList<>();
		Table table;
	}

	/**
	 * Runs JAQL items over one table of the elasticube's schema: each item is a column, grouped by
	 * unless it aggregates, and its members, like those of the scope filters, keep only the rows
	 * whose value is one of them.
	 */
	Evaluation evaluate(String schema, JsonArray metadata, JsonArray scopeFilters) throws Exception {
		Evaluation evaluation = new Evaluation();
		List<String> select = new ArrayList<>();
		List<String> groupBy = new ArrayList<>();
		List<String> where = new ArrayList<>();
		List<Object> parameters = new ArrayList<>();
		String[] table = { null };
		JsonArray items = new JsonArray();
		items.addAll(metadata);
		items.addAll(scopeFilters);
		for (int i = 0; i < items.size(); i++) {
			JsonObject jaql = items.get(i).getAsJsonObject().getAsJsonObject("jaql");
			if (jaql.has("formula")) {
				throw new IllegalArgumentException("Formulas are not supported");
			}
			String column = column(jaql.get("dim").getAsString(), table);
			if (jaql.has("filter") && jaql.getAsJsonObject("filter").has("members")) {
				List<String> marks = new ArrayList<>();
				for (JsonElement member : jaql.getAsJsonObject("filter").getAsJsonArray("members")) {
					marks.add("?");
					parameters.add(member.getAsString());
				}
				where.add(marks.isEmpty() ? "false" : "cast(" + column + " as varchar) in (" + String.join(", ", marks) + ")");
			}
			if (i >= metadata.size()) {
				continue;
			}
			String agg = jaql.has("agg") ? jaql.get("agg").getAsString().toLowerCase() : null;
			if (agg == null) {
				groupBy.add(column);
				select.add(column);
			} else if (agg.matches("sum|avg|min|max")) {
				select.add(agg + "(" + column + ")");
			} else if (agg.equals("count")) {
				select.add("count(distinct " + column + ")");
			} else if (agg.equals("countduplicates")) {
				select.add("count(" + column + ")");
			} else {
				throw new IllegalArgumentException("Unknown aggregation: " + agg);
			}
			evaluation.titles.add(jaql.has("title") ? jaql.get("title").getAsString() : jaql.get("dim").getAsString());
		}
		String sql = "select " + String.join(", ", select) + " from " + quote(schema) + "." + quote(table[0])
				+ (where.isEmpty() ? "" : " where " + String.join(" and ", where))
				+ (groupBy.isEmpty() ? "" : " group by " + String.join(", ", groupBy) + " order by " + String.join(", ", groupBy));
		evaluation.table = query(sql, parameters.toArray());
		return evaluation;
	}

	/** The quoted table.column of a dim "[Table.Column]"; all dims of one query name one table. */
	private static String column(String dim, String[] table) {
		Matcher m = DIM.matcher(dim);
		if (!m.matches()) {
			throw new IllegalArgumentException("Malformed dim: " + dim);
		}
		if (table[0] != null && !table[0].equals(m.group(1))) {
			throw new IllegalArgumentException("Dims of more than one table: " + table[0] + ", " + m.group(1));
		}
		table[0] = m.group(1);
		return quote(m.group(1)) + "." + quote(m.group(2));
	}

	private static String quote(String identifier) {
		return '"' + identifier.replace("\"", "\"\"") + '"';
	}

	private static String dimensionType(String sqlType) {
		return sqlType.matches("DATE|TIME.*") ? "datetime" : sqlType.matches("CHARACTER.*") ? "text" : "numeric";
	}

	private static String text(Object cell) {
		return cell instanceof BigDecimal ? ((BigDecimal) cell).stripTrailingZeros().toPlainString() : String.valueOf(cell);
	}

	private JsonObject dashboard(String oid) throws Exception {
		Table found = query("select b.oid, b.title, b.filters, d.title, d.fullname, d.id, d.address, d.schema_name "
				+ "from ss_dashboard b join ss_datasource d on d.id = b.datasource_id where b.oid = ?", oid);
		if (found.rows.isEmpty()) {
			return null;
		}
		List<Object> row = found.rows.get(0);
		JsonObject dashboard = new JsonObject();
		dashboard.addProperty("oid", (String) row.get(0));
		dashboard.addProperty("title", (String) row.get(1));
		JsonObject datasource = new JsonObject();
		datasource.addProperty("title", (String) row.get(3));
		datasource.addProperty("fullname", (String) row.get(4));
		datasource.addProperty("id", (String) row.get(5));
		datasource.addProperty("address", (String) row.get(6));
		datasource.addProperty("database", (String) row.get(7));
		dashboard.add("datasource", datasource);
		dashboard.add("filters", JsonParser.parseString((String) row.get(2)));
		return dashboard;
	}

	private JsonObject widgetOf(String dashboardOid, String widgetOid) throws Exception {
		Object found = value("select oid from ss_widget where dashboard_oid = ? and oid = ?", dashboardOid, widgetOid);
		return found == null ? null : widget(widgetOid);
	}

	private JsonObject widget(String oid) throws Exception {
		List<Object> row = query("select oid, title, dashboard_oid, type from ss_widget where oid = ?", oid).rows.get(0);
		JsonObject widget = new JsonObject();
		widget.addProperty("oid", (String) row.get(0));
		widget.addProperty("title", (String) row.get(1));
		widget.addProperty("dashboardid", (String) row.get(2));
		widget.addProperty("type", (String) row.get(3));
		JsonArray panels = new JsonArray();
		JsonObject panel = null;
		for (List<Object> item : query("select panel, dim, datatype, agg, title, members from ss_widget_item where widget_oid = ? order by pos", oid).rows) {
			if (panel == null || !panel.get("name").getAsString().equals(item.get(0))) {
				panel = new JsonObject();
				panel.addProperty("name", (String) item.get(0));
				panel.add("items", new JsonArray());
				panels.add(panel);
			}
			Matcher dim = DIM.matcher((String) item.get(1));
			dim.matches();
			JsonObject jaql = new JsonObject();
			jaql.addProperty("table", dim.group(1));
			jaql.addProperty("column", dim.group(2));
			jaql.addProperty("dim", (String) item.get(1));
			jaql.addProperty("datatype", (String) item.get(2));
			if (item.get(3) != null) {
				jaql.addProperty("agg", (String) item.get(3));
			}
			jaql.addProperty("title", (String) item.get(4));
			if (item.get(5) != null) {
				JsonObject filter = new JsonObject();
				JsonArray members = new JsonArray();
				for (String member : ((String) item.get(5)).split(",")) {
					members.add(member);
				}
				filter.add("members", members);
				jaql.add("filter", filter);
			}
			JsonObject wrapped = new JsonObject();
			wrapped.add("jaql", jaql);
			panel.getAsJsonArray("items").add(wrapped);
		}
		JsonObject metadata = new JsonObject();
		metadata.add("panels", panels);
		widget.add("metadata", metadata);
		return widget;
	}

	/** The JAQL items of a widget, evaluated under its dashboard's filters. */
	private Evaluation rowsOf(String dashboardOid, JsonObject widget) throws Exception {
		JsonObject dashboard = dashboard(dashboardOid);
		JsonArray items = new JsonArray();
		for (JsonElement panel : widget.getAsJsonObject("metadata").getAsJsonArray("panels")) {
			items.addAll(panel.getAsJsonObject().getAsJsonArray("items"));
		}
		return evaluate(dashboard.getAsJsonObject("datasource").get("database").getAsString(), items, dashboard.getAsJsonArray("filters"));
	}

	/** Each widget as its title, then a bar and a line of text for each row, one widget below the other. */
	private byte[] png(String dashboardOid, List<JsonObject> widgets, Map<String, String> size) throws Exception {
		int width = Integer.parseInt(size.getOrDefault("width", "1600"));
		int height = Integer.parseInt(size.getOrDefault("height", "900"));
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		int y = 30;
		for (JsonObject widget : widgets) {
			Evaluation evaluation = rowsOf(dashboardOid, widget);
			g.setColor(Color.BLACK);
			g.drawString(widget.get("title").getAsString() + "  (" + String.join(", ", evaluation.titles) + ")", 20, y);
			y += 24;
			double max = 0;
			for (List<Object> row : evaluation.table.rows) {
				max = Math.max(max, Math.abs(firstNumber(row)));
			}
			for (List<Object> row : evaluation.table.rows) {
				g.setColor(new Color(70, 130, 180));
				g.fillRect(20, y - 14, (int) (max == 0 ? 0 : (width / 2) * Math.abs(firstNumber(row)) / max), 16);
				g.setColor(Color.BLACK);
				g.drawString(String.join("  ", row.stream().map(SisenseServer::text).toList()), width / 2 + 40, y);
				y += 22;
			}
			y += 20;
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The first number of a row, which its bar shows. */
	private static double firstNumber(List<Object> row) {
		return row.stream().filter(cell -> cell instanceof Number).mapToDouble(cell -> ((Number) cell).doubleValue()).findFirst().orElse(0);
	}

	/** One A4 page: the dashboard's title, then each widget's title, column titles and rows. */
	private byte[] pdf(String dashboardOid, List<JsonObject> widgets) throws Exception {
		List<String> lines = new ArrayList<>();
		lines.add(dashboard(dashboardOid).get("title").getAsString());
		for (JsonObject widget : widgets) {
			Evaluation evaluation = rowsOf(dashboardOid, widget);
			lines.add("");
			lines.add(widget.get("title").getAsString());
			lines.add(String.join(" | ", evaluation.titles));
			for (List<Object> row : evaluation.table.rows) {
				lines.add(String.join(" | ", row.stream().map(SisenseServer::text).toList()));
			}
		}
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream pdf = new ByteArrayOutputStream()) {
			PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
			document.addPage(page);
			PDPageContentStream content = new PDPageContentStream(document, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 11);
			content.moveTextPositionByAmount(50, 790);
			for (String line : lines) {
				content.drawString(line);
				content.moveTextPositionByAmount(0, -16);
			}
			content.endText();
			content.close();
			document.save(pdf);
			return pdf.toByteArray();
		}
	}

	private static void json(HttpExchange exchange, JsonElement json) throws Exception {
		send(exchange, 200, "application/json", json.toString());
	}

	private static void error(HttpExchange exchange, int status, String message) throws Exception {
		send(exchange, status, "application/json", "{\"error\":{\"code\":" + status + ",\"message\":\"" + message.replace("\"", "'") + "\"}}");
	}
}
