package stubs;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for a QlikSense site (the qliksense plugin's host) on one loopback address, over TLS with a
 * self-signed certificate made by keytool:
 * - port 4243, the ticket service: POST /qps/ticket?xrfkey=K (header x-qlik-xrfkey: K) with a client
 *   certificate that its trust store holds, for a user of stubs/data/qliksense.json; 201 with a one-use
 *   ticket.
 * - port 443: /resources/fonts/qlikview-sans.ttf?qlikTicket=T redeems a ticket for a session cookie (or
 *   checks the cookie); the engine over a websocket at /app/ and /app/APPID/ for a session (see
 *   {@link QlikSenseEngine}); the exports the engine wrote, under /tempcontent/; /single/?appid=&obj= (or
 *   &sheet=) with &select=FIELD,V1,V2, the page of an object or sheet, its charts drawn as SVG from the
 *   same hypercubes; /about.
 * The plugin names no port, so the site needs its own address: the plugin's "server" is https://ADDRESS.
 * The folder gets the keys: client.pfx (the registered client certificate, password "changeit") and
 * server.p12 (the site's, not registered as a client).
 *
 * Usage: QlikSenseServer [address (127.0.0.19)] [folder (target/qliksense-standin)] [data file]
 */
public class QlikSenseServer {
	static final String SESSION_COOKIE = "X-Session";
	private static final String PASSWORD = "changeit";

	final JsonObject data;
	final String nodeId = UUID.randomUUID().toString();
	/** export path -> file */
	final Map<String, byte[]> exports = new ConcurrentHashMap<>();
	/** ticket or session cookie value -> DIRECTORY\\user */
	private final Map<String, String> tickets = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Server server;
	private final ServerConnector ticketPort;
	private final File folder;
	private final String address;

	public QlikSenseServer(String address, File folder, File dataFile) throws Exception {
		this.address = address;
		this.folder = folder;
		try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(reader).getAsJsonObject();
		}
		makeKeys();
		server = new Server();
		SslContextFactory.Server siteTls = new SslContextFactory.Server();
		siteTls.setKeyStorePath(new File(folder, "server.p12").getAbsolutePath());
		siteTls.setKeyStorePassword(PASSWORD);
		ServerConnector site = new ServerConnector(server, siteTls);
		site.setHost(address);
		site.setPort(443);
		SslContextFactory.Server ticketTls = new SslContextFactory.Server();
		ticketTls.setKeyStorePath(new File(folder, "server.p12").getAbsolutePath());
		ticketTls.setKeyStorePassword(PASSWORD);
		ticketTls.setTrustStorePath(new File(folder, "clients.p12").getAbsolutePath());
		ticketTls.setTrustStorePassword(PASSWORD);
		ticketTls.setNeedClientAuth(true);
		ticketPort = new ServerConnector(server, ticketTls);
		ticketPort.setHost(address);
		ticketPort.setPort(4243);
		server.addConnector(site);
		server.addConnector(ticketPort);
		WebSocketHandler engine = new WebSocketHandler() {
			@Override
			public void configure(WebSocketServletFactory factory) {
				factory.getPolicy().setMaxTextMessageSize(16 * 1024 * 1024);
				factory.setCreator((request, response) -> {
					String user = sessionUser(request.getHttpServletRequest());
					if (user == null || request.getHttpServletRequest().getLocalPort() != 443) {
						try {
							response.sendForbidden("no session");
						} catch (IOException e) {
							return null;
						}
						return null;
					}
					return new QlikSenseEngine(QlikSenseServer.this);
				});
			}
		};
		engine.setHandler(new AbstractHandler() {
			@Override
			public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
				base.setHandled(true);
				if (base.getLocalPort() == 4243) {
					ticket(request, response);
				} else {
					site(request, response);
				}
			}
		});
		server.setHandler(engine);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		String address = args.length > 0 ? args[0] : "127.0.0.19";
		File folder = new File(args.length > 1 ? args[1] : "target/qliksense-standin");
		QlikSenseServer server = new QlikSenseServer(address, folder, new File(args.length > 2 ? args[2] : "stubs/data/qliksense.json"));
		System.out.println("QlikSense stand-in on https://" + address + " (ticket service on port 4243)");
		System.out.println("\"server\":\"https://" + address + "\",\"client_key_path\":\"" + server.clientKey().getAbsolutePath()
				+ "\",\"client_key_pass\":\"" + PASSWORD + "\"");
		System.out.println("STANDIN_CHROME_ARGS=--ignore-certificate-errors");
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** The client certificate the ticket service knows (PKCS12, password "changeit"). */
	public File clientKey() {
		return new File(folder, "client.pfx");
	}

	/** The site's key pair, and a client key pair whose certificate the ticket service trusts. */
	private void makeKeys() throws IOException, InterruptedException {
		File server = new File(folder, "server.p12");
		File clients = new File(folder, "clients.p12");
		if (server.exists() && clients.exists() && clientKey().exists()) {
			return;
		}
		folder.mkdirs();
		for (File file : new File[] { server, clients, clientKey() }) {
			file.delete();
		}
		File cert = new File(folder, "client.crt");
		BeckonServer.keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=" + address, "-ext", "SAN=ip:" + address, "-keystore", server.getPath());
		BeckonServer.keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname",
				"CN=QlikClient", "-keystore", clientKey().getPath());
		BeckonServer.keytool("-exportcert", "-alias", "client", "-keystore", clientKey().getPath(), "-file", cert.getPath());
		BeckonServer.keytool("-importcert", "-noprompt", "-alias", "client", "-file", cert.getPath(), "-keystore", clients.getPath());
	}

	JsonObject app(String id) {
		for (JsonElement app : data.getAsJsonArray("apps")) {
			if (app.getAsJsonObject().get("id").getAsString().equals(id)) {
				return app.getAsJsonObject();
			}
		}
		return null;
	}

	/** The stored properties of the app's generic object (sheet or chart), or null. */
	static JsonObject object(JsonObject app, String id) {
		for (JsonElement object : app.getAsJsonArray("objects")) {
			if (object.getAsJsonObject().getAsJsonObject("qInfo").get("qId").getAsString().equals(id)) {
				return object.getAsJsonObject();
			}
		}
		return null;
	}

	private String sessionUser(HttpServletRequest request) {
		for (Cookie cookie : request.getCookies() == null ? new Cookie[0] : request.getCookies()) {
			if (cookie.getName().equals(SESSION_COOKIE) && sessions.containsKey(cookie.getValue())) {
				return sessions.get(cookie.getValue());
			}
		}
		return null;
	}

	/** The ticket service: a ticket for a known user, asked for with a matching xrfkey. */
	private void ticket(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String key = Web.form(request.getQueryString()).get("xrfkey");
		if (!request.getMethod().equals("POST") || !request.getRequestURI().equals("/qps/ticket")) {
			send(response, 404, "text/plain", "not found");
			return;
		}
		if (key == null || !key.equals(request.getHeader("x-qlik-xrfkey"))) {
			send(response, 403, "text/plain", "xrfkey of the header and the query differ");
			return;
		}
		JsonObject asked = JsonParser.parseString(new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		String directory = asked.get("UserDirectory").getAsString();
		String user = asked.get("UserId").getAsString();
		JsonElement users = data.getAsJsonObject("users").get(directory);
		if (users == null || !users.getAsJsonArray().contains(asked.get("UserId"))) {
			send(response, 403, "text/plain", "unknown user " + directory + "\\" + user);
			return;
		}
		String ticket = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		tickets.put(ticket, directory + "\\" + user);
		asked.addProperty("Ticket", ticket);
		send(response, 201, "application/json", asked.toString());
	}

	private void site(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String path = request.getRequestURI();
		String ticket = request.getParameter("qlikTicket");
		String user = ticket == null ? sessionUser(request) : tickets.remove(ticket);
		if (path.equals("/about")) {
			send(response, 200, "text/html", "<html><body><h1>About</h1><p>Version " + data.get("version").getAsString() + "</p></body></html>");
		} else if (user == null) {
			send(response, 401, "text/html", "<html><body><form class=\"login\">Sign in</form></body></html>");
		} else if (path.equals("/resources/fonts/qlikview-sans.ttf")) {
			if (ticket != null) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, user);
				response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
			}
			response.setContentType("font/truetype");
			response.setStatus(200);
			response.getOutputStream().write(nodeId.getBytes(StandardCharsets.US_ASCII));
		} else if (path.startsWith("/tempcontent/") && exports.containsKey(path)) {
			response.setContentType(path.endsWith(".csv") ? "text/csv; charset=utf-8" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			response.setStatus(200);
			response.getOutputStream().write(exports.get(path));
		} else if (path.equals("/single/")) {
			single(request, response);
		} else {
			send(response, 404, "text/plain", "not found");
		}
	}

	/** The page of an object (obj=) or of a sheet's objects (sheet=), with the selections of the select= parts. */
	private void single(HttpServletRequest request, HttpServletResponse response) throws IOException {
		JsonObject app = app(String.valueOf(request.getParameter("appid")));
		String id = request.getParameter("obj") != null ? request.getParameter("obj") : request.getParameter("sheet");
		JsonObject object = app == null || id == null ? null : object(app, id);
		if (object == null) {
			send(response, 404, "text/html", "<html><body><p>Object not found</p></body></html>");
			return;
		}
		Map<String, Set<String>> selections = new HashMap<>();
		for (String part : String.valueOf(request.getQueryString()).split("&")) {
			if (part.startsWith("select=")) {
				String[] values = URLDecoder.decode(part.substring(7), StandardCharsets.UTF_8).split(",");
				Set<String> texts = new LinkedHashSet<>();
				for (int i = 1; i < values.length; i++) {
					texts.add(values[i]);
				}
				selections.put(values[0], texts);
			}
		}
		List<JsonObject> shown = new ArrayList<>();
		if (object.has("cells")) {
			for (JsonElement cell : object.getAsJsonArray("cells")) {
				shown.add(object(app, cell.getAsJsonObject().get("name").getAsString()));
			}
		} else {
			shown.add(object);
		}
		StringBuilder page = new StringBuilder("<html><head><style>body{margin:0;font-family:sans-serif}"
				+ "article.qv-object{display:inline-block;margin:8px;padding:8px;border:1px solid #ccc}</style></head><body><article id=\"content\">");
		for (JsonObject chart : shown) {
			String title = chart.has("title") ? chart.get("title").getAsString() : chart.getAsJsonObject("qInfo").get("qId").getAsString();
			page.append("<article class=\"qv-object\"><h2>").append(Web.escape(title)).append("</h2>");
			if (chart.has("qHyperCubeDef")) {
				List<List<Object>> cube = QlikSenseEngine.cube(data, app, chart.getAsJsonObject("qHyperCubeDef"), selections);
				int dimensions = chart.getAsJsonObject("qHyperCubeDef").getAsJsonArray("qDimensions").size();
				List<String> labels = new ArrayList<>();
				List<Double> values = new ArrayList<>();
				for (List<Object> row : cube.subList(1, cube.size())) {
					labels.add(dimensions == 0 ? String.valueOf(cube.get(0).get(0))
							: row.subList(0, dimensions).stream().map(String::valueOf).collect(Collectors.joining(" / ")));
					values.add((Double) row.get(dimensions));
				}
				page.append(Web.barChart(labels, values, 880, 400));
			}
			page.append("</article>");
		}
		send(response, 200, "text/html", page.append("</article></body></html>").toString());
	}

	private static void send(HttpServletResponse response, int code, String contentType, String body) throws IOException {
		response.setStatus(code);
		response.setContentType(contentType + "; charset=utf-8");
		response.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
	}
}
