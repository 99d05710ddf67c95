package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * One connection to the engine of the QlikSense stand-in ({@link QlikSenseServer}): JSON-RPC 2.0 over the
 * websocket, answered from the stored apps of stubs/data/qliksense.json. A connection holds the opened app,
 * the handles it gave out and the field selections made on it (none at the start). Each stored app has a
 * table (fields and rows) and generic objects: sheets (title and cells) and charts, whose hypercube
 * (dimensions are fields, measures Sum/Count/Avg/Min/Max of a field) is computed over the selected rows.
 * ISO dates in the rows are dual values: the text in the server's date format, the number a day serial.
 */
final class QlikSenseEngine extends WebSocketAdapter {
	private static final Pattern MEASURE = Pattern.compile("(?i)(sum|count|avg|min|max)\\(\\s*\\[?([^\\]()]+?)\\]?\\s*\\)");
	private static final LocalDate DAY_ZERO = LocalDate.of(1899, 12, 30);

	private final QlikSenseServer server;
	private JsonObject app;
	private final Map<Integer, JsonObject> handles = new HashMap<>();
	/** field -> texts of the selected values */
	private final Map<String, Set<String>> selections = new LinkedHashMap<>();

	QlikSenseEngine(QlikSenseServer server) {
		this.server = server;
	}

	/** A failed call: answered as the reply's error. */
	static final class EngineError extends Exception {
		final int code;
		final String parameter;

		EngineError(int code, String parameter, String message) {
			super(message);
			this.code = code;
			this.parameter = parameter;
		}
	}

	@Override
	public void onWebSocketText(String message) {
		JsonObject request = JsonParser.parseString(message).getAsJsonObject();
		JsonObject reply = new JsonObject();
		reply.addProperty("jsonrpc", "2.0");
		reply.add("id", request.get("id"));
		try {
			int handle = request.has("handle") ? request.get("handle").getAsInt() : -1;
			reply.add("result", call(request.get("method").getAsString(), handle, request.get("params")));
		} catch (EngineError e) {
			JsonObject error = new JsonObject();
			error.addProperty("code", e.code);
			error.addProperty("parameter", e.parameter);
			error.addProperty("message", e.getMessage());
			reply.add("error", error);
		} catch (RuntimeException | IOException e) {
			JsonObject error = new JsonObject();
			error.addProperty("code", -32603);
			error.addProperty("message", String.valueOf(e));
			reply.add("error", error);
		}
		Session session = getSession();
		try {
			session.getRemote().sendString(reply.toString());
		} catch (IOException e) {
			session.close();
		}
	}

	private JsonElement call(String method, int handle, JsonElement params) throws EngineError, IOException {
		JsonObject target = handles.get(handle);
		String kind = handle == -1 ? "Global" : target == null ? null : target.get("kind").getAsString();
		if (kind == null) {
			throw new EngineError(-32602, String.valueOf(handle), "Invalid handle");
		}
		switch (kind + "." + method) {
		case "Global.QvVersion":
			return result(new JsonPrimitive(server.data.get("version").getAsString()));
		case "Global.GetDocList":
			return docList();
		case "Global.OpenDoc":
			return openDoc(param(params, 0, "qDocName").getAsString());
		case "Doc.GetObject":
			return getObject(param(params, 0, "qId").getAsString());
		case "Doc.CreateSessionObject":
			return handleOf("GenericObject", "GenericObject", param(params, 0, "qProp").getAsJsonObject(), "properties");
		case "Doc.GetField":
			return getField(param(params, 0, "qFieldName").getAsString());
		case "Doc.GetLocaleInfo":
			JsonObject locale = new JsonObject();
			locale.addProperty("qDecimalSep", ".");
			locale.addProperty("qThousandSep", ",");
			locale.addProperty("qDateFmt", server.data.get("dateFormat").getAsString());
			return result(locale);
		case "GenericObject.GetLayout":
			JsonObject layout = new JsonObject();
			layout.add("qLayout", layout(target.getAsJsonObject("properties")));
			return layout;
		case "GenericObject.ExportData":
			return export(target.getAsJsonObject("properties"), param(params, 0, "qFileType").getAsString(),
					param(params, 1, "qPath").getAsString());
		case "Field.SelectValues":
			return result(new JsonPrimitive(select(target.get("name").getAsString(), param(params, 0, "qFieldValues").getAsJsonArray())));
		default:
			throw new EngineError(-32601, method, "Method not found");
		}
	}

