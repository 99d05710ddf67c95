package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.ParameterParser;
import org.ini4j.Ini;
import org.ini4j.Profile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the reporting server that insightd polls, a host this machine lacks. It speaks the protocol of
 * com.pelvirex.collector.daemon.HttpManager on 127.0.0.1: Basic credentials, asked for with a 401 challenge and
 * checked against the hostname and password of a config.ini; POST /heartbeat; GET /jobs/new (jobs not yet
 * claimed) and GET /jobs/assigned (claimed, no result yet); PUT /job/{id}?status=assigned claims a job (409 when
 * it is claimed already); GET /job/{id} gives the job with its request; POST /job/{id}/result takes the
 * multipart result.
 *
 * A job is a file {id}.json in the jobs folder holding one QueryRequest as JSON: a user queues a job by moving
 * such a file there. A file that holds no JSON object is served as a job without a request and a message that
 * says why. A posted result is kept in the results folder: each file part under its file name, the text parts
 * and the x-application-content-type header in {id}.post (a properties file, written last), and the job's file
 * moves there as {id}.request.json. Every request is printed on stdout with the status it got.
 *
 * Usage: java -cp target/classes:$(cat target/classpath.txt) stubs.ReportingServer config.ini jobs results [port]
 */
public class ReportingServer {
	private static final String ELEMENT_TYPE = "dataset";
	private static final Pattern JOB = Pattern.compile("/job/([^/]+)(/result)?");

	private final HttpServer server;
	private final String authorization;
	private final File jobs;
	private final File results;
	private final Set<String> claimed = ConcurrentHashMap.newKeySet();
	private final List<String> received = new CopyOnWriteArrayList<>();

	public ReportingServer(File config, File jobs, File results, int port) throws IOException {
		Profile.Section auth = new Ini(config).get("authentication");
		String credentials = auth.fetch("hostname").trim() + ":" + auth.fetch("password").trim();
		this.authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8));
		this.jobs = jobs;
		this.results = results;
		results.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "METHOD uri status" of every request so far. */
	public List<String> received() {
		return received;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		Matcher job = JOB.matcher(path);
		int status = 200;
		String reply = "{}";
		try {
			if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"reporting server\"");
				status = 401;
				reply = "{\"error\":\"unknown collector or wrong password\"}";
			} else if (method.equals("POST") && path.equals("/heartbeat")) {
				reply = "{\"queued\":" + queued().length + "}";
			} else if (method.equals("GET") && (path.equals("/jobs/new") || path.equals("/jobs/assigned"))) {
				JsonArray list = new JsonArray();
				for (File file : queued()) {
					String id = file.getName().replaceFirst("\\.json$", "");
					if (claimed.contains(id) == path.endsWith("assigned")) {
						list.add(job(id, exchange, null));
					}
				}
				reply = list.toString();
			} else if (!job.matches() || !new File(jobs, job.group(1) + ".json").isFile()) {
				status = 404;
				reply = "{\"error\":\"no such job\"}";
			} else if (method.equals("PUT") && job.group(2) == null) {
				boolean claim = "status=assigned".equals(exchange.getRequestURI().getQuery());
				status = !claim ? 400 : claimed.add(job.group(1)) ? 200 : 409;
			} else if (method.equals("GET") && job.group(2) == null) {
				reply = job(job.group(1), exchange, new File(jobs, job.group(1) + ".json")).toString();
			} else if (method.equals("POST") && job.group(2) != null) {
				keep(job.group(1), exchange, body);
				reply = "{\"jobId\":\"" + job.group(1) + "\"}";
			} else {
				status = 405;
				reply = "{\"error\":\"method not allowed\"}";
			}
		} catch (Exception e) {
			status = 500;
			reply = "{\"error\":\"" + e + "\"}";
		}
		received.add(method + " " + exchange.getRequestURI() + " " + status);
		System.out.println(method + " " + exchange.getRequestURI() + " " + status);
		byte[] bytes = reply.getBytes(UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private File[] queued() {
		File[] files = jobs.listFiles((dir, name) -> name.endsWith(".json"));
		files = files == null ? new File[0] : files;
		Arrays.sort(files);
		return files;
	}

	/** The job as the list gives it, or with its request (or a message instead) when a file is given. */
	private JsonObject job(String id, HttpExchange exchange, File file) throws IOException {
		JsonObject job = new JsonObject();
		job.addProperty("jobId", id);
		job.addProperty("jobURI", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/job/" + id + "/result");
		job.addProperty("elementType", ELEMENT_TYPE);
		if (file != null) {
			try {
				JsonElement request = new JsonParser().parse(new String(Files.readAllBytes(file.toPath()), UTF_8));
				if (request.isJsonObject()) {
					job.add("queryRequest", request);
				} else {
					job.addProperty("message", file.getName() + " holds no request object");
				}
			} catch (JsonParseException e) {
				job.addProperty("message", file.getName() + " is not JSON: " + e.getMessage());
			}
		}
		return job;
	}

	/** Keeps the multipart result of a job in the results folder and takes the job off the queue. */
	private void keep(String id, HttpExchange exchange, byte[] body) throws IOException {
		ParameterParser parser = new ParameterParser();
		String boundary = parser.parse(exchange.getRequestHeaders().getFirst("Content-Type"), ';').get("boundary");
		MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body), boundary.getBytes(ISO_8859_1), 4096, null);
		Properties post = new Properties();
		post.setProperty("x-application-content-type", String.valueOf(exchange.getRequestHeaders().getFirst("x-application-content-type")));
		boolean more = parts.skipPreamble();
		while (more) {
			Map<String, String> headers = new HashMap<>();
			for (String line : parts.readHeaders().split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			Map<String, String> disposition = parser.parse(headers.get("content-disposition"), ';');
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			parts.readBodyData(data);
			String fileName = disposition.get("filename");
			if (fileName != null) {
				Files.write(new File(results, new File(fileName).getName()).toPath(), data.toByteArray());
				post.setProperty(disposition.get("name"), fileName);
			} else {
				String charset = parser.parse(headers.getOrDefault("content-type", ""), ';').get("charset");
				post.setProperty(disposition.get("name"), data.toString(charset == null ? "UTF-8" : charset));
			}
			more = parts.readBoundary();
		}
		Files.move(new File(jobs, id + ".json").toPath(), new File(results, id + ".request.json").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		claimed.remove(id);
		File written = new File(results, id + ".post.tmp");
		try (OutputStream out = new FileOutputStream(written)) {
			post.store(out, "result of job " + id);
		}
		Files.move(written.toPath(), new File(results, id + ".post").toPath(), StandardCopyOption.ATOMIC_MOVE);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: stubs.ReportingServer config.ini jobs-folder results-folder [port]");
			System.exit(1);
		}
		ReportingServer server = new ReportingServer(new File(args[0]), new File(args[1]), new File(args[2]),
				args.length > 3 ? Integer.parseInt(args[3]) : 0);
		System.out.println("Reporting server stand-in on http://127.0.0.1:" + server.port());
	}
}
