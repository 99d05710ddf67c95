package stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for a report server's URL access, as the ssrs plugin calls it: HTTP Basic
 * authentication (a 401 challenge), the folder listing (rs:Command=ListChildren, whose page also
 * carries the version in its first meta tag), the report definition export of the report manager
 * (/Reports/Pages/Report.aspx?ItemPath=..&Export=true), the Atom service document of a report's
 * items (rs:Format=ATOM) and renders as CSV, IMAGE (PNG) and PDF.
 * <p>
 * Its data is a folder (stubs/data/ssrs): server.properties (version, user.NAME=password) and the
 * catalog/ tree, where each folder is a folder of the server and each NAME.rdl a report; an item of
 * the report (an element with a Name and a DataSetName) shows the rows of DATASET.csv beside it,
 * kept to those whose columns hold the report parameters' values (given, else defaults). The
 * REST API of newer servers is not offered (404), so the plugin takes the export page.
 * <p>
 * Requests are routed on the decoded path (any path holding "ReportServer") and on the raw query:
 * its first part without "=" is the item path, rs:/rc: parts are commands, the rest parameters.
 */
public class SsrsServer extends ReportServerBase {
	private static final Pattern INCHES = Pattern.compile("([\\d.]+)in");

	private final File catalog;
	private final Properties properties = new Properties();

	public SsrsServer(int port, File dataDir) throws IOException {
		super(port);
		this.catalog = new File(dataDir, "catalog");
		try (InputStream in = new FileInputStream(new File(dataDir, "server.properties"))) {
			properties.load(in);
		}
		start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File data = new File(args.length > 1 ? args[1] : "stubs/data/ssrs");
		SsrsServer stub = new SsrsServer(port, data);
		System.out.println("report server stand-in on http://127.0.0.1:" + stub.getPort() + "/ReportServer");
	}