	/** The params of a call, given by position or by name; a missing one counts as "". */
	private static JsonElement param(JsonElement params, int index, String name) {
		JsonElement value = null;
		if (params != null && params.isJsonArray() && params.getAsJsonArray().size() > index) {
			value = params.getAsJsonArray().get(index);
		} else if (params != null && params.isJsonObject()) {
			value = params.getAsJsonObject().get(name);
		}
		return value == null || value.isJsonNull() ? new JsonPrimitive("") : value;
	}

	private static JsonObject result(JsonElement value) {
		JsonObject result = new JsonObject();
		result.add("qReturn", value);
		return result;
	}

	/** {"qReturn": {"qType", "qHandle", ...}} of a new handle of the kind, holding the value. */
	private JsonObject handleOf(String kind, String type, JsonElement value, String key) {
		int handle = handles.size() + 1;
		JsonObject target = new JsonObject();
		target.addProperty("kind", kind);
		target.add(key, value);
		handles.put(handle, target);
		JsonObject returned = new JsonObject();
		returned.addProperty("qType", type);
		returned.addProperty("qHandle", handle);
		return result(returned);
	}

	/** What a lookup of a missing object or field gives: neither a type nor a handle. */
	private static JsonObject nothing() {
		JsonObject returned = new JsonObject();
		returned.add("qType", JsonNull.INSTANCE);
		returned.add("qHandle", JsonNull.INSTANCE);
		return result(returned);
	}

	private JsonObject docList() {
		JsonArray docs = new JsonArray();
		for (JsonElement element : server.data.getAsJsonArray("apps")) {
			JsonObject stored = element.getAsJsonObject();
			JsonObject doc = new JsonObject();
			doc.add("qDocId", stored.get("id"));
			doc.add("qDocName", stored.get("name"));
			doc.add("qTitle", stored.get("name"));
			JsonObject meta = new JsonObject();
			meta.addProperty("published", stored.has("stream"));
			if (stored.has("stream")) {
				JsonObject stream = new JsonObject();
				stream.add("name", stored.get("stream"));
				meta.add("stream", stream);
			}
			doc.add("qMeta", meta);
			docs.add(doc);
		}
		JsonObject result = new JsonObject();
		result.add("qDocList", docs);
		return result;
	}

	private JsonObject openDoc(String id) throws EngineError {
		JsonObject opened = server.app(id);
		if (opened == null) {
			throw new EngineError(1002, id, "App not found");
		}
		app = opened;
		handles.clear();
		selections.clear();
		JsonObject result = handleOf("Doc", "Doc", opened.get("id"), "id");
		result.getAsJsonObject("qReturn").addProperty("qGenericId", opened.get("id").getAsString());
		return result;
	}

	private JsonObject getObject(String id) {
		JsonObject properties = QlikSenseServer.object(app, id);
		if (properties == null) {
			return nothing();
		}
		JsonObject result = handleOf("GenericObject", "GenericObject", properties, "properties");
		result.getAsJsonObject("qReturn").add("qGenericType", properties.getAsJsonObject("qInfo").get("qType"));
		result.getAsJsonObject("qReturn").addProperty("qGenericId", id);
		return result;
	}

	private JsonObject getField(String name) {
		if (field(app, name) < 0) {
			return nothing();
		}
		return handleOf("Field", "Field", new JsonPrimitive(name), "name");
	}

