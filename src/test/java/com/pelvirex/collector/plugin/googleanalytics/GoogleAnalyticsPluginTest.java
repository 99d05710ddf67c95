package com.pelvirex.collector.plugin.googleanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.sun.net.httpserver.HttpsServer;

import stubs.AnalyticsApi;

/**
 * The ga_new jobs through data-collector against the Analytics API stand-in on 127.0.0.15:443, reached through
 * the hosts file stubs/data/ga/hosts and the trust store the stand-in writes under target/ga-tls.
 */
public class GoogleAnalyticsPluginTest {
	static final String TOKEN = "ya29.stand-in-analyst";
	static HttpsServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = AnalyticsApi.start(Paths.get("stubs/data/ga"), Paths.get("target/ga-tls"), "127.0.0.15", 443);
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop(0);
	}

	static JsonObject run(String query, String properties) throws Exception {
		Cli cli = Cli.run(null, Arrays.asList("-Djdk.net.hosts.file=stubs/data/ga/hosts", "-Xbootclasspath/a:target/ga-tls/trust"),
				"com.pelvirex.collector.standalone.DataCollector", "-q",
				"{\"type\":\"ga_new\",\"query\":\"" + query + "\",\"pluginProperties\":{" + properties + "}}");
		assertEquals(cli.err, 0, cli.exitCode);
		return JsonParser.parseString(cli.out).getAsJsonObject();
	}

	static JsonObject run(String query) throws Exception {
		return run(query, "\"accessToken\":\"" + TOKEN + "\"");
	}

	@Test
	public void testConnectionGivesTheTokensUser() throws Exception {
		assertEquals("{\"userName\":\"analyst@harborbooks.example\",\"version\":\"Google analytics\"}",
				run("command=testConnection").get("serverInfo").toString());
	}

	@Test
	public void getObjectsListsPropertiesWithTheirViews() throws Exception {
		String objects = run("command=getObjects").get("data").toString();
		assertTrue(objects, objects.contains("{\"id\":\"UA-41001-2\",\"name\":\"Harbor Books/blog.harborbooks.example\",\"metadata\":{},"
				+ "\"capabilities\":[],\"parent_id\":\"41001\",\"level\":1},{\"id\":\"ga:90021\",\"name\":\"Blog\",\"metadata\":{},"
				+ "\"capabilities\":[\"DATA\",\"IMAGE\"],\"parent_id\":\"UA-41001-2\",\"level\":0}"));
		assertTrue(objects, objects.contains("\"id\":\"ga:90031\",\"name\":\"Main view\""));
	}

	@Test
	public void getSchemaListsTheMetadataColumns() throws Exception {
		JsonObject schema = run("command=getSchema");
		String header = schema.get("header").toString();
		assertTrue(header, header.contains("{\"name\":\"ga:pageviews\",\"type\":\"INTEGER\"}"));
		assertTrue(header, header.contains("{\"name\":\"ga:date\",\"type\":\"TEXT\"}"));
		assertEquals(7, schema.getAsJsonArray("header").size());
	}

	@Test
	public void getBIToolInfoGivesFieldsAndSegments() throws Exception {
		JsonObject metadata = run("command=getBIToolInfo").getAsJsonObject("metadata");
		assertTrue(metadata.toString(), metadata.get("fields").toString().contains("{\"id\":\"ga:deviceCategory\",\"dataType\":\"TEXT\","
				+ "\"group\":\"Platform or Device\",\"type\":\"DIMENSION\",\"description\":\"The type of device: desktop, tablet or mobile.\"}"));
		assertTrue(metadata.toString(), metadata.get("segments").toString().contains("{\"segmentId\":\"gaid::Fr7sQ2\",\"name\":\"Visitors from France\",\"type\":\"CUSTOM\"}"));
	}

	@Test
	public void queryGroupsTheViewsRowsInTheDateRange() throws Exception {
		JsonObject result = run("command=query\\ndimensions=ga:country\\nmetrics=sum(ga:sessions)", "\"accessToken\":\"" + TOKEN
				+ "\",\"external_report_id\":\"ga:90011\",\"startDate\":\"2024-03-01\",\"endDate\":\"2024-03-02\"");
		assertEquals("[{\"name\":\"ga:country\",\"type\":\"TEXT\"},{\"name\":\"sum(ga:sessions)\",\"type\":\"INTEGER\"}]", result.get("header").toString());
		assertTrue(result.toString(), result.get("data").toString().matches("\\[(\\[\"(France\",57|Germany\",54|Japan\",51)\\],?){3}\\]"));
	}

	@Test
	public void segmentsAndLimitShapeTheReport() throws Exception {
		JsonObject result = run("command=query\\nfields=ga:segment,ga:date,ga:users\\nlimit=2", "\"accessToken\":\"" + TOKEN
				+ "\",\"external_report_id\":\"ga:90021\",\"startDate\":\"2024-03-04\",\"endDate\":\"2024-03-05\",\"segments\":\"gaid::-14,gaid::Fr7sQ2\"");
		assertEquals("[[\"Mobile Traffic\",\"20240304\",46],[\"Visitors from France\",\"20240304\",21]]", result.get("data").toString());
	}

	@Test
	public void wrongTokenAndUnknownViewGiveErrorJson() throws Exception {
		assertEquals("Test connection failed", run("command=testConnection", "\"accessToken\":\"ya29.expired\"").get("error").getAsString());
		String error = run("command=query\\nfields=ga:country,ga:sessions", "\"accessToken\":\"" + TOKEN
				+ "\",\"external_report_id\":\"ga:777\",\"startDate\":\"2024-03-01\"").get("error").getAsString();
		assertTrue(error, error.startsWith("getting data failed  403 Forbidden") && error.contains("sufficient permissions for this profile"));
	}

	@Test
	public void accessTokenIsCutFromTheEncodedTokenJson() {
		GoogleAnalyticsSettings settings = new GoogleAnalyticsSettings();
		settings.setWholeToken(Base64.getEncoder().encodeToString(("{\"access_token\":\"" + TOKEN
				+ "\",\"expires_in\":3599,\"refresh_token\":\"1//r\"}").getBytes(StandardCharsets.UTF_8)));
		assertEquals(TOKEN, settings.getAccessToken());
		settings.setAccessToken("given");
		assertEquals("given", settings.getAccessToken());
		GoogleAnalyticsSettings broken = new GoogleAnalyticsSettings();
		broken.setWholeToken(Base64.getEncoder().encodeToString("{\"id_token\":\"x\"}".getBytes(StandardCharsets.UTF_8)));
		try {
			broken.getAccessToken();
			throw new AssertionError("no access_token accepted");
		} catch (MIRuntimeException e) {
			assertEquals("acces token is not valid", e.getMessage());
		}
	}
}