	@Override
	void handle(HttpExchange exchange) throws IOException {
		try {
			if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ReportServer\"");
				sendError(exchange, 401, "The request failed with HTTP status 401: Unauthorized.");
				return;
			}
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/Reports/Pages/Report.aspx")) {
				String itemPath = parseQuery(exchange.getRequestURI().getRawQuery()).get("ItemPath").get(0);
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(reportFile(itemPath).toPath()));
			} else if (path.contains("ReportServer")) {
				reportServer(exchange);
			} else {
				sendError(exchange, 404, "The resource " + path + " cannot be found.");
			}
		} catch (NotFound e) {
			sendError(exchange, 404, e.getMessage());
		} catch (Exception e) {
			sendError(exchange, 500, String.valueOf(e.getMessage()));
		}
	}

	private boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return false;
		}
		String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
				.split(":", 2);
		String password = properties.getProperty("user." + credentials[0]);
		return credentials.length == 2 && password != null && password.equals(credentials[1]);
	}

	private void reportServer(HttpExchange exchange) throws Exception {
		String itemPath = "/";
		Map<String, String> commands = new LinkedHashMap<>();
		Map<String, List<String>> parameters = new LinkedHashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		boolean first = true;
		for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = part.indexOf('=');
			if (equals < 0) {
				if (first) {
					itemPath = decode(part);
				}
			} else {
				String name = decode(part.substring(0, equals));
				String value = decode(part.substring(equals + 1));
				if (name.startsWith("rs:") || name.startsWith("rc:")) {
					commands.put(name.toLowerCase(), value);
				} else {
					parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
				}
			}
			first = false;
		}
		String format = commands.getOrDefault("rs:format", "");
		if (format.isEmpty()) {
			send(exchange, 200, "text/html; charset=utf-8", listChildren(itemPath).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Report report = new Report(itemPath);
		Map<String, List<String>> values = report.parameterValues(parameters);
		String item = commands.get("rc:itempath");
		switch (format.toUpperCase()) {
		case "ATOM":
			send(exchange, 200, "application/atomsvc+xml", report.atomService(exchange.getRequestHeaders().getFirst("Host"),
					values).getBytes(StandardCharsets.UTF_8));
			break;
		case "CSV":
			StringBuilder csv = new StringBuilder();
			for (Map.Entry<String, TableViews> table : report.tables(values).entrySet()) {
				if (item == null || item.equals(table.getKey())) {
					csv.append(csv.length() == 0 ? "" : "\r\n").append(table.getValue().toCsv());
				}
			}
			if (csv.length() == 0) {
				throw new NotFound("The report item '" + item + "' cannot be found.");
			}
			send(exchange, 200, "text/csv; charset=utf-8", csv.toString().getBytes(StandardCharsets.UTF_8));
			break;
		case "IMAGE":
			int dpiX = Integer.parseInt(commands.getOrDefault("rc:dpix", "96"));
			int dpiY = Integer.parseInt(commands.getOrDefault("rc:dpiy", "96"));
			int width = (int) (inches(commands.get("rc:pagewidth"), 8.5) * dpiX);
			int height = (int) (inches(commands.get("rc:pageheight"), 11) * dpiY);
			send(exchange, 200, "image/png", TableViews.png(itemPath, report.tables(values), width, height));
			break;
		case "PDF":
			send(exchange, 200, "application/pdf", TableViews.pdf(itemPath, report.tables(values)));
			break;
		default:
			throw new IllegalArgumentException("The rendering extension " + format + " is not supported.");
		}
	}

	private static double inches(String value, double otherwise) {
		Matcher matcher = value == null ? null : INCHES.matcher(value);
		return matcher != null && matcher.matches() ? Double.parseDouble(matcher.group(1)) : otherwise;
	}

	/** The folder page: its subfolders and reports as links inside a pre element. */
	private String listChildren(String folderPath) throws NotFound {
		File folder = new File(catalog, folderPath);
		if (!folder.isDirectory()) {
			throw new NotFound("The item '" + folderPath + "' cannot be found.");
		}
		StringBuilder page = new StringBuilder("<html><head><meta name=\"Generator\" content=\"Reporting Services Version ")
				.append(properties.getProperty("version")).append("\"/><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>")
				.append("<title>").append(folderPath).append("</title></head><body><h1>").append(folderPath).append("</h1><hr><pre>");
		File[] children = folder.listFiles();
		Arrays.sort(children);
		String parent = folderPath.endsWith("/") ? folderPath : folderPath + "/";
		for (File child : children) {
			if (child.isDirectory()) {
				page.append("&lt;dir&gt; <a href=\"?").append(encode(parent + child.getName()))
						.append("&amp;rs:Command=ListChildren\">").append(child.getName()).append("</a><br>");
			} else if (child.getName().endsWith(".rdl")) {
				String name = child.getName().substring(0, child.getName().length() - 4);
				page.append("<a href=\"?").append(encode(parent + name)).append("&amp;rs:Command=Render\">")
						.append(name).append("</a><br>");
			}
		}
		return page.append("</pre><hr></body></html>").toString();
	}

	private File reportFile(String itemPath) throws NotFound {
		File file = new File(catalog, itemPath + ".rdl");
		if (!file.isFile()) {
			throw new NotFound("The item '" + itemPath + "' cannot be found.");
		}
		return file;
	}

	/** A report of the catalog: its definition, parameters and items. */
	private class Report {
		final String path;
		final File file;
		final Document definition;

		Report(String path) throws Exception {
			this.path = path;
			this.file = reportFile(path);
			definition = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
		}

		/**
		 * Each declared parameter's values: the given ones, else its defaults. A parameter without
		 * either, a value outside its valid values or an undeclared parameter is an error.
		 */
		Map<String, List<String>> parameterValues(Map<String, List<String>> given) {
			Map<String, List<String>> values = new LinkedHashMap<>();
			NodeList declared = definition.getElementsByTagName("ReportParameter");
			for (int i = 0; i < declared.getLength(); i++) {
				Element parameter = (Element) declared.item(i);
				String name = parameter.getAttribute("Name");
				List<String> value = given.containsKey(name) ? given.get(name) : texts(parameter, "DefaultValue");
				if (value.isEmpty()) {
					throw new IllegalArgumentException("The '" + name + "' parameter is missing a value");
				}
				List<String> valid = texts(parameter, "ValidValues");
				for (String v : value) {
					if (!valid.isEmpty() && !valid.contains(v)) {
						throw new IllegalArgumentException("The value provided for the report parameter '" + name + "' is not valid.");
					}
				}
				values.put(name, value);
			}
			for (String name : given.keySet()) {
				if (!values.containsKey(name)) {
					throw new IllegalArgumentException("The report parameter '" + name + "' is not defined in this report.");
				}
			}
			return values;
		}

		private List<String> texts(Element parameter, String container) {
			List<String> texts = new ArrayList<>();
			NodeList containers = parameter.getElementsByTagName(container);
			if (containers.getLength() > 0) {
				NodeList values = ((Element) containers.item(0)).getElementsByTagName("Value");
				for (int i = 0; i < values.getLength(); i++) {
					texts.add(values.item(i).getTextContent().trim());
				}
			}
			return texts;
		}

		/** Item name to its data set's rows kept to the parameter values, in definition order. */
		Map<String, TableViews> tables(Map<String, List<String>> values) throws IOException {
			Map<String, TableViews> tables = new LinkedHashMap<>();
			NodeList dataSetNames = definition.getElementsByTagName("DataSetName");
			for (int i = 0; i < dataSetNames.getLength(); i++) {
				String item = ((Element) dataSetNames.item(i).getParentNode()).getAttribute("Name");
				File csv = new File(file.getParentFile(), dataSetNames.item(i).getTextContent().trim() + ".csv");
				tables.put(item, TableViews.read(csv).filter(values));
			}
			return tables;
		}

		String atomService(String host, Map<String, List<String>> values) throws IOException {
			StringBuilder parameters = new StringBuilder();
			for (Map.Entry<String, List<String>> value : values.entrySet()) {
				for (String v : value.getValue()) {
					parameters.append("&amp;").append(encode(value.getKey())).append('=').append(encode(v));
				}
			}
			StringBuilder service = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
					.append("<service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><workspace><atom:title>")
					.append(path).append("</atom:title>");
			for (String item : tables(values).keySet()) {
				service.append("<collection href=\"http://").append(host).append("/ReportServer?").append(encode(path))
						.append(parameters).append("&amp;rs%3aCommand=Render&amp;rs%3aFormat=ATOM&amp;rc%3aDataFeed=xAx0x0&amp;rc%3aItemPath=")
						.append(encode(item)).append("\"><atom:title>").append(item).append("</atom:title></collection>");
			}
			return service.append("</workspace></service>").toString();
		}
	}

	private static class NotFound extends Exception {
		NotFound(String message) {
			super(message);
		}
	}

	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new LinkedHashMap<>();
		for (String part : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = part.indexOf('=');
			query.computeIfAbsent(decode(equals < 0 ? part : part.substring(0, equals)), k -> new ArrayList<>())
					.add(equals < 0 ? "" : decode(part.substring(equals + 1)));
		}
		return query;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	/** URL-encoded with lowercase escapes, as the server writes its links. */
	private static String encode(String value) {
		Matcher escape = Pattern.compile("%[0-9A-F]{2}").matcher(URLEncoder.encode(value, StandardCharsets.UTF_8));
		StringBuilder encoded = new StringBuilder();
		while (escape.find()) {
			escape.appendReplacement(encoded, escape.group().toLowerCase());
		}
		return escape.appendTail(encoded).toString();
	}

	private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
		String page = "<html><head><title>Reporting Services Error</title></head><body><h1>Reporting Services Error</h1><hr><ul><li>"
				+ message.replace("&", "&amp;").replace("<", "&lt;") + "</li></ul></body></html>";
		send(exchange, status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