	/** Replaces the field's selection by the given values that it holds (by number or by text). */
	private boolean select(String field, JsonArray values) {
		Set<String> selected = new LinkedHashSet<>();
		int index = field(app, field);
		for (JsonElement row : app.getAsJsonArray("rows")) {
			Cell cell = cell(row.getAsJsonArray().get(index));
			for (JsonElement element : values) {
				JsonObject value = element.getAsJsonObject();
				boolean numeric = value.has("qIsNumeric") && value.get("qIsNumeric").getAsBoolean();
				if (numeric ? cell.number != null && cell.number == value.get("qNumber").getAsDouble()
						: value.has("qText") && cell.text.equals(value.get("qText").getAsString())) {
					selected.add(cell.text);
				}
			}
		}
		selections.remove(field);
		if (!selected.isEmpty()) {
			selections.put(field, selected);
		}
		return !selected.isEmpty();
	}

	/** The layout of an object's properties; a session object's list is computed from its definition. */
	private JsonObject layout(JsonObject properties) {
		JsonObject layout = new JsonObject();
		JsonObject info = properties.has("qInfo") ? properties.getAsJsonObject("qInfo").deepCopy() : new JsonObject();
		if (!info.has("qId") || info.get("qId").getAsString().isEmpty()) {
			info.addProperty("qId", UUID.randomUUID().toString().substring(0, 8));
		}
		layout.add("qInfo", info);
		if (properties.has("title")) {
			layout.add("title", properties.get("title"));
		}
		if (properties.has("qAppObjectListDef")) {
			layout.add("qAppObjectList", appObjectList(properties.getAsJsonObject("qAppObjectListDef")));
		}
		if (properties.has("qFieldListDef")) {
			JsonArray items = new JsonArray();
			for (JsonElement name : app.getAsJsonArray("fields")) {
				JsonObject item = new JsonObject();
				item.add("qName", name);
				items.add(item);
			}
			JsonObject list = new JsonObject();
			list.add("qItems", items);
			layout.add("qFieldList", list);
		}
		if (properties.has("qListObjectDef")) {
			String field = properties.getAsJsonObject("qListObjectDef").getAsJsonObject("qDef").getAsJsonArray("qFieldDefs").get(0).getAsString();
			layout.add("qListObject", listObject(field));
		}
		if (properties.has("qSelectionObjectDef")) {
			JsonArray list = new JsonArray();
			selections.forEach((field, values) -> {
				JsonObject selection = new JsonObject();
				selection.addProperty("qField", field);
				selection.addProperty("qSelected", String.join(", ", values));
				selection.addProperty("qSelectedCount", values.size());
				list.add(selection);
			});
			JsonObject selectionObject = new JsonObject();
			selectionObject.add("qSelections", list);
			layout.add("qSelectionObject", selectionObject);
		}
		return layout;
	}

	/** The app's objects of the definition's type, each with qData read from its properties by path. */
	private JsonObject appObjectList(JsonObject definition) {
		JsonArray items = new JsonArray();
		for (JsonElement element : app.getAsJsonArray("objects")) {
			JsonObject properties = element.getAsJsonObject();
			if (!properties.getAsJsonObject("qInfo").get("qType").getAsString().equals(definition.get("qType").getAsString())) {
				continue;
			}
			JsonObject data = new JsonObject();
			if (definition.has("qData")) {
				for (Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("qData").entrySet()) {
					data.add(entry.getKey(), at(properties, entry.getValue().getAsString()));
				}
			}
			JsonObject item = new JsonObject();
			item.add("qInfo", properties.get("qInfo"));
			item.add("qData", data);
			items.add(item);
		}
		JsonObject list = new JsonObject();
		list.add("qItems", items);
		return list;
	}

	/** The value at a path such as "/qMetaDef/title" in the properties, JSON null when absent. */
	static JsonElement at(JsonObject properties, String path) {
		JsonElement value = properties;
		for (String step : path.split("/")) {
			if (step.isEmpty()) {
				continue;
			}
			value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(step) : null;
		}
		return value == null ? JsonNull.INSTANCE : value;
	}

