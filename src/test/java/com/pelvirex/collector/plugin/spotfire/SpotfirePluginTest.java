package com.pelvirex.collector.plugin.spotfire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.SpotfireServer;

/**
 * The spotfire jobs through data-collector, in chromium behind stubs/bin/phantomjs, against the web
 * player stand-in.
 */
public class SpotfirePluginTest {
	private static SpotfireServer server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		Assume.assumeTrue("chromium-driver is installed by scripts/services.sh", new File("/usr/bin/chromedriver").canExecute());
		server = new SpotfireServer(0, new File("stubs/data/spotfire.json"));
	}

	@AfterClass
	public static void stopStandIn() {
		if (server != null) {
			server.stop();
		}
	}

	static JsonObject run(String command, String password, String properties, String extra) throws Exception {
		String request = "{\"type\":\"spotfire\",\"command\":\"" + command + "\",\"username\":\"analyst\",\"password\":\"" + password
				+ "\",\"pluginProperties\":{\"web_player\":\"" + server.url() + "\",\"path_to_phantom_js\":\""
				+ new File("stubs/bin/phantomjs").getAbsolutePath() + "\"" + properties + "}" + extra + "}";
		Cli cli = Cli.dataCollector("-q", request);
		return cli.json();
	}

	static JsonObject run(String command, String reportId, String extra) throws Exception {
		return run(command, "pa55word", ",\"external_report_id\":\"" + reportId + "\"", extra);
	}

	@Test
	public void testConnectionLogsInAndAWrongPasswordIsAnError() throws Exception {
		assertEquals("{}", run("testConnection", "pa55word", "", "").toString());
		assertEquals("{\"error\":\"Unable to log in.\"}", run("testConnection", "wrong", "", "").toString());
	}

	@Test
	public void objectsAreTheTablesAndGraphsOfTheDocumentsTheFolderFilterKeeps() throws Exception {
		List<String> objects = new ArrayList<>();
		for (JsonElement report : run("getObjects", "pa55word", ",\"folderFilter\":\"!/Sales/Archive/*,/Sales/*\"", "").getAsJsonArray("data")) {
			JsonObject each = report.getAsJsonObject();
			objects.add(each.get("id").getAsString() + " = " + each.get("name").getAsString() + " " + each.get("capabilities"));
		}
		Collections.sort(objects);
		assertEquals("[/Sales/Regional Sales*Details/Sales table|1 = / Sales / Regional Sales / Details / Sales table [\"DATA\",\"IMAGE\"], "
				+ "/Sales/Regional Sales*Details/Units by product|1 = / Sales / Regional Sales / Details / Units by product [\"IMAGE\"], "
				+ "/Sales/Regional Sales*Overview/|0 = / Sales / Regional Sales / Overview [\"IMAGE\"], "
				+ "/Sales/Regional Sales*Summary/|2 = / Sales / Regional Sales / Summary [\"DATA\",\"IMAGE\"]]", objects.toString());
	}

	@Test
	public void schemaAndFilteredRowsOfATableAmongSeveralVisuals() throws Exception {
		String table = "/Sales/Regional Sales*Details/Sales table|1";
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Product\",\"type\":\"TEXT\"},{\"name\":\"Revenue\",\"type\":\"INTEGER\"}]",
				run("getSchema", table, "").get("columns").toString());
		assertEquals("[[\"North\",\"Widgets\",120],[\"North\",\"Gadgets\",80],[\"South\",\"Widgets\",90],[\"East\",\"Gadgets\",75]]",
				run("query", table, ",\"query\":\"?Year=2024\"").get("data").toString());
	}

	@Test
	public void parametersOnTheTableFilterItAndOthersAreIteratedValueByValue() throws Exception {
		JsonObject rows = run("query", "/Sales/Regional Sales*Summary/|2",
				",\"requestParams\":[{\"name\":\"Region\",\"values\":[\"South\"],\"type\":\"BULK\"},{\"name\":\"Product\",\"values\":[\"Widgets\",\"Gadgets\"],\"type\":\"BULK\"}]");
		assertEquals("[{\"name\":\"Year\",\"type\":\"INTEGER\"},{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Units\",\"type\":\"INTEGER\"},{\"name\":\"Product\"}]",
				rows.get("header").toString());
		assertEquals("[[2024,\"South\",9,\"Widgets\"],[2023,\"South\",3,\"Gadgets\"]]", rows.get("data").toString());
		// A value holding "&" is one value, not the end of the configuration block.
		assertEquals("No data for specified filters combination.", run("query", "/Sales/Regional Sales*Details/Sales table|1",
				",\"requestParams\":[{\"name\":\"Region\",\"values\":[\"North&South\"],\"type\":\"BULK\"}]").get("error").getAsString());
	}

	@Test
	public void aGraphHasNoData() throws Exception {
		assertEquals("Oops. The Graph doees not provide a data. Select a Table.",
				run("query", "/Sales/Regional Sales*Overview/|0", "").get("error").getAsString());
	}

	@Test
	public void imageOfAFilteredChartVisual() throws Exception {
		JsonObject response = run("getImage", "/Sales/Regional Sales*Details/Units by product|1",
				",\"requestParams\":[{\"name\":\"Year\",\"values\":[\"2024\"],\"type\":\"BULK\"}]");
		assertTrue(response.toString(), response.has("image"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(response.get("image").getAsString())));
		assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() >= 620 && image.getWidth() < 640 && image.getHeight() > 320);
		// 2024: Widgets 21 units, Gadgets 9, so the second bar is 9/21 of the first one's 280 pixels
		assertEquals(280, bluePixels(image, image.getWidth() / 4));
		assertEquals(120, bluePixels(image, image.getWidth() * 3 / 4));
	}

	static int bluePixels(BufferedImage image, int x) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			count += (image.getRGB(x, y) & 0xffffff) == 0x3b7dd8 ? 1 : 0;
		}
		return count;
	}
}
