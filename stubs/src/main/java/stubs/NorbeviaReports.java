/*
 * Stand-in for the content store and report engine of the report vendor's server (see NorbeviaReportServer),
 * which no registry serves. It reads stubs/data/norbevia/store.json (build, users, the content tree, each
 * report's table, columns and parameters) and the report tables beside it (CSV), and computes every answer
 * from them: search paths and ancestors of the tree, the parameters of a report, and a report run filtered
 * by the parameter values, as an HTML prompt page, CSV text or a PDF drawn with PDFBox.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.google.gson.Gson;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

public class NorbeviaReports {

	/** A user of the logon table. */
	static class User {
		String namespace;
		String username;
		String password;
	}

	/** A parameter of a report: it filters the rows on useColumn (column when absent), shown by column. */
	static class Param {
		String name;
		String type;
		boolean optional;
		String column;
		String useColumn;

		String useColumn() {
			return useColumn == null ? column : useColumn;
		}
	}

	/** An object of the content tree: content, account, folder, package, report or query. */
	static class Node {
		String objectClass;
		String name;
		String storeID;
		String table;
		List<String> columns = new ArrayList<>();
		List<Param> parameters = new ArrayList<>();
		List<Node> children = new ArrayList<>();
		transient Node parent;
		transient String searchPath;
	}

	static class Store {
		String build;
		List<User> users;
		Node content;
	}

	/** The rows of a report run, or the parameters that still lack a value. */
	static class Run {
		final Node report;
		final List<String[]> rows = new ArrayList<>();
		final List<String> missing = new ArrayList<>();

		Run(Node report) {
			this.report = report;
		}
	}

	private static final Pattern DESCENDANTS = Pattern.compile("^//(\\w+)$");

	private final Path dataDir;
	private final Store store;
	private final Map<String, Node> byPath = new LinkedHashMap<>();

	public NorbeviaReports(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		try (Reader reader = Files.newBufferedReader(dataDir.resolve("store.json"), StandardCharsets.UTF_8)) {
			store = new Gson().fromJson(reader, Store.class);
		}
		index(store.content, null);
	}

	private void index(Node node, Node parent) {
		node.parent = parent;
		node.searchPath = parent == null ? "/" + node.objectClass
				: parent.searchPath + "/" + node.objectClass + "[@name='" + node.name + "']";
		byPath.put(node.searchPath, node);
		for (Node child : node.children) {
			index(child, node);
		}
	}

	public String getBuild() {
		return store.build;
	}

	public boolean isUser(String namespace, String username, String password) {
		for (User user : store.users) {
			if (user.namespace.equals(namespace) && user.username.equals(username) && user.password.equals(password)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The objects a search path selects: "a | b" is the union of a and b, "//class" every object of that
	 * class, any other term the object with exactly that search path.
	 */
	public List<Node> find(String searchPath) {
		List<Node> found = new ArrayList<>();
		for (String term : searchPath.split("\\|")) {
			term = term.trim();
			Matcher descendants = DESCENDANTS.matcher(term);
			for (Node node : byPath.values()) {
				if (descendants.matches() ? node.objectClass.equals(descendants.group(1)) : node.searchPath.equals(term)) {
					if (!found.contains(node)) {
						found.add(node);
					}
				}
			}
		}
		return found;
	}

	/** The ancestors of a node, from the root to its parent. */
	public List<Node> ancestors(Node node) {
		List<Node> ancestors = new ArrayList<>();
		for (Node parent = node.parent; parent != null; parent = parent.parent) {
			ancestors.add(0, parent);
		}
		return ancestors;
	}

	public Node report(String searchPath) {
		Node node = byPath.get(searchPath);
		if (node == null || node.table == null) {
			throw new IllegalArgumentException("The object '" + searchPath + "' is not a report or does not exist.");
		}
		return node;
	}

	private List<String[]> table(Node report) throws IOException {
		try (CSVReader reader = new CSVReader(Files.newBufferedReader(dataDir.resolve(report.table), StandardCharsets.UTF_8))) {
			return reader.readAll();
		}
	}

	/**
	 * Runs a report: keeps the rows whose parameter columns hold one of the values given for each
	 * parameter (numbers compare by value), and lists the required parameters that have no value.
	 */
	public Run run(Node report, Map<String, List<String>> values) throws IOException {
		Run run = new Run(report);
		List<String[]> table = table(report);
		List<String> header = Arrays.asList(table.get(0));
		for (Param param : report.parameters) {
			if (!param.optional && values.getOrDefault(param.name, Collections.emptyList()).isEmpty()) {
				run.missing.add(param.name);
			}
		}
		for (String[] row : table.subList(1, table.size())) {
			boolean kept = true;
			for (Param param : report.parameters) {
				List<String> wanted = values.getOrDefault(param.name, Collections.emptyList());
				String cell = row[header.indexOf(param.useColumn())];
				if (!wanted.isEmpty() && wanted.stream().noneMatch(value -> sameValue(value, cell))) {
					kept = false;
				}
			}
			if (kept) {
				String[] out = new String[report.columns.size()];
				for (int i = 0; i < out.length; i++) {
					out[i] = row[header.indexOf(report.columns.get(i))];
				}
				run.rows.add(out);
			}
		}
		return run;
	}

	static boolean sameValue(String value, String cell) {
		try {
			return new BigDecimal(value.trim()).compareTo(new BigDecimal(cell.trim())) == 0;
		} catch (NumberFormatException e) {
			return value.equals(cell);
		}
	}

	public String csv(Run run) throws IOException {
		java.io.StringWriter text = new java.io.StringWriter();
		try (CSVWriter writer = new CSVWriter(text, ',', CSVWriter.DEFAULT_QUOTE_CHARACTER, "\n")) {
			writer.writeNext(run.report.columns.toArray(new String[0]));
			writer.writeAll(run.rows);
		}
		return text.toString();
	}

	/**
	 * The HTML page of a run: a form with one prompt per parameter (a select control followed by a
	 * script that lists its use and display values, taken from the report's table), then the report's
	 * rows when no required parameter lacks a value.
	 */
	public String html(Run run) throws IOException {
		List<String[]> table = table(run.report);
		List<String> header = Arrays.asList(table.get(0));
		StringBuilder page = new StringBuilder("<!DOCTYPE HTML>\n<html><head><title>").append(escape(run.report.name))
				.append("</title></head><body>\n<FORM name=\"prompts\">\n");
		for (Param param : run.report.parameters) {
			Map<String, String> choices = new LinkedHashMap<>();
			for (String[] row : table.subList(1, table.size())) {
				choices.put(row[header.indexOf(param.column)], row[header.indexOf(param.useColumn())]);
			}
			StringBuilder script = new StringBuilder("var prompt = {\"@parameter\": \"").append(param.name)
					.append("\", \"@columnName\": \"").append(param.column).append("\", \"values\": [");
			String separator = "";
			for (String display : new TreeSet<>(choices.keySet())) {
				script.append(separator).append("{\"@useValue\": \"").append(json(choices.get(display)))
						.append("\", \"@displayValue\": \"").append(json(display)).append("\"}");
				separator = ", ";
			}
			page.append("<select class=\"clsSelectControl pv\" name=\"p_").append(escape(param.name)).append("\"></select>")
					.append("<script>").append(script).append("]};</script>\n");
		}
		page.append("</FORM>\n");
		if (run.missing.isEmpty()) {
			page.append("<table>\n<tr>");
			for (String column : run.report.columns) {
				page.append("<th>").append(escape(column)).append("</th>");
			}
			page.append("</tr>\n");
			for (String[] row : run.rows) {
				page.append("<tr>");
				for (String cell : row) {
					page.append("<td>").append(escape(cell)).append("</td>");
				}
				page.append("</tr>\n");
			}
			page.append("</table>\n");
		}
		return page.append("</body></html>\n").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * The PDF of a run: the report's name as title, the parameter values, then the rows as a table over
	 * as many Letter pages as they need, each page numbered at its foot.
	 */
	public byte[] pdf(Run run, Map<String, List<String>> values) throws IOException {
		List<List<String>> lines = new ArrayList<>();
		lines.add(run.report.columns);
		for (String[] row : run.rows) {
			lines.add(Arrays.asList(row));
		}
		int perPage = 40;
		int pages = Math.max(1, (lines.size() - 1 + perPage - 1) / perPage);
		float columnWidth = 500f / run.report.columns.size();
		try (PDDocument document = new PDDocument()) {
			document.getDocumentInformation().setTitle(run.report.name);
			for (int number = 1; number <= pages; number++) {
				PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					float y = 740;
					if (number == 1) {
						text(content, PDType1Font.HELVETICA_BOLD, 16, 56, y, run.report.name);
						y -= 22;
						text(content, PDType1Font.HELVETICA, 10, 56, y, "Parameters: " + describe(values));
						y -= 28;
					}
					List<List<String>> pageLines = new ArrayList<>();
					pageLines.add(lines.get(0));
					pageLines.addAll(lines.subList(1 + (number - 1) * perPage, Math.min(lines.size(), 1 + number * perPage)));
					for (int i = 0; i < pageLines.size(); i++) {
						for (int c = 0; c < pageLines.get(i).size(); c++) {
							text(content, i == 0 ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA, 10, 56 + c * columnWidth, y,
									pageLines.get(i).get(c));
						}
						if (i == 0) {
							content.drawLine(56, y - 4, 556, y - 4);
						}
						y -= 16;
					}
					text(content, PDType1Font.HELVETICA, 8, 280, 20, "Page " + number + " of " + pages);
				}
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			document.save(bytes);
			return bytes.toByteArray();
		} catch (COSVisitorException e) {
			throw new IOException(e);
		}
	}

	private static String describe(Map<String, List<String>> values) {
		List<String> parts = new ArrayList<>();
		for (Map.Entry<String, List<String>> value : values.entrySet()) {
			parts.add(value.getKey() + " = " + String.join(", ", value.getValue()));
		}
		return parts.isEmpty() ? "none" : String.join("; ", parts);
	}

	private static void text(PDPageContentStream content, PDType1Font font, float size, float x, float y, String text)
			throws IOException {
		content.beginText();
		content.setFont(font, size);
		content.moveTextPositionByAmount(x, y);
		content.drawString(text);
		content.endText();
	}
}
