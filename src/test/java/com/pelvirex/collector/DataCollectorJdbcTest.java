package com.pelvirex.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

/**
 * data-collector's jdbc jobs against the PostgreSQL and MariaDB that scripts/services.sh starts.
 */
public class DataCollectorJdbcTest {
	static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/collector";
	static final String MARIADB_URL = "jdbc:mysql://127.0.0.1:3306/collector";

	@BeforeClass
	public static void createTables() throws Exception {
		String[] setup = { "drop table if exists dc_sales", "create table dc_sales (id int, region varchar(20), amount decimal(8,2), sold date)",
				"insert into dc_sales values (1, 'north', 10.50, '2024-01-02'), (2, 'south', 20.25, '2024-02-03'), (3, 'east', null, null)" };
		try (Connection pg = DriverManager.getConnection(PG_URL, "postgres", "");
				Connection maria = DriverManager.getConnection(MARIADB_URL, "collector", "collector");
				Statement pgStatement = pg.createStatement(); Statement mariaStatement = maria.createStatement()) {
			for (String sql : setup) {
				pgStatement.execute(sql);
				mariaStatement.execute(sql);
			}
		}
	}

	static String request(String url, String user, String password, String driver, String extra) {
		return "{\"type\":\"jdbc\",\"uri\":\"" + url + "\",\"username\":\"" + user + "\",\"password\":\"" + password
				+ "\",\"pluginProperties\":{\"jdbcDriver\":\"" + driver + "\"}" + extra + "}";
	}

	static String mariadbQuery(String query) {
		return request(MARIADB_URL, "collector", "collector", "com.mysql.jdbc.Driver", ",\"query\":\"" + query + "\"");
	}

	@Test
	public void queryWithParameterFromOptionQ() throws Exception {
		JsonObject result = Cli.dataCollector("-q", request(PG_URL, "postgres", "", "org.postgresql.Driver",
				",\"query\":\"select id, region, amount, sold from dc_sales where id >= :min order by id\","
						+ "\"queryParams\":{\"min\":{\"type\":\"INTEGER\",\"value\":\"2\"}}")).json();
		assertEquals("[{\"name\":\"id\",\"type\":\"INTEGER\"},{\"name\":\"region\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"amount\",\"type\":\"DECIMAL\"},{\"name\":\"sold\",\"type\":\"DATE\"}]",
				result.get("header").toString());
		assertEquals("[[2,\"south\",20.25,\"2024-02-03 00:00:00\"],[3,\"east\",null,null]]", result.get("data").toString());
	}

	/** A batch whose comment ends in "**" runs its next statement, in the session offset of timeZoneId today. */
	@Test
	public void batchRunsPastCommentInTimeZoneOffset() throws Exception {
		String offset = ZoneId.of("Europe/Berlin").getRules().getOffset(Instant.now()).getId();
		JsonObject result = Cli.dataCollector("-q", "{\"type\":\"jdbc\",\"uri\":\"" + MARIADB_URL + "\",\"username\":\"collector\",\"password\":\"collector\","
				+ "\"pluginProperties\":{\"jdbcDriver\":\"com.mysql.jdbc.Driver\",\"timeZoneId\":\"Europe/Berlin\"},"
				+ "\"query\":\"select 1 /* one **/; select @@session.time_zone\"}").json();
		assertEquals("[[\"" + offset + "\"]]", result.get("data").toString());
	}

	@Test
	public void queryFromFileAndFromStdin() throws Exception {
		String request = mariadbQuery("select region from dc_sales order by id");
		File file = File.createTempFile("request", ".json");
		Files.write(file.toPath(), request.getBytes(StandardCharsets.UTF_8));
		JsonObject fromFile = Cli.dataCollector("-f", file.getPath()).json();
		assertEquals("[[\"north\"],[\"south\"],[\"east\"]]", fromFile.get("data").toString());
		JsonObject fromStdin = Cli.run(request, new ArrayList<>(), "com.pelvirex.collector.standalone.DataCollector").json();
		assertEquals(fromFile, fromStdin);
		// A pipe whose writer is still starting is waited for.
		Process late = new ProcessBuilder("sh", "-c", "(sleep 2; cat '" + file.getPath() + "') | MI_LOG_DIR=target/test-logs bin/data-collector").start();
		assertEquals(fromFile.toString(), new String(late.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
		file.delete();
	}

	@Test
	public void connectionValidation() throws Exception {
		String good = request(MARIADB_URL, "collector", "collector", "com.mysql.jdbc.Driver", ",\"queryType\":\"connection validation\"");
		assertEquals("{\"info\":[\"test success\"]}", Cli.dataCollector("-q", good).json().toString());
		String bad = request(MARIADB_URL, "collector", "wrong", "com.mysql.jdbc.Driver", ",\"queryType\":\"CONNECTION_VALIDATION\"");
		JsonObject error = Cli.dataCollector("-q", bad).json();
		assertTrue(error.has("error"));
		assertFalse(error.has("info"));
	}

	@Test
	public void missingDriverAndBadSqlGiveErrorJson() throws Exception {
		JsonObject noDriver = Cli.dataCollector("-q", request(MARIADB_URL, "collector", "collector", "no.such.Driver", ",\"query\":\"select 1\"")).json();
		assertEquals("JDBC Driver for classname 'no.such.Driver' not found", noDriver.get("error").getAsString());
		JsonObject badSql = Cli.dataCollector("-q", mariadbQuery("select nosuchcolumn from dc_sales")).json();
		assertTrue(badSql.get("error").getAsString().contains("nosuchcolumn"));
		// A batch whose later statement fails gives that statement's error; the batch is not run again as one query.
		JsonObject laterBadSql = Cli.dataCollector("-q", mariadbQuery("select 1; select nosuchcolumn from dc_sales")).json();
		assertTrue(laterBadSql.get("error").getAsString().startsWith("Unknown column 'nosuchcolumn'"));
	}

	@Test
	public void unknownTypeGivesErrorJsonWithoutTrace() throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"nosuch\",\"query\":\"x\"}");
		assertEquals("{\"error\":\"No suitable query plugin found for 'nosuch'\"}", cli.out.trim());
	}

	@Test
	public void listsPluginsDriversAndVersion() throws Exception {
		Cli plugins = Cli.dataCollector("-p");
		assertTrue(plugins.out, plugins.out.contains("Plugin jdbc, version"));
		assertTrue(plugins.out.contains("Plugin system, version"));
		Cli drivers = Cli.dataCollector("-l");
		assertTrue(drivers.out.contains("org.postgresql.Driver\n"));
		assertTrue(drivers.out.contains("com.mysql.jdbc.Driver\n"));
		assertTrue(Cli.dataCollector("-v").out.matches("(?s).*Version \\S+ \\(.+\\).*"));
	}

	@Test
	public void plainConnectionTest() throws Exception {
		Cli ok = Cli.dataCollector("-t", "com.mysql.jdbc.Driver", MARIADB_URL, "collector", "collector");
		assertEquals(0, ok.exitCode);
		assertTrue(ok.out.contains("Successfully connected to " + MARIADB_URL));
		Cli bad = Cli.dataCollector("-t", "com.mysql.jdbc.Driver", MARIADB_URL, "collector", "wrong");
		assertEquals(1, bad.exitCode);
		assertTrue(bad.err.contains("ERROR connecting to " + MARIADB_URL));
	}
}
