package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for a Tableau Server, for the tableau plugin: the web API (/auth?format=xml with an RSA
 * key pair made at start, the login that decrypts the password and sets a session cookie, trusted
 * tickets, and /views/WORKBOOK/SHEET as CSV, PNG or PDF) and the REST API calls the plugin makes
 * (sign-in, sites, users, workbooks, views, connections, data sources) with pageSize/pageNumber
 * paging.
 * <p>
 * Its data is a folder (stubs/data/tableau): server.properties (product version, sites, users),
 * views.csv (workbook, project, sheet, table, fixed filter COLUMN=VALUE), datasources.csv (a
 * workbook's data sources and their times) and the tables TABLE.csv. A view shows its table's
 * rows kept to its fixed filter and to the filters of the URL (NAME=v1,v2; one on the fixed
 * filter's column takes its place). Ids are name-based
 * UUIDs. Every user sees every workbook.
 */
public class TableauServer extends ReportServerBase {
	private static final Pattern VIEW_PATH = Pattern.compile("^(?:/trusted/([^/]+))?(?:/t/([^/]+))?/views/([^/]+)/([^/]+)$");
	private static final Pattern REST_PATH = Pattern.compile("^/api/[\\d.]+(/.*)$");
	private static final String SESSION_COOKIE = "workgroup_session_id";

	private final File dataDir;
	private final Properties properties = new Properties();
	private final TableViews views;
	private final TableViews dataSources;
	private final KeyPair keyPair;
	private final SecureRandom random = new SecureRandom();
	private final Set<String> authenticityTokens = ConcurrentHashMap.newKeySet();
	/** session cookie, trusted ticket or REST token to "user/site content URL" */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
	private final Map<String, String[]> tokens = new ConcurrentHashMap<>();

	public TableauServer(int port, File dataDir) throws Exception {
		super(port);
		this.dataDir = dataDir;
		try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
			properties.load(in);
		}
		views = TableViews.read(new File(dataDir, "views.csv"));
		dataSources = TableViews.read(new File(dataDir, "datasources.csv"));
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keyPair = generator.generateKeyPair();
		start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		TableauServer stub = new TableauServer(port, new File(args.length > 1 ? args[1] : "stubs/data/tableau"));
		System.out.println("Tableau Server stand-in on http://127.0.0.1:" + stub.getPort());
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, List<String>> query = parseForm(exchange.getRequestURI().getRawQuery(), true);
			Matcher rest = REST_PATH.matcher(path);
			Matcher view = VIEW_PATH.matcher(path);
			if (path.equals("/auth")) {
				send(exchange, 200, "text/xml", authInfo());
			} else if (path.equals("/auth/login.xml") || path.equals("/manual/auth/login.xml")) {
				login(exchange, parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), false));
			} else if (path.equals("/trusted")) {
				Map<String, List<String>> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), false);
				String user = first(form, "username");
				String site = first(form, "target_site");
				String ticket = "-1";
				if (properties.containsKey("user." + user) && siteName(site == null ? "" : site) != null) {
					ticket = newSecret();
					tickets.put(ticket, new String[] { user, site == null ? "" : site });
				}
				send(exchange, 200, "text/plain", ticket);
			} else if (rest.matches()) {
				rest(exchange, rest.group(1), query);
			} else if (view.matches()) {
				view(exchange, view, query);
			} else {
				sendError(exchange, 404, "404000", "Resource Not Found", "Unknown resource '" + path + "'");
			}
		} catch (Exception e) {
			sendError(exchange, 500, "500000", "Internal Server Error", String.valueOf(e.getMessage()));
		}
	}

	private String authInfo() {
		String token = newSecret();
		authenticityTokens.add(token);
		RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
		return "<?xml version='1.0' encoding='UTF-8'?><authinfo><modulus>" + key.getModulus().toString(16) + "</modulus><exponent>"
				+ key.getPublicExponent().toString(16) + "</exponent><authenticity_token>" + token
				+ "</authenticity_token><product_version>" + properties.getProperty("product_version")
				+ "</product_version><LoginUrl><url>/auth/login.xml</url></LoginUrl><LogoutUrl><url>/auth/logout.xml</url></LogoutUrl>"
				+ "<WorkbooksUrl><url>/workbooks.xml</url></WorkbooksUrl><ViewsUrl><url>/views.xml</url></ViewsUrl></authinfo>";
	}

	/** Form login: the password comes RSA-encrypted in hex ("crypted", with a token of /auth) or plain. */
	private void login(HttpExchange exchange, Map<String, List<String>> form) throws Exception {
		String user = first(form, "username");
		String password = first(form, "password");
		if (form.containsKey("crypted")) {
			if (!authenticityTokens.remove(first(form, "authenticity_token"))) {
				sendError(exchange, 401, "401001", "Login error", "Invalid authenticity token");
				return;
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			byte[] crypted = new BigInteger(first(form, "crypted"), 16).toByteArray();
			int length = (((RSAPublicKey) keyPair.getPublic()).getModulus().bitLength() + 7) / 8;
			byte[] block = new byte[length];
			System.arraycopy(crypted, Math.max(0, crypted.length - length), block, Math.max(0, length - crypted.length),
					Math.min(length, crypted.length));
			password = new String(cipher.doFinal(block), StandardCharsets.UTF_8);
		}
		String site = first(form, "target_site") == null ? "" : first(form, "target_site");
		if (password == null || !password.equals(properties.getProperty("user." + user))) {
			sendError(exchange, 401, "401001", "Login error", "Invalid username or password");
		} else if (siteName(site) == null) {
			sendError(exchange, 401, "401003", "Login error", "Site '" + site + "' not found");
		} else {
			String session = newSecret();
			sessions.put(session, new String[] { user, site });
			exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/; HttpOnly");
			send(exchange, 200, "text/xml", "<?xml version='1.0' encoding='UTF-8'?><successful_login><user id=\"" + id("user", user)
					+ "\" name=\"" + user + "\" friendly_name=\"" + user + "\"/><settings/></successful_login>");
		}
	}

	private void view(HttpExchange exchange, Matcher path, Map<String, List<String>> query) throws Exception {
		String site = path.group(2) == null ? "" : path.group(2);
		String[] session = path.group(1) != null ? tickets.remove(path.group(1)) : sessions.get(cookie(exchange));
		if (session == null || !session[1].equals(site)) {
			sendError(exchange, 401, "401000", "Unauthorized", "Sign in or use a trusted ticket to see views of this site");
			return;
		}
		List<String> view = null;
		for (List<String> row : views.rows) {
			if (row.get(0).equals(path.group(3)) && row.get(2).equals(path.group(4))) {
				view = row;
			}
		}
		if (view == null) {
			sendError(exchange, 404, "404011", "View Not Found", "View '" + path.group(3) + "/" + path.group(4) + "' not found");
			return;
		}
		Map<String, List<String>> filters = new LinkedHashMap<>();
		if (!view.get(4).isEmpty()) {
			String[] fixed = view.get(4).split("=", 2);
			filters.put(fixed[0], Collections.singletonList(fixed[1]));
		}
		for (Map.Entry<String, List<String>> parameter : query.entrySet()) {
			if (!parameter.getKey().startsWith(":") && !parameter.getKey().equals("format")) {
				filters.put(parameter.getKey(), parameter.getValue());
			}
		}
		TableViews table = TableViews.read(new File(dataDir, view.get(3) + ".csv")).filter(filters);
		Map<String, TableViews> sections = Collections.singletonMap(view.get(2), table);
		String title = view.get(0) + " / " + view.get(2);
		String format = first(query, "format") != null ? first(query, "format") : String.valueOf(first(query, ":format"));
		switch (format) {
		case "csv":
			send(exchange, 200, "text/csv; charset=utf-8", table.toCsv());
			break;
		case "png":
			List<String> size = query.getOrDefault(":size", List.of("1024", "768"));
			send(exchange, 200, "image/png", TableViews.png(title, sections, Integer.parseInt(size.get(0)), Integer.parseInt(size.get(1))));
			break;
		case "pdf":
			send(exchange, 200, "application/pdf", TableViews.pdf(title, sections));
			break;
		default:
			sendError(exchange, 400, "400000", "Bad Request", "Unknown format '" + format + "'");
		}
	}

	private void rest(HttpExchange exchange, String path, Map<String, List<String>> query) throws Exception {
		if (path.equals("/auth/signin")) {
			Element credentials = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes())).getElementsByTagName("credentials").item(0);
			String user = credentials.getAttribute("name");
			String site = ((Element) credentials.getElementsByTagName("site").item(0)).getAttribute("contentUrl");
			if (!credentials.getAttribute("password").equals(properties.getProperty("user." + user)) || siteName(site) == null) {
				sendError(exchange, 401, "401001", "Signin Error", "Error signing in to Tableau Server");
				return;
			}
			String token = newSecret();
			tokens.put(token, new String[] { user, site });
			sendRest(exchange, "<credentials token=\"" + token + "\"><site id=\"" + id("site", site) + "\" contentUrl=\"" + site
					+ "\"/><user id=\"" + id("user", user) + "\"/></credentials>");
			return;
		}
		String[] signedIn = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Tableau-Auth")));
		if (signedIn == null) {
			sendError(exchange, 401, "401002", "Unauthorized Access", "Invalid authentication credentials were provided.");
			return;
		}
		String siteId = id("site", signedIn[1]);
		String[] parts = path.substring(1).split("/");
		if (path.equals("/sites")) {
			List<String> sites = new ArrayList<>();
			for (String name : properties.stringPropertyNames()) {
				if (name.startsWith("site.")) {
					String contentUrl = properties.getProperty(name);
					sites.add("<site id=\"" + id("site", contentUrl) + "\" name=\"" + name.substring(5) + "\" contentUrl=\"" + contentUrl + "\"/>");
				}
			}
			sendPage(exchange, "sites", sites, query);
		} else if (parts.length == 2 && "contentUrl".equals(first(query, "key")) && siteName(parts[1]) != null) {
			sendRest(exchange, "<site id=\"" + id("site", parts[1]) + "\" name=\"" + siteName(parts[1]) + "\" contentUrl=\"" + parts[1] + "\"/>");
		} else if (parts.length < 3 || !parts[1].equals(siteId)) {
			sendError(exchange, 404, "404000", "Site Not Found", "Site '" + (parts.length > 1 ? parts[1] : "") + "' not found");
		} else if (path.endsWith("/users") && parts.length == 3) {
			List<String> users = new ArrayList<>();
			for (String name : properties.stringPropertyNames()) {
				if (name.startsWith("user.")) {
					users.add("<user id=\"" + id("user", name.substring(5)) + "\" name=\"" + name.substring(5) + "\" siteRole=\"Viewer\"/>");
				}
			}
			Collections.sort(users);
			sendPage(exchange, "users", users, query);
		} else if (parts.length == 5 && parts[2].equals("users") && parts[4].equals("workbooks")) {
			List<String> workbooks = new ArrayList<>();
			Set<String> seen = new java.util.HashSet<>();
			for (List<String> row : views.rows) {
				if (seen.add(row.get(0))) {
					workbooks.add("<workbook id=\"" + id("workbook", row.get(0)) + "\" name=\"" + row.get(0) + "\" contentUrl=\"" + row.get(0)
							+ "\"><project id=\"" + id("project", row.get(1)) + "\" name=\"" + row.get(1) + "\"/><owner id=\""
							+ parts[3] + "\"/></workbook>");
				}
			}
			sendPage(exchange, "workbooks", workbooks, query);
		} else if (parts.length == 3 && parts[2].equals("views") || parts.length == 5 && parts[4].equals("views")) {
			List<String> list = new ArrayList<>();
			for (List<String> row : views.rows) {
				if (parts.length == 3 || id("workbook", row.get(0)).equals(parts[3])) {
					list.add("<view id=\"" + id("view", row.get(0) + "/" + row.get(2)) + "\" name=\"" + row.get(2) + "\" contentUrl=\""
							+ row.get(0) + "/sheets/" + row.get(2) + "\"><workbook id=\"" + id("workbook", row.get(0)) + "\"/></view>");
				}
			}
			sendPage(exchange, "views", list, query);
		} else if (parts.length == 5 && parts[4].equals("connections")) {
			List<String> connections = new ArrayList<>();
			for (List<String> row : dataSources.rows) {
				if (id("workbook", row.get(0)).equals(parts[3])) {
					connections.add("<connection id=\"" + id("connection", row.get(0) + "/" + row.get(1)) + "\" type=\"" + row.get(2)
							+ "\"><datasource id=\"" + id("datasource", row.get(1)) + "\" name=\"" + row.get(1) + "\"/></connection>");
				}
			}
			sendPage(exchange, "connections", connections, query);
		} else if (parts.length == 4 && parts[2].equals("datasources")) {
			for (List<String> row : dataSources.rows) {
				if (id("datasource", row.get(1)).equals(parts[3])) {
					sendRest(exchange, "<datasource id=\"" + parts[3] + "\" name=\"" + row.get(1) + "\" contentUrl=\"" + row.get(1)
							+ "\" type=\"" + row.get(2) + "\" createdAt=\"" + row.get(3) + "\" updatedAt=\"" + row.get(4) + "\"/>");
					return;
				}
			}
			sendError(exchange, 404, "404004", "Datasource Not Found", "Datasource '" + parts[3] + "' not found");
		} else {
			sendError(exchange, 404, "404000", "Resource Not Found", "Unknown resource '" + path + "'");
		}
	}

	/** One page of the items, with the pagination element the REST API puts before them. */
	private void sendPage(HttpExchange exchange, String container, List<String> items, Map<String, List<String>> query)
			throws IOException {
		int pageSize = first(query, "pageSize") == null ? 100 : Integer.parseInt(first(query, "pageSize"));
		int pageNumber = first(query, "pageNumber") == null ? 1 : Integer.parseInt(first(query, "pageNumber"));
		int from = Math.min(items.size(), (pageNumber - 1) * pageSize);
		sendRest(exchange, "<pagination pageNumber=\"" + pageNumber + "\" pageSize=\"" + pageSize + "\" totalAvailable=\"" + items.size()
				+ "\"/><" + container + ">" + String.join("", items.subList(from, Math.min(items.size(), from + pageSize))) + "</"
				+ container + ">");
	}

	private String siteName(String contentUrl) {
		for (String name : properties.stringPropertyNames()) {
			if (name.startsWith("site.") && properties.getProperty(name).equals(contentUrl)) {
				return name.substring(5);
			}
		}
		return null;
	}

	private static String id(String kind, String name) {
		return UUID.nameUUIDFromBytes((kind + ":" + name).getBytes(StandardCharsets.UTF_8)).toString();
	}

	private String newSecret() {
		return new BigInteger(130, random).toString(32);
	}

	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
					return pair[1];
				}
			}
		}
		return "";
	}

	private static String first(Map<String, List<String>> values, String name) {
		return values.containsKey(name) ? values.get(name).get(0) : null;
	}

	/** Form or query parameters; in a list, a value's commas part it into several values. */
	private static Map<String, List<String>> parseForm(String raw, boolean commaLists) {
		Map<String, List<String>> form = new LinkedHashMap<>();
		for (String part : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
			String[] pair = part.split("=", 2);
			List<String> values = form.computeIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), k -> new ArrayList<>());
			for (String value : (pair.length > 1 ? pair[1] : "").split(commaLists ? "," : "&", -1)) {
				values.add(URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void sendRest(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/xml;charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?><tsResponse xmlns=\"http://tableau.com/api\">"
				+ body + "</tsResponse>");
	}

	private static void sendError(HttpExchange exchange, int status, String code, String summary, String detail) throws IOException {
		send(exchange, status, "application/xml;charset=UTF-8", "<?xml version='1.0' encoding='UTF-8'?><tsResponse xmlns=\"http://tableau.com/api\">"
				+ "<error code=\"" + code + "\"><summary>" + summary + "</summary><detail>" + detail.replace("&", "&amp;").replace("<", "&lt;")
				+ "</detail></error></tsResponse>");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}
}
