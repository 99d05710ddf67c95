package com.pelvirex.collector.plugin.tenten;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

/**
 * The 1010data jobs through data-collector, against the SDK library stand-in and the gateway data in
 * stubs/data/1010.
 */
public class FenlaNoPluginTest {

	static JsonObject run(String password, String properties, String query) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"1010data\",\"uri\":\"http://127.0.0.1:8010/gw\",\"username\":\"analyst\","
				+ "\"password\":\"" + password + "\",\"pluginProperties\":{\"tablePath\":\"pub.demo.sales\"" + properties + "},"
				+ "\"query\":\"" + query + "\"}");
		return cli.json();
	}

	@Test
	public void queryConvertsTheColumnTypes() throws Exception {
		JsonObject result = run("s3cret", "", "<sel value=\\\"(region='East')\\\"/>");
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Units\",\"type\":\"INTEGER\"},"
				+ "{\"name\":\"Price\",\"type\":\"DECIMAL\"},{\"name\":\"Sold on\",\"type\":\"DATE\"}]", result.get("header").toString());
		assertEquals("[[\"East\",12,2.5,\"2024-01-05 00:00:00\"],[\"East\",null,4.0,\"2024-03-01 00:00:00\"]]",
				result.get("data").toString());
	}

	@Test
	public void loginFromPoolAndColumnOrder() throws Exception {
		JsonObject result = run("s3cret", ",\"loginGroup\":\"etl\"", "<sel value=\\\"(units >= 10)\\\"/><colord cols=\\\"units,region\\\"/>");
		assertEquals("[[12,\"East\"],[30,\"North\"]]", result.get("data").toString());
	}

	@Test
	public void flushGivesAnEmptyTable() throws Exception {
		assertEquals("{\"header\":[],\"data\":[]}", run("s3cret", ",\"flush\":\"true\",\"loginGroup\":\"etl\"", "flush").toString());
	}

	@Test
	public void wrongPasswordAndInvalidQueryGiveErrors() throws Exception {
		assertEquals("1010data login failed with error:  (-1) after 1 attempt(s)",
				run("wrong", "", "<base table=\\\"pub.demo.sales\\\"/>").get("error").getAsString());
		assertEquals("Invalid query XML :: 1010 errmsg = unsupported operation <tabu> [1]",
				run("s3cret", "", "<tabu/>").get("error").getAsString());
	}

	/** Midnight is hour 0 of the next day, and a time whose leading zeros the integer dropped still reads. */
	@Test
	public void midnightAndShortTimeValues() throws Exception {
		assertEquals("2025-01-4 0:00:00", FenlaNoPlugin.get1010DateString("-3649.0", "datehms24"));
		assertEquals("1970-01-01 00:30:15", FenlaNoPlugin.get1010DateString("3015", "hms24"));
		assertEquals("1970-01-01 09:30:00", FenlaNoPlugin.get1010DateString("930", "hm24"));
	}
}
