package com.pelvirex.collector.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;
import com.pelvirex.util.AES;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * data-collector's legacy requests with -d: the source database, its driver and its password (decrypted by the
 * crypt tool) come from the application database.
 */
public class DataCollectorDbkeyTest {
	@BeforeClass
	public static void createData() throws Exception {
		AppDatabase.inSource("drop table if exists standalone_items", "create table standalone_items (id int, name varchar(20), price decimal(6,2))",
				"insert into standalone_items values (1, 'pen', 1.50), (2, 'ink', 3.25), (3, 'pad', 2.00)");
		AppDatabase.addSource(4101, AppDatabase.SOURCE_URL, "collector", "collector", "com.mysql.jdbc.Driver", null, "Y");
		AppDatabase.addSource(4102, AppDatabase.SOURCE_URL, "collector", "collector", "com.mysql.jdbc.Driver", null, "n");
		try (Connection root = DriverManager.getConnection(AppDatabase.SOURCE_URL, "root", ""); Statement statement = root.createStatement()) {
			statement.execute("create or replace user 'spaced'@'%' identified by 'two  words'");
			statement.execute("grant select on collector.* to 'spaced'@'%'");
		}
		AppDatabase.addSource(4103, AppDatabase.SOURCE_URL, "spaced", "two  words", "com.mysql.jdbc.Driver", null, "Y");
	}

	static Cli run(String... args) throws Exception {
		return Cli.run(null, AppDatabase.OPTIONS, "com.pelvirex.collector.standalone.DataCollector", args);
	}

	@Test
	public void bareSelect() throws Exception {
		JsonObject result = run("-d", "4101", "-q", "select name, price from standalone_items where id > 1 order by id").json();
		assertEquals("[{\"name\":\"name\",\"type\":\"TEXT\"},{\"name\":\"price\",\"type\":\"DECIMAL\"}]", result.get("header").toString());
		assertEquals("[[\"ink\",3.25],[\"pad\",2.00]]", result.get("data").toString());
		// The stored password keeps its spaces through the crypt tool.
		assertEquals("[[\"pen\"]]", run("-d", "4103", "-q", "select name from standalone_items where id = 1").json().get("data").toString());
	}

	/** A text whose encrypted form is more than a pipe holds comes back whole from the crypt tool. */
	@Test(timeout = 60000)
	public void longTextThroughTheCryptTool() throws Exception {
		String text = "pelvirex ".repeat(7000);
		assertEquals(text, AES.decode(AppDatabase.encrypt(text)));
	}

	@Test
	public void queryObjectWithVariables() throws Exception {
		JsonObject result = run("-d", "4101", "-q", "{\"query\":\"select name from standalone_items where price > :low and name <> :skip order by id\","
				+ "\"variables\":[{\"name\":\"low\",\"type\":\"DECIMAL\",\"value\":\"1.6\"},{\"name\":\"skip\",\"type\":\"TEXT\",\"value\":\"pad\"}]}").json();
		assertEquals("[[\"ink\"]]", result.get("data").toString());
	}

	@Test
	public void timeZoneFlagOfTheSourceSetsTheSessionTimeZone() throws Exception {
		String query = "select @@session.time_zone as tz";
		assertEquals("[[\"+00:00\"]]", run("-d", "4101", "-q", query).json().get("data").toString());
		assertEquals("[[\"SYSTEM\"]]", run("-d", "4102", "-q", query).json().get("data").toString());
	}

	@Test
	public void legacyQueryNeedsAKnownDbkey() throws Exception {
		Cli noKey = run("-q", "select 1");
		assertEquals(1, noKey.exitCode);
		assertTrue(noKey.err.contains("A dbkey is required for legacy queries."));
		assertEquals("Can't find JDBC connection string for source_database_connection_id = 4199",
				run("-d", "4199", "-q", "select 1").json().get("error").getAsString());
	}
}
