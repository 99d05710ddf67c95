package com.pelvirex.collector.plugin.qliksense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;

import stubs.QlikSenseServer;

/**
 * The qliksense jobs through data-collector against the QlikSense stand-in, which listens on ports 443
 * and 4243 of a loopback address of its own (the plugin names no port).
 */
public class QlikSensePluginTest {
	private static final String SALES = "6a1f3c52-0b7e-4d2a-9c1e-5f0a7b3d2e81";
	private static QlikSenseServer server;
	private static String address;
	private static File folder;
	private static File phantomjs;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		address = "127." + random.nextInt(1, 255) + "." + random.nextInt(1, 255) + "." + random.nextInt(2, 255);
		folder = new File("target/qliksense-test/" + address);
		server = new QlikSenseServer(address, folder, new File("stubs/data/qliksense.json"));
		phantomjs = new File(folder, "phantomjs");
		Files.write(phantomjs.toPath(), ("#!/bin/sh\nexport STANDIN_CHROME_ARGS=--ignore-certificate-errors\nexec "
				+ new File("stubs/bin/phantomjs").getAbsolutePath() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		phantomjs.setExecutable(true);
	}

	@AfterClass
	public static void stopStandIn() throws Exception {
		server.stop();
	}

	/** One request as user QLIK\bob with the registered client certificate, plus the given JSON members. */
	static JsonObject run(String command, String members, String properties) throws Exception {
		String request = "{\"type\":\"qliksense\",\"command\":\"" + command + "\",\"username\":\"QLIK\\\\bob\"" + members
				+ ",\"pluginProperties\":{\"server\":\"https://" + address + "\",\"client_key_path\":\""
				+ server.clientKey().getAbsolutePath() + "\",\"client_key_pass\":\"changeit\",\"socket_timeout\":\"5\""
				+ ",\"path_to_phantom_js\":\"" + phantomjs.getAbsolutePath() + "\"" + properties + "}}";
		Cli cli = Cli.run(null, new ArrayList<>(), "com.pelvirex.collector.standalone.DataCollector", "-q", request);
		assertEquals(cli.err, 0, cli.exitCode);
		return JsonParser.parseString(cli.out).getAsJsonObject();
	}

	static String report(String id) {
		return ",\"external_report_id\":\"" + SALES + "*" + id + "\"";
	}

	@Test
	public void testConnectionGivesTheVersionAndAnUnknownCertificateOrUserAnError() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"14.78.3\"}}", run("testConnection", "", "").toString());
		String refused = "Could not pull QlikSense version, error -> Not found appropriate registered cert for " + address
				+ " server. Please, check configuration of QlikSense certificate.";
		String otherCertificate = ",\"client_key_path\":\"" + new File(folder, "server.p12").getAbsolutePath() + "\"";
		assertEquals(refused, run("testConnection", "", otherCertificate).get("error").getAsString());
		assertEquals(refused, run("testConnection", "", ",\"username\":\"QLIK\\\\mallory\"").get("error").getAsString());
	}

	@Test
	public void objectsAreAppsSheetsAndChartsPassingTheFilters() throws Exception {
		List<String> objects = new ArrayList<>();
		for (JsonElement report : run("getObjects", "", ",\"stream_filter\":\"Everyone,Finance\",\"sheet_filter\":\"!Details\","
				+ "\"object_filter\":\"*sales*\"").getAsJsonArray("data")) {
			JsonObject object = report.getAsJsonObject();
			objects.add(object.get("level") + " " + object.get("id").getAsString().replace(SALES, "S") + " " + object.get("name").getAsString());
		}
		assertEquals("[2 S Sales, 1 S*sh-overview Overview, 0 S*sh-overview*rg-bar Sales by region, "
				+ "0 S*sh-overview*pr-stack Sales by region and product, 0 S*sh-overview*kpi-total Total sales, "
				+ "2 c0d9e8f7-1a2b-4c3d-8e9f-0a1b2c3d4e5f Budget, 1 c0d9e8f7-1a2b-4c3d-8e9f-0a1b2c3d4e5f*sh-budget Budget, "
				+ "0 S*sh-overview Overview (Sheet), 0 c0d9e8f7-1a2b-4c3d-8e9f-0a1b2c3d4e5f*sh-budget Budget (Sheet)]", objects.toString());
	}

	@Test
	public void schemaOfAChartAndNoneOfASheet() throws Exception {
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Sales\",\"type\":\"INTEGER\"},{\"name\":\"Units\",\"type\":\"INTEGER\"}]",
				run("getSchema", "", report("sh-overview*rg-bar")).get("columns").toString());
		assertTrue(run("getSchema", "", report("sh-overview")).get("error").getAsString().contains("Not allowed to pull data for a Sheet"));
	}

	@Test
	public void rowsOfAChartWithTheSelectionsOfTheQuery() throws Exception {
		assertEquals("[[\"East\",1650,10],[\"West\",1215,16],[\"North\",600,2],[\"South\",90,3]]",
				run("query", "", report("sh-overview*rg-bar")).get("data").toString());
		assertEquals("[[\"East\",1650,10],[\"West\",1215,16]]",
				run("query", ",\"query\":\"?Region=East,West\"", report("sh-overview*rg-bar")).get("data").toString());
		assertEquals("[[\"2024-01-16 00:00:00\",\"West\",\"Helmets\",240,1],[\"2024-01-18 00:00:00\",\"West\",\"Locks\",75,1]]",
				run("query", ",\"query\":\"state/analysis/select/Product/Locks,Helmets\\n?Region=West\"", report("sh-details*tbl-orders"))
						.get("data").toString());
	}

	@Test
	public void aStackedChartComesAsAWorkbookAndIsReadAsCsv() throws Exception {
		assertEquals("[[\"East\",\"Bikes\",1500],[\"East\",\"Helmets\",150]]",
				run("query", ",\"query\":\"?Region=East\"", report("sh-overview*pr-stack")).get("data").toString());
	}

	@Test
	public void requestParametersAreCheckedAgainstTheFieldsAndTheirValuesAndRunOneByOne() throws Exception {
		String product = ",\"requestParams\":[{\"name\":\"Product\",\"values\":[\"Locks\",\"Helmets\"],\"type\":\"BULK\"}]";
		assertEquals("[[75,\"West\",5,\"Locks\"],[150,\"East\",5,\"Helmets\"],[240,\"West\",8,\"Helmets\"],[90,\"South\",3,\"Helmets\"]]",
				run("query", product, report("sh-overview*rg-bar")).get("data").toString());
		assertEquals("Value: Skates is not correct for filter: Product", run("query",
				",\"requestParams\":[{\"name\":\"Product\",\"values\":[\"Skates\"],\"type\":\"BULK\"}]", report("sh-overview*rg-bar")).get("error").getAsString());
		assertEquals("filter: Colour does not exist", run("query",
				",\"requestParams\":[{\"name\":\"Colour\",\"values\":[\"red\"],\"type\":\"BULK\"}]", report("sh-overview*rg-bar")).get("error").getAsString());
	}

	@Test
	public void unknownObjectsAndFieldsAreRefused() throws Exception {
		assertTrue(run("query", "", report("sh-overview*nope")).get("error").getAsString().startsWith("Object 'nope' does not exist."));
		assertEquals("Field 'Colour' not found", run("query", ",\"query\":\"?Colour=red\"", report("sh-overview*rg-bar")).get("error").getAsString());
	}

	@Test
	public void imageOfAChartWithTheSelections() throws Exception {
		assumeTrue("chromium-driver is installed by scripts/services.sh", new File("/usr/bin/chromedriver").canExecute());
		JsonObject response = run("getImage", ",\"query\":\"?Region=West\"", report("sh-overview*rg-bar"));
		assertTrue(response.toString(), response.has("image"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(response.get("image").getAsString())));
		assertEquals(940, image.getWidth());
		// one bar, West's, across the middle of the chart
		assertEquals(0x3b7dd8, image.getRGB(image.getWidth() / 2, image.getHeight() * 2 / 3) & 0xffffff);
	}
}
