package com.pelvirex.collector.plugin.beckon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.BeckonServer;

/**
 * The beckon jobs through data-collector against the Beckon stand-in, which listens on port 443 of
 * a loopback address of its own; the JVM and chromium reach it by the plugin's host names.
 */
public class BeckonPluginTest {
	private static BeckonServer server;
	private static List<String> jvmOptions;
	private static File phantomjs;

	@BeforeClass
	public static void startStandIn() throws Exception {
		ThreadLocalRandom random = ThreadLocalRandom.current();
		String address = "127." + random.nextInt(1, 255) + "." + random.nextInt(1, 255) + "." + random.nextInt(2, 255);
		server = new BeckonServer(address, 443, new File("target/beckon-test/" + address), new File("stubs/data/beckon.json"));
		jvmOptions = Arrays.asList(server.jvmOptions().split(" "));
		phantomjs = new File("target/beckon-test/" + address + "/phantomjs");
		Files.write(phantomjs.toPath(), ("#!/bin/sh\nexport STANDIN_CHROME_ARGS=\"" + server.chromeArgs() + "\"\nexec "
				+ new File("stubs/bin/phantomjs").getAbsolutePath() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
		phantomjs.setExecutable(true);
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	static JsonObject run(String command, String password, String account, String apiKey, String properties) throws Exception {
		String request = "{\"type\":\"beckon\",\"command\":\"" + command + "\",\"username\":\"ann@example.test\",\"password\":\"" + password
				+ "\",\"pluginProperties\":{\"accountUrl\":\"" + account + "\",\"apiKey\":\"" + apiKey + "\",\"path_to_phantom_js\":\""
				+ phantomjs.getAbsolutePath() + "\"" + properties + "}}";
		Cli cli = Cli.run(null, jvmOptions, "com.pelvirex.collector.standalone.DataCollector", "-q", request);
		return cli.json();
	}

	static JsonObject run(String command, String properties) throws Exception {
		return run(command, "s3cret", "acme", "acme-key-1", properties);
	}

	@Test
	public void testConnectionGivesTheVersionAndAWrongPasswordAnError() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"2024.3.1\"}}", run("testConnection", "").toString());
		assertEquals("Unexpected response code 401", run("testConnection", "wrong", "acme", "acme-key-1", "").get("error").getAsString());
		assertEquals("Connection test failed. Response code 401",
				run("testConnection", "s3cret", "acme", "globex-key-9", "").get("error").getAsString());
	}

	@Test
	public void objectsAreChartsDashboardsAndTheirChartAndEmbeddableCards() throws Exception {
		String objects = run("getObjects", "").get("data").toString();
		assertEquals("[{\"id\":\"chart/101\",\"name\":\"Revenue by region (2024)\",\"metadata\":{\"title\":\"Beckon Card\"},\"capabilities\":[\"DATA\"],\"level\":1},"
				+ "{\"id\":\"chart/102\",\"name\":\"Visits by channel\",\"metadata\":{\"title\":\"Beckon Card\"},\"capabilities\":[\"DATA\"],\"level\":1},"
				+ "{\"id\":\"dashboard/7\",\"name\":\"Sales overview\",\"metadata\":{\"title\":\"Beckon Dashboard\"},\"capabilities\":[\"IMAGE\"],\"level\":1},"
				+ "{\"id\":\"dashboard/7/card/71\",\"name\":\"Revenue (by region)\",\"metadata\":{\"title\":\"Beckon Card\"},\"capabilities\":[\"DATA\",\"IMAGE\"],\"level\":1},"
				+ "{\"id\":\"dashboard/7/card/73\",\"name\":\"Traffic\",\"metadata\":{\"title\":\"Beckon Card\"},\"capabilities\":[\"IMAGE\"],\"level\":1}]", objects);
	}

	@Test
	public void dashboardsAndCardsComeFromTheAccountSetting() throws Exception {
		String objects = run("getObjects", "s3cret", "globex", "globex-key-9", "").get("data").toString();
		assertTrue(objects, objects.contains("\"id\":\"dashboard/8/card/81\"") && !objects.contains("dashboard/7"));
		JsonObject card = run("query", "s3cret", "globex", "globex-key-9", ",\"external_report_id\":\"dashboard/8/card/81\"");
		assertEquals("[[\"Widgets\",42],[\"Gadgets\",17]]", card.get("data").toString());
	}

	@Test
	public void schemaAndRowsOfAChart() throws Exception {
		JsonObject schema = run("getSchema", ",\"external_report_id\":\"chart/101\"");
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Quarter\",\"type\":\"TEXT\"},{\"name\":\"Revenue\",\"type\":\"INTEGER\"}]",
				schema.get("columns").toString());
		JsonObject rows = run("query", ",\"external_report_id\":\"chart/102\"");
		assertEquals("[[\"Search\",540],[\"Social\",310],[\"Email\",120]]", rows.get("data").toString());
	}

	@Test
	public void schemaAndAggregatedRowsOfACard() throws Exception {
		JsonObject schema = run("getSchema", ",\"external_report_id\":\"dashboard/7/card/71\"");
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Revenue\",\"type\":\"INTEGER\"}]", schema.get("columns").toString());
		JsonObject rows = run("query", ",\"external_report_id\":\"dashboard/7/card/71\"");
		assertEquals("[[\"North\",260],[\"South\",150],[\"East\",75]]", rows.get("data").toString());
	}

	@Test
	public void aChartHasNoPageToShow() throws Exception {
		assertEquals("Current type of Beckon object is not supported by MI Plugin yet.",
				run("getImage", ",\"external_report_id\":\"chart/101\"").get("error").getAsString().replaceFirst("^.*Exception: ", ""));
	}

	@Test
	public void imagesOfACardAndOfADashboard() throws Exception {
		assumeTrue("chromium-driver is installed by scripts/services.sh", new File("/usr/bin/chromedriver").canExecute());
		BufferedImage card = image(run("getImage", ",\"external_report_id\":\"dashboard/7/card/71\""));
		assertTrue(card.getWidth() + "x" + card.getHeight(), card.getWidth() > 700 && card.getWidth() <= 800 && card.getHeight() > 400);
		assertEquals(0x3b7dd8, card.getRGB(card.getWidth() / 6, card.getHeight() * 2 / 3) & 0xffffff);
		BufferedImage dashboard = image(run("getImage", ",\"external_report_id\":\"dashboard/7\""));
		assertTrue(dashboard.getWidth() + "x" + dashboard.getHeight(), dashboard.getWidth() > 1000 && dashboard.getHeight() > 220);
	}

	static BufferedImage image(JsonObject response) throws Exception {
		assertTrue(response.toString(), response.has("image"));
		return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(response.get("image").getAsString())));
	}
}