	/** The field's distinct values, each with its state: S selected, O otherwise. */
	private JsonObject listObject(String field) {
		int index = field(app, field);
		Map<String, Cell> values = new LinkedHashMap<>();
		for (JsonElement row : app.getAsJsonArray("rows")) {
			Cell cell = cell(row.getAsJsonArray().get(index));
			values.putIfAbsent(cell.text, cell);
		}
		JsonArray matrix = new JsonArray();
		int element = 0;
		for (Cell cell : values.values()) {
			JsonObject value = new JsonObject();
			value.addProperty("qText", cell.text);
			value.add("qNum", cell.number == null ? new JsonPrimitive("NaN") : new JsonPrimitive(cell.number));
			value.addProperty("qElemNumber", element++);
			value.addProperty("qState", selections.getOrDefault(field, Set.of()).contains(cell.text) ? "S" : "O");
			JsonArray row = new JsonArray();
			row.add(value);
			matrix.add(row);
		}
		JsonObject page = new JsonObject();
		page.add("qMatrix", matrix);
		JsonArray pages = new JsonArray();
		pages.add(page);
		JsonObject dimension = new JsonObject();
		dimension.addProperty("qFallbackTitle", field);
		dimension.addProperty("qCardinal", values.size());
		JsonObject list = new JsonObject();
		list.add("qDimensionInfo", dimension);
		list.add("qDataPages", pages);
		return list;
	}

	/**
	 * Writes the hypercube at the path (default /qHyperCubeDef) over the selected rows as CSV_C (comma
	 * separated, header) or OOXML (a workbook); a stacked chart has no CSV form. Gives the download URL.
	 */
	private JsonObject export(JsonObject properties, String fileType, String path) throws EngineError, IOException {
		JsonElement cubeDef = at(properties, path.isEmpty() ? "/qHyperCubeDef" : path);
		if (!cubeDef.isJsonObject()) {
			throw new EngineError(-32602, path, "No hypercube to export");
		}
		List<List<Object>> cube = cube(server.data, app, cubeDef.getAsJsonObject(), selections);
		byte[] body;
		String extension;
		if (fileType.equals("CSV_C")) {
			if (properties.has("stacked") && properties.get("stacked").getAsBoolean()) {
				throw new EngineError(11, fileType, "A stacked chart can not be exported as CSV");
			}
			JsonArray header = new JsonArray();
			cube.get(0).forEach(name -> header.add((String) name));
			body = BeckonServer.csv(header, cube.subList(1, cube.size())).getBytes(StandardCharsets.UTF_8);
			extension = "csv";
		} else if (fileType.equals("OOXML")) {
			body = workbook(cube);
			extension = "xlsx";
		} else {
			throw new EngineError(-32602, fileType, "Unknown file type");
		}
		String url = "/tempcontent/" + UUID.randomUUID() + "/export_to_mi." + extension + "?serverNodeId=" + server.nodeId;
		server.exports.put(url.substring(0, url.indexOf('?')), body);
		JsonObject result = new JsonObject();
		result.addProperty("qUrl", url);
		return result;
	}

