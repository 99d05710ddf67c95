package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Treasure Data REST API (v3), for the treasuredata plugin: job issue, status,
 * show, result (gzip msgpack), kill and server status, with the "TD1 key" check. An issued query is
 * run at once over the stored tables of its database (a schema of stubs/data/treasuredata.sql), and
 * its rows and schema, or its error, are kept for the later calls. A pool name must name a stored pool.
 *
 * Run: java stubs.TreasureDataServer [port]
 */
public class TreasureDataServer extends SqlBackedServer {
	private static final Pattern ISSUE = Pattern.compile("/v3/job/issue/([^/]+)/([^/]+)");
	private static final Pattern JOB = Pattern.compile("/v3/job/(status|show|result|kill)/(\\d+)");

	/** A job that has run: what was asked, and its result or error. */
	static class Job {
		String type;
		String database;
		String query;
		String poolName;
		String status;
		Table result;
		String stderr = "";
	}

	private final Map<String, Job> jobs = new ConcurrentHashMap<>();
	private final AtomicInteger lastJobId = new AtomicInteger(1000);

	public TreasureDataServer(String dataScript, int port) throws Exception {
		super(dataScript, port);
	}

	public static void main(String[] args) throws Exception {
		TreasureDataServer server = new TreasureDataServer(dataFile("treasuredata.sql"), portArgument(args));
		System.out.println("Treasure Data stand-in on http://127.0.0.1:" + server.getPort());
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/v3/system/server_status")) {
			send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("TD1 ")
				|| value("select account from td_api_key where api_key = ?", authorization.substring(4)) == null) {
			error(exchange, 401, "Authentication failed", "The API key is not valid");
			return;
		}
		Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
		Matcher issue = ISSUE.matcher(path);
		Matcher job = JOB.matcher(path);
		if (issue.matches() && exchange.getRequestMethod().equals("POST")) {
			issue(exchange, issue.group(1), issue.group(2), parameters);
		} else if (job.matches() && jobs.containsKey(job.group(2))) {
			String jobId = job.group(2);
			Job found = jobs.get(jobId);
			switch (job.group(1)) {
			case "status":
				JsonObject status = new JsonObject();
				status.addProperty("job_id", jobId);
				status.addProperty("status", found.status);
				send(exchange, 200, "application/json", status.toString());
				break;
			case "show":
				send(exchange, 200, "application/json", show(jobId, found).toString());
				break;
			case "result":
				if (!"success".equals(found.status)) {
					error(exchange, 422, "Job has no result", "Job " + jobId + " is " + found.status);
				} else {
					send(exchange, 200, "application/octet-stream", msgpackGzip(found.result));
				}
				break;
			default:
				JsonObject killed = new JsonObject();
				killed.addProperty("job_id", jobId);
				killed.addProperty("former_status", found.status);
				if (found.status.equals("queued") || found.status.equals("running")) {
					found.status = "killed";
				}
				send(exchange, 200, "application/json", killed.toString());
			}
		} else {
			error(exchange, 404, "Resource not found", "No such resource: " + path);
		}
	}

	private void issue(HttpExchange exchange, String type, String database, Map<String, String> parameters) throws Exception {
		if (value("select schema_name from information_schema.schemata where schema_name = ?", database) == null) {
			error(exchange, 404, "Resource not found", "Database '" + database + "' does not exist");
			return;
		}
		String poolName = parameters.get("pool_name");
		if (poolName != null && value("select name from td_pool where name = ?", poolName) == null) {
			error(exchange, 404, "Resource not found", "Resource pool '" + poolName + "' does not exist");
			return;
		}
		Job job = new Job();
		job.type = type;
		job.database = database;
		job.query = parameters.get("query");
		job.poolName = poolName;
		try {
			db.setSchema(database);
			job.result = query(job.query);
			job.status = "success";
		} catch (SQLException e) {
			job.status = "error";
			job.stderr = e.getMessage();
		} finally {
			db.setSchema("public");
		}
		String jobId = String.valueOf(lastJobId.incrementAndGet());
		jobs.put(jobId, job);
		JsonObject issued = new JsonObject();
		issued.addProperty("job", jobId);
		issued.addProperty("job_id", jobId);
		issued.addProperty("database", database);
		send(exchange, 200, "application/json", issued.toString());
	}

	private static JsonObject show(String jobId, Job job) {
		JsonObject json = new JsonObject();
		json.addProperty("job_id", jobId);
		json.addProperty("type", job.type);
		json.addProperty("database", job.database);
		json.addProperty("url", "/jobs/" + jobId);
		json.addProperty("status", job.status);
		json.addProperty("query", job.query);
		json.addProperty("result", "");
		json.addProperty("pool_name", job.poolName);
		if (job.result != null) {
			JsonArray schema = new JsonArray();
			for (int i = 0; i < job.result.columns.size(); i++) {
				JsonArray column = new JsonArray();
				column.add(job.result.columns.get(i));
				column.add(hiveType(job.result.types.get(i)));
				schema.add(column);
			}
			json.addProperty("hive_result_schema", schema.toString());
		}
		JsonObject debug = new JsonObject();
		debug.addProperty("cmdout", "");
		debug.addProperty("stderr", job.stderr);
		json.add("debug", debug);
		return json;
	}

	static String hiveType(String sqlType) {
		switch (sqlType) {
		case "TINYINT":
		case "SMALLINT":
		case "INTEGER":
			return "int";
		case "BIGINT":
			return "bigint";
		case "BOOLEAN":
			return "boolean";
		case "REAL":
		case "DOUBLE PRECISION":
		case "NUMERIC":
		case "DECIMAL":
		case "DECFLOAT":
			return "double";
		default:
			return "string";
		}
	}

	/** The rows as a gzip stream of msgpack arrays, one a row. */
	static byte[] msgpackGzip(Table table) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			Packer packer = new MessagePack().createPacker(gzip);
			for (List<Object> row : table.rows) {
				packer.writeArrayBegin(row.size());
				for (Object cell : row) {
					if (cell == null) {
						packer.writeNil();
					} else if (cell instanceof Number && !(cell instanceof BigDecimal || cell instanceof Double || cell instanceof Float)) {
						packer.write(((Number) cell).longValue());
					} else if (cell instanceof Number) {
						packer.write(((Number) cell).doubleValue());
					} else if (cell instanceof Boolean) {
						packer.write((Boolean) cell);
					} else {
						packer.write(cell.toString());
					}
				}
				packer.writeArrayEnd();
			}
			packer.flush();
		}
		return bytes.toByteArray();
	}

	private static void error(HttpExchange exchange, int status, String error, String message) throws Exception {
		JsonObject json = new JsonObject();
		json.addProperty("error", error);
		json.addProperty("message", message);
		json.addProperty("severity", "error");
		send(exchange, status, "application/json", json.toString());
	}
}
