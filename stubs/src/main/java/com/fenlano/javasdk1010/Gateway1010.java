package com.fenlano.javasdk1010;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in for the 1010data gateway behind the SDK's native library (stubs/src/main/c/javasdk1010.c hands
 * every native call here). It keeps users, SAM pools and tables under stubs/data/1010 and evaluates a
 * small subset of 1010 XML queries: {@code <base table="..."/>}, {@code <sel value="(col op value)"/>}
 * (op one of = != < <= > >=) and {@code <colord cols="a,b"/>}.
 */
public class Gateway1010 {
	static final File DATA = dataDirectory();
	static final Map<Integer, String[]> sessions = new HashMap<>(); // handle -> user, rc, message
	static final Map<Integer, Query> queries = new HashMap<>();
	static int lastHandle;
	static int lastQuery;

	static class Query {
		String path;
		String xml;
		List<String[]> columns; // name, type, format, title
		List<String[]> rows;
	}

	static File dataDirectory() {
		try {
			File classes = new File(Gateway1010.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(classes, "../../stubs/data/1010").getCanonicalFile();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<String[]> read(String name) throws IOException {
		List<String[]> lines = new ArrayList<>();
		for (String line : Files.readAllLines(new File(DATA, name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.isEmpty()) {
				lines.add(line.split("\t", -1));
			}
		}
		return lines;
	}

	static boolean validUser(String user, String password) throws IOException {
		for (String[] u : read("users.tsv")) {
			if (u[0].equals(user) && u[1].equals(password)) {
				return true;
			}
		}
		return false;
	}

	static String poolId(String user, String group) throws IOException {
		for (String[] p : read("pools.tsv")) {
			if (p[0].equals(group)) {
				return p[1];
			}
		}
		return null;
	}

	public static void init1010(JavaSDK1010 sdk, int mode) {
	}

	/** Arguments in the collector's order: gateway, user, password, session handling (0 deny, 1 kill, -1 possess). */
	public static synchronized int safelogin1010(JavaSDK1010 sdk, String gateway, String user, String password, int mode)
			throws IOException {
		String owner = user;
		for (String[] p : read("pools.tsv")) {
			if (p[1].equals(user)) {
				owner = null; // a pooled system id logs in with the password of the user it was handed to
			}
		}
		if (owner != null && !validUser(user, password)) {
			return -1;
		}
		for (Map.Entry<Integer, String[]> s : new ArrayList<>(sessions.entrySet())) {
			if (s.getValue()[0].equals(user)) {
				if (mode == 0) {
					return -5;
				}
				sessions.remove(s.getKey());
			}
		}
		sessions.put(++lastHandle, new String[] { user, "0", "" });
		return lastHandle;
	}

	public static String[] getuid1010(JavaSDK1010 sdk, String gateway, String user, String password, String group)
			throws IOException {
		if (!validUser(user, password)) {
			return new String[] { null, group, "invalid user or password" };
		}
		String id = poolId(user, group);
		return new String[] { id, group, id == null ? "no system id available in pool " + group : null };
	}

	public static int flush1010(JavaSDK1010 sdk, String gateway, String user, String password, String group)
			throws IOException {
		return validUser(user, password) && poolId(user, group) != null ? 0 : -1;
	}

	public static synchronized int logout1010(JavaSDK1010 sdk, int handle) {
		return sessions.remove(handle) == null ? -1 : 0;
	}

	public static int release1010(JavaSDK1010 sdk, int handle) {
		return logout1010(sdk, handle);
	}

	public static String ttsidRC1010(JavaSDK1010 sdk, int handle) {
		return sessions.containsKey(handle) ? sessions.get(handle)[1] : "35";
	}

	public static String ttsidMsg1010(JavaSDK1010 sdk, int handle) {
		return sessions.containsKey(handle) ? sessions.get(handle)[2] : "not logged in";
	}

	public static synchronized int newquery1010(JavaSDK1010 sdk) {
		queries.put(++lastQuery, new Query());
		return lastQuery;
	}

	public static int dropquery1010(JavaSDK1010 sdk, int query) {
		return queries.remove(query) == null ? -1 : 0;
	}

	public static int querymode1010(JavaSDK1010 sdk, int query, int window, int flags) {
		return 0;
	}

	public static int prepquery1010(JavaSDK1010 sdk, int query, String path, String xml) {
		queries.get(query).path = path;
		queries.get(query).xml = xml;
		return 0;
	}

	/** Arguments in the collector's order: session handle, query. */
	public static int runquery1010(JavaSDK1010 sdk, int handle, int query) {
		if (!sessions.containsKey(handle)) {
			return -1;
		}
		try {
			run(queries.get(query));
			record(handle, "0", "");
			return 0;
		} catch (Exception e) {
			record(handle, "1", e.getMessage());
			return -1;
		}
	}

	public static int expand1010(JavaSDK1010 sdk, int handle, String path, String xml) {
		Query query = new Query();
		query.path = path;
		query.xml = xml;
		try {
			run(query);
			record(handle, "0", "");
			return 0;
		} catch (Exception e) {
			record(handle, "1", e.getMessage());
			return 1;
		}
	}

	/** Keeps the outcome of the session's last call for ttsidRC1010 and ttsidMsg1010. */
	static void record(int handle, String rc, String message) {
		if (sessions.containsKey(handle)) {
			sessions.get(handle)[1] = rc;
			sessions.get(handle)[2] = message;
		}
	}

	public static Object[][] querycols1010native(JavaSDK1010 sdk, int query) {
		List<String[]> columns = queries.get(query).columns;
		Object[][] out = new Object[columns.size()][];
		for (int i = 0; i < out.length; i++) {
			String[] c = columns.get(i);
			out[i] = new Object[] { c[0], c[1], c[2], "0", "0", c[3] };
		}
		return out;
	}

	public static long queryrows1010(JavaSDK1010 sdk, int query) {
		return queries.get(query).rows.size();
	}

	/** Hands rows start..start+count-1 (1-based) of the named columns to the SDK's callbacks. */
	public static void initdataRM1010(JavaSDK1010 sdk, int query, long start, long count, String[] names, int n) {
		Query q = queries.get(query);
		int from = (int) Math.min(start - 1, q.rows.size());
		int to = (int) Math.min(start - 1 + count, q.rows.size());
		sdk.initOutput(n, query, to - from);
		for (int r = from; r < to; r++) {
			for (int z = 0; z < n; z++) {
				int c = columnIndex(q.columns, names[z]);
				String value = q.rows.get(r)[c];
				String type = q.columns.get(c)[1];
				if (type.equals("int")) {
					sdk.setOne1010Int(value.isEmpty() ? Integer.MIN_VALUE : Integer.parseInt(value), z, r - from, query);
				} else if (type.equals("double")) {
					sdk.setOne1010Flt(value.isEmpty() ? Double.NaN : Double.parseDouble(value), z, r - from, query);
				} else {
					sdk.setOne1010Str(value.isEmpty() ? null : value, z, r - from, query);
				}
			}
		}
	}

	static int columnIndex(List<String[]> columns, String name) {
		for (int i = 0; i < columns.size(); i++) {
			if (columns.get(i)[0].equalsIgnoreCase(name.trim())) {
				return i;
			}
		}
		throw new IllegalArgumentException("column " + name + " not found");
	}

	static final Pattern SELECTION = Pattern.compile("^\\(?\\s*(\\w+)\\s*(=|!=|<=|>=|<|>)\\s*(.+?)\\s*\\)?$");

	static void run(Query q) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader("<query>" + q.xml + "</query>"))).getDocumentElement();
		String table = q.path;
		List<Element> ops = new ArrayList<>();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element e = (Element) n;
				if (e.getTagName().equals("base")) {
					table = e.getAttribute("table");
				} else if (e.getTagName().equals("sel") || e.getTagName().equals("colord")) {
					ops.add(e);
				} else {
					throw new IllegalArgumentException("unsupported operation <" + e.getTagName() + ">");
				}
			}
		}
		if (!new File(DATA, "tables/" + table + ".tsv").isFile()) {
			throw new IllegalArgumentException("table " + table + " not found");
		}
		List<String[]> lines = read("tables/" + table + ".tsv");
		q.columns = new ArrayList<>();
		for (String header : lines.get(0)) {
			q.columns.add(header.split(":", -1));
		}
		q.rows = new ArrayList<>(lines.subList(1, lines.size()));
		for (Element op : ops) {
			if (op.getTagName().equals("sel")) {
				select(q, op.getAttribute("value"));
			} else {
				List<String[]> columns = new ArrayList<>();
				List<Integer> indexes = new ArrayList<>();
				for (String name : op.getAttribute("cols").split(",")) {
					indexes.add(columnIndex(q.columns, name));
					columns.add(q.columns.get(indexes.get(indexes.size() - 1)));
				}
				List<String[]> rows = new ArrayList<>();
				for (String[] row : q.rows) {
					String[] projected = new String[indexes.size()];
					for (int i = 0; i < projected.length; i++) {
						projected[i] = row[indexes.get(i)];
					}
					rows.add(projected);
				}
				q.columns = columns;
				q.rows = rows;
			}
		}
	}

	static void select(Query q, String condition) {
		Matcher m = SELECTION.matcher(condition.trim());
		if (!m.matches()) {
			throw new IllegalArgumentException("cannot read selection " + condition);
		}
		int c = columnIndex(q.columns, m.group(1));
		boolean text = q.columns.get(c)[1].equals("text");
		String operand = m.group(3).replaceAll("^'(.*)'$", "$1");
		List<String[]> kept = new ArrayList<>();
		for (String[] row : q.rows) {
			if (row[c].isEmpty()) {
				continue;
			}
			int cmp = text ? row[c].compareTo(operand) : Double.compare(Double.parseDouble(row[c]), Double.parseDouble(operand));
			String op = m.group(2);
			if (op.equals("=") ? cmp == 0 : op.equals("!=") ? cmp != 0 : op.equals("<") ? cmp < 0
					: op.equals("<=") ? cmp <= 0 : op.equals(">") ? cmp > 0 : cmp >= 0) {
				kept.add(row);
			}
		}
		q.rows = kept;
	}
}
