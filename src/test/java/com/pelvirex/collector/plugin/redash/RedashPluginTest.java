package com.pelvirex.collector.plugin.redash;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;
import com.pelvirex.collector.plugin.redash.api.RedashRestApiClient;

import stubs.RedashServer;
import stubs.SqlBackedServer;

/**
 * data-collector's redash jobs against the Redash stand-in, with a password login and with an API key.
 */
public class RedashPluginTest {
	static RedashServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new RedashServer(SqlBackedServer.dataFile("redash.sql"), 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static String serverUrl() {
		return "http://127.0.0.1:" + server.getPort();
	}

	static JsonObject run(String command, String query, String credentials, String reportId) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"redash\",\"command\":\"" + command + "\",\"query\":\"" + query
				+ "\",\"connectionParams\":{\"server\":\"" + serverUrl() + "\"," + credentials
				+ ",\"external_report_id\":\"" + reportId + "\"}}");
		return cli.json();
	}

	static final String PASSWORD = "\"username\":\"analyst@acme.test\",\"password\":\"s3cret&pw\"";
	static final String API_KEY = "\"apiKey\":\"K3yOfAnalyst\"";

	@Test
	public void testConnectionGivesVersionAndOrganization() throws Exception {
		assertEquals("{\"serverInfo\":{\"organizationName\":\"acme\",\"dateFormat\":\"DD/MM/YY\",\"version\":\"8.0.2\"}}",
				run("testConnection", "", PASSWORD, "").toString());
	}

	@Test
	public void getObjectsListsTheVisualizationsOfEachDashboard() throws Exception {
		JsonObject result = run("getObjects", "", API_KEY, "");
		assertEquals("[{\"id\":\"sales-overview|12|7\",\"name\":\"Revenue per region\",\"metadata\":{\"title\":\"Re:dash Visualization\"},"
				+ "\"capabilities\":[\"DATA\",\"IMAGE\"],\"level\":1,\"dataLastUpdateTime\":\"2024-03-01T10:15:00\"},"
				+ "{\"id\":\"sales-overview|13|8\",\"name\":\"Orders\",\"metadata\":{\"title\":\"Re:dash Visualization\"},"
				+ "\"capabilities\":[\"DATA\",\"IMAGE\"],\"level\":1,\"dataLastUpdateTime\":\"2024-03-02T08:00:00\"}]",
				result.get("data").toString());
	}

	@Test
	public void getSchemaGivesTheColumnsOfTheQueryResult() throws Exception {
		assertEquals("[{\"name\":\"id\",\"type\":\"INTEGER\"},{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"product\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"amount\",\"type\":\"DECIMAL\"},{\"name\":\"sold\",\"type\":\"DATE\"}]",
				run("getSchema", "", PASSWORD, "sales-overview|13|8").get("columns").toString());
	}

	@Test
	public void queryAppliesFieldsAndFilter() throws Exception {
		JsonObject result = run("query", "fields=region,total\\nfilter=total>50", API_KEY, "sales-overview|12|7");
		assertEquals("[{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"total\",\"type\":\"DECIMAL\"}]", result.get("header").toString());
		assertEquals("[[\"north\",160.75],[\"south\",80.0]]", result.get("data").toString());
		JsonObject quoted = run("query", "filter=id>3", PASSWORD, "sales-overview|13|8");
		assertEquals("[[4,\"east\",\"Widget \\\"mini\\\"\",15.0,\"2024-02-20 00:00:00\"]]", quoted.get("data").toString());
	}

	@Test
	public void wrongPasswordOrKeyGivesErrorJson() throws Exception {
		assertEquals("{\"error\":\"Unexpected response code 403\"}",
				run("testConnection", "", "\"username\":\"analyst@acme.test\",\"password\":\"wrong\"", "").toString());
		assertEquals("{\"error\":\"Unexpected response code 403\"}", run("query", "", "\"apiKey\":\"wrong\"", "x|1|7").toString());
	}

	/** Each login reply is closed: unclosed ones held the pool's two connections and the third login waited for ever. */
	@Test(timeout = 10000)
	public void repeatedLoginsOnOneClientDoNotHang() throws Exception {
		RedashSettings settings = new RedashSettings();
		settings.setServer(serverUrl());
		RedashRestApiClient client = new RedashRestApiClient();
		for (int i = 0; i < 3; i++) {
			client.login(settings);
		}
	}
}
