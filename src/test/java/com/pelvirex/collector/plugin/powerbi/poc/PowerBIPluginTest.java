package com.pelvirex.collector.plugin.powerbi.poc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.PowerBIServer;

/**
 * The powerbi-poc jobs through data-collector, against the service stand-in stubs.PowerBIServer (reached at its
 * fixed hosts through the JVM options it hands out) and the OLE DB connector stand-in stubs/bin/oledb-connector,
 * both serving stubs/data/powerbi.
 */
public class PowerBIPluginTest {
	static final String SALES_TILE = "/groups/me/dashboards/e2b6f1d0-7c3a-4b59-9e84-1a6d0c5f3b27/tiles/1c9d4e7a-3b2f-4a60-8d15-6e0f2b7c9a38";
	static final String SALES_TABLE = "/datasets/5b0f3e1c-2d4a-4c7e-9a51-0c3f6d2b8e11/tables/model&Sales";

	static PowerBIServer server;
	static List<String> jvmOptions;

	@BeforeClass
	public static void startService() throws Exception {
		// an address of this test's own on the loopback network, as the hosts are fixed on port 443
		String address = "127.0.16." + (2 + new Random().nextInt(250));
		File work = new File("target/powerbi-test");
		jvmOptions = PowerBIServer.clientOptions(work, address);
		server = new PowerBIServer(new File("stubs/data/powerbi"), work, address, 443);
	}

	@AfterClass
	public static void stopService() {
		server.stop();
	}

	static JsonObject run(String command, String password, String settings) throws Exception {
		Cli cli = Cli.run(null, new ArrayList<>(jvmOptions), "com.pelvirex.collector.standalone.DataCollector", "-q",
				"{\"type\":\"powerbi-poc\",\"command\":\"" + command + "\",\"pluginProperties\":{\"username\":\"jdoe@example.com\","
						+ "\"password\":\"" + password + "\",\"clientId\":\"0f3c5a7e-1b2d-4e6f-8a9b-2c4d6e8f0a1b\","
						+ "\"pathToOleDbExe\":\"../stubs/bin/oledb-connector\"" + settings + "}}");
		return cli.json();
	}

	@Test
	public void testConnectionGetsATokenAndAWrongPasswordGivesTheErrorJson() throws Exception {
		assertEquals("{}", run("testConnection", "s3cret", "").toString());
		assertEquals("{\"error\":\"Unexpected response code 400\"}", run("testConnection", "wrong", "").toString());
	}

	@Test
	public void getObjectsListsTheWorkspacesObjectsAndTheDatasetsTables() throws Exception {
		StringBuilder objects = new StringBuilder();
		for (JsonElement object : run("getObjects", "s3cret", ",\"workspacesFilter\":\"Fin*\"").getAsJsonArray("data")) {
			JsonObject report = object.getAsJsonObject();
			objects.append(report.get("level")).append(' ').append(report.get("id").getAsString()).append(" | ")
					.append(report.get("name").getAsString()).append('\n');
		}
		String workspace = "/groups/8d2e6a40-3f7b-4c91-a5d8-0b6e2f4c7a19";
		String dashboard = workspace + "/dashboards/b5c0e3a7-8f2d-4196-8e4b-2d7a9c1f5e03";
		String dataset = workspace + "/datasets/c41d7a92-6e0b-4f3a-8d25-7b9e1f04a6c3";
		assertEquals("1 " + dashboard + " | Budget\n"
				+ "0 " + dashboard + "/tiles/d0a4f7c2-6b1e-4d3a-9f58-3b7c0e2d8a16 | Spent by department and year\n"
				+ "1 parent_report | Reports\n"
				+ "0 " + workspace + "/reports/3e6b0d8f-1a4c-4f72-9b35-8c2e7d1a0f64 | Budget report\n"
				+ "1 " + dataset + " | Budget (Dataset)\n"
				+ "0 " + dataset + "/tables/model&Budget | Budget (Dataset) - model.Budget\n", objects.toString());
		// An exclusion wins over an inclusion listed before it.
		assertEquals(0, run("getObjects", "s3cret", ",\"workspacesFilter\":\"F*,!Finance\"").getAsJsonArray("data").size());
	}

	@Test
	public void getSchemaOfATileTypesItsColumns() throws Exception {
		assertEquals("[{\"name\":\"Sales.Region\",\"type\":\"TEXT\"},{\"name\":\"Sum(Sales.Amount)\",\"type\":\"DECIMAL\"},"
				+ "{\"name\":\"Sum(Sales.Units)\",\"type\":\"INTEGER\"}]",
				run("getSchema", "s3cret", ",\"external_report_id\":\"" + SALES_TILE + "\"").get("header").toString());
	}

	@Test
	public void queryOfATileGivesItsAggregates() throws Exception {
		assertEquals("[[\"East\",43.8,35],[\"North\",22.75,15],[\"West\",20.0,12]]",
				run("query", "s3cret", ",\"external_report_id\":\"" + SALES_TILE + "\"").get("data").toString());
	}

	@Test
	public void getSchemaOfATableComesFromTheConnector() throws Exception {
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Product\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"Units\",\"type\":\"INTEGER\"},{\"name\":\"Amount\",\"type\":\"DECIMAL\"}]",
				run("getSchema", "s3cret", ",\"external_report_id\":\"" + SALES_TABLE + "\"").get("header").toString());
	}

	@Test
	public void queryOfATableKeepsTheRowsLimit() throws Exception {
		assertEquals("[[\"East\",\"Bolts\",12,30.0],[\"West\",\"Bolts\",7,17.5]]",
				run("query", "s3cret", ",\"rowsLimit\":2,\"external_report_id\":\"" + SALES_TABLE + "\"").get("data").toString());
	}

	@Test
	public void tileWithoutDataAndConnectorErrorsGiveTheErrorJson() throws Exception {
		String welcome = "/dashboards/e2b6f1d0-7c3a-4b59-9e84-1a6d0c5f3b27/tiles/7b3e9c1f-2a6d-4e80-b4c7-5d1f8a0e6b32";
		assertEquals("java.lang.IllegalArgumentException: Cannot load data from object Welcome",
				run("query", "s3cret", ",\"external_report_id\":\"" + welcome + "\"").get("error").getAsString());
		assertEquals("com.pelvirex.collector.exception.MIRuntimeException: com.pelvirex.collector.exception.MIRuntimeException: "
				+ "Login failed for user jdoe@example.com",
				run("query", "wrong", ",\"external_report_id\":\"" + SALES_TABLE + "\"").get("error").getAsString());
		// A connector that outlives the timeout is stopped.
		File pid = new File("target/powerbi-test/slow-connector.pid");
		File slow = new File("target/powerbi-test/slow-connector");
		Files.write(slow.toPath(), ("#!/bin/sh\necho $$ > '" + pid.getAbsolutePath() + "'\nexec sleep 150\n").getBytes(StandardCharsets.UTF_8));
		slow.setExecutable(true);
		assertEquals("com.pelvirex.collector.exception.MIRuntimeException: com.pelvirex.collector.exception.MIRuntimeException: Timeout error",
				run("query", "s3cret", ",\"timeout\":2000,\"pathToOleDbExe\":\"powerbi-test/slow-connector\","
				+ "\"external_report_id\":\"" + SALES_TABLE + "\"").get("error").getAsString());
		assertFalse(new File("/proc/" + new String(Files.readAllBytes(pid.toPath()), StandardCharsets.UTF_8).trim()).exists());
	}
}
