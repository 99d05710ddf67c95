package com.pelvirex.collector.plugin.treasuredata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;
import com.pelvirex.collector.plugin.QueryRequest;

import stubs.SqlBackedServer;
import stubs.TreasureDataServer;

/**
 * data-collector's treasuredata jobs against the Treasure Data stand-in. A query polls every 15 s,
 * so each query job takes that long.
 */
public class TreasureDataPluginTest {
	static final String API_KEY = "4711/0123456789abcdef";
	static TreasureDataServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TreasureDataServer(SqlBackedServer.dataFile("treasuredata.sql"), 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static JsonObject run(String command, String query, String apiKey, String extra) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"treasuredata\",\"command\":\"" + command + "\",\"query\":\"" + query
				+ "\",\"connectionParams\":{\"apiKey\":\"" + apiKey + "\",\"database\":\"web_logs\","
				+ "\"apiEndPoint\":\"http://127.0.0.1:" + server.getPort() + "\"" + extra + "}}");
		return cli.json();
	}

	@Test
	public void testConnectionGivesServerStatus() throws Exception {
		assertEquals("{\"serverInfo\":{\"serverStatus\":\"ok\"}}", run("testConnection", "", API_KEY, "").toString());
	}

	@Test
	public void queryReturnsRowsAndColumnNames() throws Exception {
		JsonObject result = run("query", "select path, count(*) as hits, max(agent) as agent from www_access "
				+ "where code = 200 group by path order by path", API_KEY, "");
		assertEquals("[{\"name\":\"path\",\"type\":\"TEXT\"},{\"name\":\"hits\",\"type\":\"INTEGER\"},{\"name\":\"agent\",\"type\":\"TEXT\"}]",
				result.get("header").toString());
		assertEquals("[[\"/cart\",1,\"curl/8.0\"],[\"/index.html\",2,\"curl/8.0\"]]", result.get("data").toString());
	}

	/** The failed job's error comes back, and the job was issued in the pool that the settings name. */
	@Test
	public void sqlTheServerCannotRunGivesTheJobErrorAndKeepsThePool() throws Exception {
		String error = run("query", "select nosuch from www_access", API_KEY, ",\"poolName\":\"etl\"").get("error").getAsString();
		assertTrue(error, error.startsWith("TreasureData job failed in status ERROR: Column \"nosuch\" not found"));
		Matcher jobId = Pattern.compile("jobID=(\\d+)").matcher(error);
		assertTrue(jobId.find());
		HttpURLConnection show = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/v3/job/show/" + jobId.group(1)).openConnection();
		show.setRequestProperty("Authorization", "TD1 " + API_KEY);
		String job = new String(show.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("etl", new JsonParser().parse(job).getAsJsonObject().get("pool_name").getAsString());
	}

	/** With a pool name the job is submitted once; without one td-client retries eight times, for minutes. */
	@Test
	public void wrongApiKeyGivesErrorJson() throws Exception {
		assertEquals("{\"error\":\"Failed to login. Please verify that your TreasureData API key is correct\"}",
				run("query", "select 1", "wrong", ",\"poolName\":\"adhoc\"").toString());
	}

	@Test
	public void parametersAreQuotedForTheJobType() throws Exception {
		String request = "{\"type\":\"treasuredata\",\"query\":\"select * from t where name = :name and day = :day\","
				+ "\"queryParams\":{\"name\":{\"type\":\"TEXT\",\"value\":\"O'Brien\\\\\"},"
				+ "\"day\":{\"type\":\"DATE\",\"value\":\"2024-01-01 00:00:00\"}},\"pluginProperties\":{\"jobType\":\"%s\"}}";
		assertEquals("select * from t where name = 'O\\'Brien\\\\' and day = '2024-01-01 00:00:00'",
				Settings.parse(QueryRequest.fromJson(String.format(request, "hive"))).getQuery());
		assertEquals("select * from t where name = 'O''Brien\\' and day = '2024-01-01 00:00:00'",
				Settings.parse(QueryRequest.fromJson(String.format(request, "presto"))).getQuery());
	}
}
