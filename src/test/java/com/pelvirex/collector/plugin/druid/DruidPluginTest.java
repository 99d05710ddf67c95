package com.pelvirex.collector.plugin.druid;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.DruidServer;

/**
 * data-collector's druid jobs against the Druid stand-in (coordinator and broker on one port).
 */
public class DruidPluginTest {
	static final String WIKI = "wikiticker&2015-09-12T00:00:00.000Z/2015-09-13T00:00:00.000Z";
	static DruidServer druid;

	@BeforeClass
	public static void startDruid() throws Exception {
		druid = new DruidServer(0, new File("stubs/data/druid.json")).start();
	}

	@AfterClass
	public static void stopDruid() {
		druid.stop();
	}

	static JsonObject run(String command, String reportId, String query) throws Exception {
		String url = "http://127.0.0.1:" + druid.getPort();
		JsonObject params = new JsonObject();
		params.addProperty("server", url);
		params.addProperty("brokerNode", url);
		if (reportId != null) {
			params.addProperty("external_report_id", reportId);
		}
		JsonObject request = new JsonObject();
		request.addProperty("type", "druid");
		request.addProperty("command", command);
		request.add("connectionParams", params);
		if (query != null) {
			request.addProperty("query", query);
		}
		Cli cli = Cli.dataCollector("-q", request.toString());
		return cli.json();
	}

	@Test
	public void testConnectionGivesVersion() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"0.12.3\"}}", run("testConnection", null, null).toString());
	}

	@Test
	public void getObjectsListsDatasourcesWithFirstSegment() throws Exception {
		assertEquals("[{\"id\":\"" + WIKI + "\",\"name\":\"wikiticker\",\"metadata\":{},\"capabilities\":[\"DATA\"],\"level\":1},"
				+ "{\"id\":\"sales&2024-01-02T00:00:00.000Z/2024-01-03T00:00:00.000Z\",\"name\":\"sales\",\"metadata\":{},\"capabilities\":[\"DATA\"],\"level\":1}]",
				run("getObjects", null, null).get("data").toString());
	}

	@Test
	public void getSchemaHidesTimeColumn() throws Exception {
		assertEquals("{\"header\":[{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"product\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"count\",\"type\":\"INTEGER\"},{\"name\":\"amount\",\"type\":\"TEXT\"}],\"data\":[]}",
				run("getSchema", "sales&2024-01-02T00:00:00.000Z/2024-01-03T00:00:00.000Z", null).toString());
	}

	@Test
	public void fieldsQueryRunsGeneratedGroupByOverReportInterval() throws Exception {
		JsonObject result = run("query", WIKI, "fields=channel\naggregates=sum(countAggregation)");
		assertEquals("[[\"#en.wikipedia\",4.0],[\"#de.wikipedia\",3.0],[\"#fr.wikipedia\",3.0]]", result.get("data").toString());
	}

	@Test
	public void jsonTopNQuery() throws Exception {
		String topN = "{\"queryType\":\"topN\",\"dataSource\":\"wikiticker\",\"dimension\":\"channel\",\"metric\":\"edits\",\"threshold\":2,"
				+ "\"granularity\":\"all\",\"intervals\":[\"2015-09-12/2015-09-14\"],"
				+ "\"aggregations\":[{\"type\":\"longSum\",\"name\":\"edits\",\"fieldName\":\"count\"}]}";
		assertEquals("{\"header\":[{\"name\":\"timestamp\",\"type\":\"DATE\"},{\"name\":\"channel\",\"type\":\"TEXT\"},{\"name\":\"edits\",\"type\":\"INTEGER\"}],"
				+ "\"data\":[[\"2015-09-12 00:00:00\",\"#fr.wikipedia\",7],[\"2015-09-12 00:00:00\",\"#en.wikipedia\",5]]}",
				run("query", WIKI, topN).toString());
	}

	@Test
	public void jsonGroupByQueryWithFilterPerDay() throws Exception {
		String groupBy = "{\"queryType\":\"groupBy\",\"dataSource\":\"wikiticker\",\"dimensions\":[\"user\"],\"granularity\":\"day\","
				+ "\"filter\":{\"type\":\"selector\",\"dimension\":\"channel\",\"value\":\"#en.wikipedia\"},"
				+ "\"intervals\":[\"2015-09-12/2015-09-14\"],\"aggregations\":[{\"type\":\"count\",\"name\":\"rows\"}]}";
		assertEquals("[[\"2015-09-12 00:00:00\",\"Alice\",1.0],[\"2015-09-12 00:00:00\",\"Bob\",1.0],[\"2015-09-12 00:00:00\",\"Dana\",1.0],"
				+ "[\"2015-09-13 00:00:00\",\"Carl\",1.0]]", run("query", WIKI, groupBy).get("data").toString());
	}

	@Test
	public void brokerErrorGivesErrorJson() throws Exception {
		String bad = "{\"queryType\":\"groupBy\",\"dataSource\":\"wikiticker\",\"dimensions\":[],\"granularity\":\"all\","
				+ "\"intervals\":[\"2015-09-12/2015-09-14\"],\"aggregations\":[{\"type\":\"hyperUnique\",\"name\":\"u\",\"fieldName\":\"user\"}]}";
		assertEquals("Request failed. Http error: {\"error\":\"Unknown exception\",\"errorMessage\":\"Unsupported aggregation type 'hyperUnique'\","
				+ "\"errorClass\":\"java.lang.IllegalArgumentException\"}", run("query", WIKI, bad).get("error").getAsString());
	}
}
