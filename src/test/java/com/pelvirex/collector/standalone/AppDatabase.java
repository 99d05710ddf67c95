package com.pelvirex.collector.standalone;

import com.pelvirex.util.AES;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of the application database (its schema is loaded by scripts/services.sh), with passwords encrypted by
 * the crypt tool stand-in, and the JVM options that point the collector at both.
 */
public class AppDatabase {
	public static final List<String> OPTIONS = Arrays.asList("-Dmi.base_dir=stubs", "-Dmi.config_file=stubs/data/insight.conf");
	public static final String SOURCE_URL = "jdbc:mysql://127.0.0.1:3306/collector";

	/** Runs statements in the source database the tests name: MariaDB's database collector. */
	public static void inSource(String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection(SOURCE_URL, "collector", "collector");
				Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	static void execute(String sql, Object... values) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dashboard", "collector", "collector");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			statement.execute();
		}
	}

	static String encrypt(String password) throws Exception {
		System.setProperty("mi.base_dir", "stubs");
		return AES.encode(password);
	}

	/** A source database with its own driver row of the same id. */
	public static void addSource(int id, String url, String user, String password, String driver, String syntaxProvider,
			String timeZoneFlag) throws Exception {
		execute("delete from jdbc_driver where jdbc_driver_id = ?", id);
		execute("insert into jdbc_driver values (?, ?, ?)", id, driver, syntaxProvider);
		execute("delete from source_database_connection where source_database_connection_id = ?", id);
		execute("insert into source_database_connection values (?, ?, ?, ?, ?, ?)", id, user, encrypt(password), url, timeZoneFlag, id);
	}

	/** A dashboard element with web service credentials of the same id. */
	public static void addWebServiceElement(int id, String user, String password) throws Exception {
		execute("delete from web_service_credentials where web_service_credentials_id = ?", id);
		execute("insert into web_service_credentials values (?, ?, ?)", id, user, encrypt(password));
		execute("delete from dashboard_element where element_id = ?", id);
		execute("insert into dashboard_element values (?, ?)", id, id);
	}
}