	private static byte[] workbook(List<List<Object>> cube) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet("Export");
			for (int r = 0; r < cube.size(); r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < cube.get(r).size(); c++) {
					Object value = cube.get(r).get(c);
					if (value instanceof Double) {
						row.createCell(c).setCellValue((Double) value);
					} else {
						row.createCell(c).setCellValue(String.valueOf(value));
					}
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * The hypercube over the rows that pass the selections: a header (dimension fields, measure labels),
	 * then one row per distinct combination of dimension texts in stored order, measures as Double.
	 */
	static List<List<Object>> cube(JsonObject data, JsonObject app, JsonObject cubeDef, Map<String, Set<String>> selections) {
		List<Integer> dimensions = new ArrayList<>();
		List<Object> header = new ArrayList<>();
		for (JsonElement dimension : cubeDef.getAsJsonArray("qDimensions")) {
			String field = dimension.getAsJsonObject().getAsJsonObject("qDef").getAsJsonArray("qFieldDefs").get(0).getAsString();
			dimensions.add(field(app, field));
			header.add(field);
		}
		List<Matcher> measures = new ArrayList<>();
		for (JsonElement measure : cubeDef.getAsJsonArray("qMeasures")) {
			JsonObject def = measure.getAsJsonObject().getAsJsonObject("qDef");
			Matcher matcher = MEASURE.matcher(def.get("qDef").getAsString());
			if (!matcher.matches() || field(app, matcher.group(2)) < 0) {
				throw new IllegalArgumentException("measure " + def.get("qDef").getAsString());
			}
			measures.add(matcher);
			header.add(def.has("qLabel") ? def.get("qLabel").getAsString() : def.get("qDef").getAsString());
		}
		Map<List<String>, List<List<Double>>> groups = new LinkedHashMap<>();
		for (JsonElement element : app.getAsJsonArray("rows")) {
			JsonArray row = element.getAsJsonArray();
			boolean passes = true;
			for (Map.Entry<String, Set<String>> selection : selections.entrySet()) {
				passes &= selection.getValue().contains(cell(data, row.get(field(app, selection.getKey()))).text);
			}
			if (!passes) {
				continue;
			}
			List<String> key = new ArrayList<>();
			dimensions.forEach(d -> key.add(cell(data, row.get(d)).text));
			List<List<Double>> values = groups.computeIfAbsent(key, k -> {
				List<List<Double>> lists = new ArrayList<>();
				measures.forEach(m -> lists.add(new ArrayList<>()));
				return lists;
			});
			for (int m = 0; m < measures.size(); m++) {
				Cell cell = cell(data, row.get(field(app, measures.get(m).group(2))));
				boolean count = measures.get(m).group(1).equalsIgnoreCase("count");
				if (count || cell.number != null) {
					values.get(m).add(count ? 1 : cell.number);
				}
			}
		}
		if (groups.isEmpty() && dimensions.isEmpty()) {
			List<List<Double>> lists = new ArrayList<>();
			measures.forEach(m -> lists.add(new ArrayList<>()));
			groups.put(new ArrayList<>(), lists);
		}
		List<List<Object>> cube = new ArrayList<>();
		cube.add(header);
		groups.forEach((key, values) -> {
			List<Object> row = new ArrayList<>(key);
			for (int m = 0; m < measures.size(); m++) {
				row.add(aggregate(measures.get(m).group(1).toLowerCase(), values.get(m)));
			}
			cube.add(row);
		});
		return cube;
	}

	private static Double aggregate(String function, List<Double> values) {
		switch (function) {
		case "min":
			return values.stream().mapToDouble(Double::doubleValue).min().orElse(0);
		case "max":
			return values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
		case "avg":
			return values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
		default:
			return values.stream().mapToDouble(Double::doubleValue).sum();
		}
	}

	static int field(JsonObject app, String name) {
		return Web.indexOf(app.getAsJsonArray("fields"), name);
	}

	/** The server's date format (M/D/YYYY) as a java.time pattern. */
	static DateTimeFormatter dateFormat(JsonObject data) {
		return DateTimeFormatter.ofPattern(data.get("dateFormat").getAsString().replace('D', 'd').replace('Y', 'y'));
	}

	/** A stored value as the engine shows it: its text and, for numbers and ISO dates, its number. */
	static final class Cell {
		final String text;
		final Double number;

		Cell(String text, Double number) {
			this.text = text;
			this.number = number;
		}
	}

	private Cell cell(JsonElement stored) {
		return cell(server.data, stored);
	}

	static Cell cell(JsonObject data, JsonElement stored) {
		JsonPrimitive value = stored.getAsJsonPrimitive();
		if (value.isNumber()) {
			return new Cell(Web.number(value.getAsDouble()), value.getAsDouble());
		}
		String text = value.getAsString();
		if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
			LocalDate date = LocalDate.parse(text);
			return new Cell(date.format(dateFormat(data)), (double) ChronoUnit.DAYS.between(DAY_ZERO, date));
		}
		return new Cell(text, null);
	}
}
