package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Base of the stand-ins (Redash, Treasure Data, Sisense servers) that answer from stored tables: an
 * HTTP server on 127.0.0.1 over an in-memory H2 database of its own, loaded from a SQL script in
 * stubs/data/.
 */
public abstract class SqlBackedServer implements HttpHandler {

	/** The rows of a query with their column labels and SQL type names. */
	public static class Table {
		public final List<String> columns = new ArrayList<>();
		public final List<String> types = new ArrayList<>();
		public final List<List<Object>> rows = new ArrayList<>();
	}

	protected final Connection db;
	private final HttpServer http;

	protected SqlBackedServer(String dataScript, int port) throws IOException, SQLException {
		db = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE");
		try (Statement statement = db.createStatement()) {
			statement.execute("RUNSCRIPT FROM '" + dataScript.replace("'", "''") + "'");
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() throws SQLException {
		http.stop(0);
		db.close();
	}

	/** Answers one request; an exception becomes a 500 with its message. */
	protected abstract void serve(HttpExchange exchange) throws Exception;

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			serve(exchange);
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
		} finally {
			exchange.close();
		}
	}

	public Table query(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				Table table = new Table();
				ResultSetMetaData meta = resultSet.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					table.columns.add(meta.getColumnLabel(i));
					table.types.add(meta.getColumnTypeName(i));
				}
				while (resultSet.next()) {
					List<Object> row = new ArrayList<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.add(resultSet.getObject(i));
					}
					table.rows.add(row);
				}
				return table;
			}
		}
	}

	public int update(String sql, Object... parameters) throws SQLException {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
			return statement.executeUpdate();
		}
	}

	/** The first column of the first row, or null when there is none. */
	public Object value(String sql, Object... parameters) throws SQLException {
		Table table = query(sql, parameters);
		return table.rows.isEmpty() ? null : table.rows.get(0).get(0);
	}

	public static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Decodes a query string or a form body. */
	public static Map<String, String> parameters(String encoded) {
		Map<String, String> parameters = new LinkedHashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] parts = pair.split("=", 2);
				parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
						parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	/** A file of stubs/data/, found from the built classes (target/classes) of this project. */
	public static String dataFile(String name) {
		try {
			return Paths.get(SqlBackedServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.resolve("../../stubs/data/" + name).normalize().toString();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts a stand-in from its main: the port is the first argument (0 or none for a free one). */
	protected static int portArgument(String[] args) {
		return args.length > 0 ? Integer.parseInt(args[0]) : 0;
	}
}
