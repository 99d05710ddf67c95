package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

/**
 * What the web stand-ins (Beckon, Spotfire web player) share: reading a request's query, form,
 * cookies and body, answering it, and drawing a bar chart as SVG.
 */
final class Web {
	private Web() {
	}

	static Map<String, String> query(HttpExchange exchange) {
		return form(exchange.getRequestURI().getRawQuery());
	}

	/** Decodes "a=1&b=2" (a query or an urlencoded form) into its pairs. */
	static Map<String, String> form(String encoded) {
		Map<String, String> pairs = new LinkedHashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return pairs;
		}
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			pairs.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return pairs;
	}

	static Map<String, String> cookies(HttpExchange exchange) {
		Map<String, String> cookies = new LinkedHashMap<>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				int eq = cookie.indexOf('=');
				if (eq > 0) {
					cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
				}
			}
		}
		return cookies;
	}

	static String body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		send(exchange, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A bar chart of the values, one labelled bar each, scaled to the largest value. */
	static String barChart(List<String> labels, List<Double> values, int width, int height) {
		StringBuilder svg = new StringBuilder(String.format(
				"<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">", width, height, width, height));
		double max = values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
		int slot = labels.isEmpty() ? width : width / labels.size();
		for (int i = 0; i < labels.size(); i++) {
			int bar = max <= 0 ? 0 : (int) Math.round((height - 40) * values.get(i) / max);
			svg.append(String.format("<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#3b7dd8\"/>",
					i * slot + slot / 6, height - 20 - bar, slot * 2 / 3, bar));
			svg.append(String.format("<text x=\"%d\" y=\"%d\" font-size=\"12\" text-anchor=\"middle\">%s</text>",
					i * slot + slot / 2, height - 5, escape(labels.get(i))));
			svg.append(String.format("<text x=\"%d\" y=\"%d\" font-size=\"11\" text-anchor=\"middle\">%s</text>",
					i * slot + slot / 2, height - 24 - bar, number(values.get(i))));
		}
		return svg.append("</svg>").toString();
	}

	/** The stored rows (JSON arrays): numbers as Double, the rest as String. */
	static List<List<Object>> rows(JsonArray stored) {
		List<List<Object>> rows = new ArrayList<>();
		for (JsonElement row : stored) {
			List<Object> values = new ArrayList<>();
			row.getAsJsonArray().forEach(v -> values.add(v.getAsJsonPrimitive().isNumber() ? (Object) v.getAsDouble() : v.getAsString()));
			rows.add(values);
		}
		return rows;
	}

	static int indexOf(JsonArray names, String name) {
		for (int i = 0; i < names.size(); i++) {
			if (names.get(i).getAsString().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** A stored value as shown: numbers by {@link #number(double)}. */
	static String text(Object value) {
		return value instanceof Double ? number((Double) value) : String.valueOf(value);
	}

	/** 12.0 as "12", 12.5 as "12.5". */
	static String number(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	/** Runs the JDK's keytool with these arguments; fails with its output when it does. */
	static void keytool(String... args) throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}
}
