package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a Druid cluster (coordinator and broker on one port), for the druid plugin. It keeps
 * the rows of the datasources in a JSON file (stubs/data/druid.json: {"version":...,
 * "datasources":{name:[{"__time":ISO,...}]}}), splits them into one segment per day, and answers
 * GET /status, GET /druid/coordinator/v1/datasources[?full] and POST /druid/v2/ with a
 * segmentMetadata, groupBy or topN query computed over those rows (intervals, granularity all or
 * day, selector/and/or/not filters, longSum/doubleSum/count aggregations). A query it cannot run
 * gets HTTP 400 and {"error":...,"errorMessage":...}.
 *
 * Run: java -cp ... stubs.DruidServer [port] [data file]; it prints the port it listens on.
 */
public class DruidServer {
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
			.withZone(ZoneOffset.UTC);

	private final HttpServer server;
	private final String version;
	private final Map<String, List<JsonObject>> datasources = new LinkedHashMap<>();

	public DruidServer(int port, File data) throws IOException {
		try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
			JsonObject root = new JsonParser().parse(reader).getAsJsonObject();
			version = root.get("version").getAsString();
			for (Map.Entry<String, JsonElement> ds : root.getAsJsonObject("datasources").entrySet()) {
				List<JsonObject> rows = new ArrayList<>();
				ds.getValue().getAsJsonArray().forEach(row -> rows.add(row.getAsJsonObject()));
				datasources.put(ds.getKey(), rows);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public DruidServer start() {
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		File data = new File(args.length > 1 ? args[1] : "stubs/data/druid.json");
		System.out.println("Druid stand-in listening on 127.0.0.1:" + new DruidServer(port, data).start().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		JsonElement answer;
		try {
			if (path.equals("/status")) {
				JsonObject info = new JsonObject();
				info.addProperty("version", version);
				info.add("modules", new JsonArray());
				answer = info;
			} else if (path.equals("/druid/coordinator/v1/datasources")) {
				answer = datasourceList("full".equals(exchange.getRequestURI().getQuery()));
			} else if (path.equals("/druid/v2/") && exchange.getRequestMethod().equals("POST")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				answer = query(new JsonParser().parse(body).getAsJsonObject());
			} else {
				status = 404;
				answer = error("Not found", path);
			}
		} catch (RuntimeException e) {
			status = 400;
			answer = error(e.getClass().getName(), String.valueOf(e.getMessage()));
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static JsonObject error(String errorClass, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("error", "Unknown exception");
		error.addProperty("errorMessage", message);
		error.addProperty("errorClass", errorClass);
		return error;
	}

	private JsonArray datasourceList(boolean full) {
		JsonArray list = new JsonArray();
		for (String name : datasources.keySet()) {
			if (!full) {
				list.add(new JsonPrimitive(name));
				continue;
			}
			JsonObject ds = new JsonObject();
			ds.addProperty("name", name);
			ds.add("properties", new JsonObject());
			JsonArray segments = new JsonArray();
			for (Map.Entry<Instant, List<JsonObject>> day : segments(datasources.get(name)).entrySet()) {
				JsonObject segment = new JsonObject();
				segment.addProperty("dataSource", name);
				segment.addProperty("interval", interval(day.getKey()));
				segment.addProperty("version", version);
				segment.addProperty("size", day.getValue().toString().length());
				segments.add(segment);
			}
			ds.add("segments", segments);
			list.add(ds);
		}
		return list;
	}

	/** The rows split into one segment per UTC day, in time order. */
	private static TreeMap<Instant, List<JsonObject>> segments(List<JsonObject> rows) {
		TreeMap<Instant, List<JsonObject>> days = new TreeMap<>();
		for (JsonObject row : rows) {
			days.computeIfAbsent(time(row).truncatedTo(ChronoUnit.DAYS), d -> new ArrayList<>()).add(row);
		}
		return days;
	}

	private static String interval(Instant day) {
		return ISO.format(day) + "/" + ISO.format(day.plus(1, ChronoUnit.DAYS));
	}

	private static Instant time(JsonObject row) {
		return instant(row.get("__time").getAsString());
	}

	/** An ISO 8601 date or date-time; one without a zone is taken as UTC. */
	private static Instant instant(String text) {
		TemporalAccessor parsed = DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC)
				.parseBest(text.contains("T") ? text : text + "T00:00", ZonedDateTime::from, LocalDateTime::from);
		return parsed instanceof ZonedDateTime ? ((ZonedDateTime) parsed).toInstant() : ((LocalDateTime) parsed).toInstant(ZoneOffset.UTC);
	}

	private JsonArray query(JsonObject query) {
		if (!query.has("queryType")) {
			throw new IllegalArgumentException("Missing type id when trying to resolve subtype: missing property 'queryType'");
		}
		String type = query.get("queryType").getAsString();
		List<JsonObject> rows = datasources.get(query.get("dataSource").getAsString());
		if (rows == null) {
			return new JsonArray();
		}
		switch (type) {
		case "segmentMetadata":
			return segmentMetadata(query, rows);
		case "groupBy":
		case "topN":
			return aggregate(type, query, rows);
		default:
			throw new IllegalArgumentException("Could not resolve type id '" + type + "' as a subtype of Query");
		}
	}

	private JsonArray segmentMetadata(JsonObject query, List<JsonObject> rows) {
		JsonArray answer = new JsonArray();
		String ds = query.get("dataSource").getAsString();
		for (Map.Entry<Instant, List<JsonObject>> day : segments(select(query, rows)).entrySet()) {
			Map<String, String> types = new LinkedHashMap<>();
			for (JsonObject row : day.getValue()) {
				for (Map.Entry<String, JsonElement> column : row.entrySet()) {
					String columnType = column.getKey().equals("__time") ? "LONG" : columnType(column.getValue());
					String known = types.putIfAbsent(column.getKey(), columnType);
					if (known != null && !known.equals(columnType)) {
						types.put(column.getKey(), known.equals("STRING") || columnType.equals("STRING") ? "STRING" : "DOUBLE");
					}
				}
			}
			JsonObject columns = new JsonObject();
			types.forEach((name, columnType) -> {
				JsonObject column = new JsonObject();
				column.addProperty("type", columnType);
				column.addProperty("hasMultipleValues", false);
				columns.add(name, column);
			});
			JsonObject segment = new JsonObject();
			segment.addProperty("id", ds + "_" + interval(day.getKey()).replace('/', '_') + "_" + version);
			JsonArray intervals = new JsonArray();
			intervals.add(new JsonPrimitive(interval(day.getKey())));
			segment.add("intervals", intervals);
			segment.add("columns", columns);
			segment.addProperty("numRows", day.getValue().size());
			answer.add(segment);
		}
		return answer;
	}

	private static String columnType(JsonElement value) {
		if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
			String text = value.getAsString();
			return text.contains(".") || text.contains("e") || text.contains("E") ? "DOUBLE" : "LONG";
		}
		return "STRING";
	}

	/** The rows inside the query's intervals (all rows when it names none) that pass its filter. */
	private static List<JsonObject> select(JsonObject query, List<JsonObject> rows) {
		List<JsonObject> selected = new ArrayList<>();
		for (JsonObject row : rows) {
			if (inIntervals(query.get("intervals"), time(row)) && (!query.has("filter") || matches(query.getAsJsonObject("filter"), row))) {
				selected.add(row);
			}
		}
		return selected;
	}

	private static boolean inIntervals(JsonElement intervals, Instant time) {
		if (intervals == null) {
			return true;
		}
		JsonArray list = intervals.isJsonArray() ? intervals.getAsJsonArray() : new JsonArray();
		if (intervals.isJsonPrimitive()) {
			list.add(intervals);
		}
		for (JsonElement interval : list) {
			String[] ends = interval.getAsString().split("/");
			if (!time.isBefore(instant(ends[0])) && time.isBefore(instant(ends[1]))) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(JsonObject filter, JsonObject row) {
		String type = filter.get("type").getAsString();
		switch (type) {
		case "selector":
			JsonElement value = row.get(filter.get("dimension").getAsString());
			JsonElement wanted = filter.get("value");
			return wanted == null || wanted.isJsonNull() ? value == null || value.isJsonNull()
					: value != null && !value.isJsonNull() && value.getAsString().equals(wanted.getAsString());
		case "and":
		case "or":
			for (JsonElement field : filter.getAsJsonArray("fields")) {
				if (matches(field.getAsJsonObject(), row) != type.equals("and")) {
					return !type.equals("and");
				}
			}
			return type.equals("and");
		case "not":
			return !matches(filter.getAsJsonObject("field"), row);
		default:
			throw new IllegalArgumentException("Unsupported filter type '" + type + "'");
		}
	}

	/**
	 * groupBy answers one event per bucket and combination of dimension values, sorted by those
	 * values; topN answers per bucket the threshold entries of its dimension with the highest
	 * metric.
	 */
	private JsonArray aggregate(String type, JsonObject query, List<JsonObject> rows) {
		List<String> dimensions = new ArrayList<>();
		if (type.equals("topN")) {
			dimensions.add(dimensionName(query.get("dimension")));
		} else if (query.has("dimensions")) {
			query.getAsJsonArray("dimensions").forEach(d -> dimensions.add(dimensionName(d)));
		}
		String granularity = query.has("granularity") && query.get("granularity").isJsonPrimitive()
				? query.get("granularity").getAsString() : "all";
		if (!granularity.equals("all") && !granularity.equals("day")) {
			throw new IllegalArgumentException("Unsupported granularity '" + granularity + "'");
		}
		List<JsonObject> selected = select(query, rows);
		TreeMap<Instant, Map<List<String>, JsonObject>> buckets = new TreeMap<>();
		for (JsonObject row : selected) {
			Instant bucket = granularity.equals("day") ? time(row).truncatedTo(ChronoUnit.DAYS) : bucketStart(query, selected);
			List<String> key = new ArrayList<>();
			for (String dimension : dimensions) {
				JsonElement value = row.get(dimension);
				key.add(value == null || value.isJsonNull() ? null : value.getAsString());
			}
			JsonObject event = buckets.computeIfAbsent(bucket, b -> new TreeMap<>(DruidServer::compareKeys))
					.computeIfAbsent(key, k -> newEvent(dimensions, k, query.getAsJsonArray("aggregations")));
			accumulate(event, row, query.getAsJsonArray("aggregations"));
		}
		JsonArray answer = new JsonArray();
		for (Map.Entry<Instant, Map<List<String>, JsonObject>> bucket : buckets.entrySet()) {
			String timestamp = ISO.format(bucket.getKey());
			if (type.equals("groupBy")) {
				for (JsonObject event : bucket.getValue().values()) {
					JsonObject element = new JsonObject();
					element.addProperty("version", "v1");
					element.addProperty("timestamp", timestamp);
					element.add("event", event);
					answer.add(element);
				}
			} else {
				String metric = query.get("metric").isJsonPrimitive() ? query.get("metric").getAsString()
						: query.getAsJsonObject("metric").get("metric").getAsString();
				List<JsonObject> ranked = new ArrayList<>(bucket.getValue().values());
				ranked.sort(Comparator.comparingDouble((JsonObject e) -> e.get(metric).getAsDouble()).reversed());
				JsonArray result = new JsonArray();
				ranked.stream().limit(query.get("threshold").getAsInt()).forEach(result::add);
				JsonObject element = new JsonObject();
				element.addProperty("timestamp", timestamp);
				element.add("result", result);
				answer.add(element);
			}
		}
		return answer;
	}

	private static String dimensionName(JsonElement dimension) {
		return dimension.isJsonPrimitive() ? dimension.getAsString() : dimension.getAsJsonObject().get("dimension").getAsString();
	}

	/** With granularity all, the bucket starts at the first interval's start (or the first row). */
	private static Instant bucketStart(JsonObject query, List<JsonObject> selected) {
		JsonElement intervals = query.get("intervals");
		if (intervals != null) {
			String first = intervals.isJsonArray() ? intervals.getAsJsonArray().get(0).getAsString() : intervals.getAsString();
			return instant(first.split("/")[0]);
		}
		return selected.stream().map(DruidServer::time).min(Comparator.naturalOrder()).get();
	}

	private static int compareKeys(List<String> a, List<String> b) {
		for (int i = 0; i < a.size(); i++) {
			int c = Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(a.get(i), b.get(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static JsonObject newEvent(List<String> dimensions, List<String> key, JsonArray aggregations) {
		JsonObject event = new JsonObject();
		for (int i = 0; i < dimensions.size(); i++) {
			event.add(dimensions.get(i), key.get(i) == null ? null : new JsonPrimitive(key.get(i)));
		}
		for (JsonElement aggregation : aggregations == null ? new JsonArray() : aggregations) {
			String aggregationType = aggregation.getAsJsonObject().get("type").getAsString();
			if (!aggregationType.equals("longSum") && !aggregationType.equals("doubleSum") && !aggregationType.equals("count")) {
				throw new IllegalArgumentException("Unsupported aggregation type '" + aggregationType + "'");
			}
			event.addProperty(aggregation.getAsJsonObject().get("name").getAsString(),
					aggregationType.equals("doubleSum") ? (Number) 0.0 : (Number) 0L);
		}
		return event;
	}

	private static void accumulate(JsonObject event, JsonObject row, JsonArray aggregations) {
		for (JsonElement element : aggregations == null ? new JsonArray() : aggregations) {
			JsonObject aggregation = element.getAsJsonObject();
			String name = aggregation.get("name").getAsString();
			String aggregationType = aggregation.get("type").getAsString();
			JsonElement value = aggregationType.equals("count") ? null : row.get(aggregation.get("fieldName").getAsString());
			if (aggregationType.equals("count")) {
				event.addProperty(name, event.get(name).getAsLong() + 1);
			} else if (aggregationType.equals("longSum")) {
				event.addProperty(name, event.get(name).getAsLong() + (value == null || value.isJsonNull() ? 0 : (long) value.getAsDouble()));
			} else {
				event.addProperty(name, event.get(name).getAsDouble() + (value == null || value.isJsonNull() ? 0 : value.getAsDouble()));
			}
		}
	}
}
