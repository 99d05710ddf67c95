package com.pelvirex.collector.plugin.tableau;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.TableauServer;

/**
 * The tableau plugin's jobs, run by data-collector against the Tableau Server stand-in and its data
 * (stubs/data/tableau: workbook Superstore with views Overview and Furniture over orders.csv,
 * workbook StoreSheets with 105 views, one per store).
 */
public class TableauJobsTest {
	private static TableauServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new TableauServer(0, new File("stubs/data/tableau"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static JsonObject run(String settings, String rest) throws Exception {
		String request = "{\"type\":\"tableau\",\"connectionParams\":{\"server\":\"http://127.0.0.1:" + server.getPort()
				+ "\",\"username\":\"analyst\"," + settings + "}," + rest + "}";
		Cli cli = Cli.run(null, Arrays.asList("-Duser.timezone=UTC"), "com.pelvirex.collector.standalone.DataCollector", "-q", request);
		return cli.json();
	}

	static JsonObject runView(String view, String command) throws Exception {
		return run("\"password\":\"V1zQL!\",\"external_report_id\":\"" + view + "\"", "\"command\":\"" + command + "\","
				+ "\"requestParams\":[{\"name\":\"Category\",\"values\":[\"Office Supplies\",\"Technology\"],\"type\":\"BULK\"}]");
	}

	static byte[] decode(JsonObject result, String key) {
		assertTrue(result.toString(), result.has(key));
		return Base64.getDecoder().decode(result.get(key).getAsString());
	}

	@Test
	public void testConnectionAndBIToolInfoGiveVersions() throws Exception {
		String versions = "{\"serverInfo\":{\"version\":\"10.5\",\"apiVersion\":\"2.2\"}}";
		assertEquals(versions, run("\"password\":\"V1zQL!\"", "\"command\":\"testConnection\"").toString());
		assertEquals(versions, run("\"password\":\"V1zQL!\"", "\"command\":\"getBIToolInfo\"").toString());
	}

	@Test
	public void wrongPasswordGivesLoginError() throws Exception {
		assertEquals("{\"error\":\"Unauthorized. Check your credentials\"}",
				run("\"password\":\"wrong\"", "\"command\":\"testConnection\"").toString());
	}

	@Test
	public void getObjectsListsWorkbooksAndAllPagesOfViews() throws Exception {
		JsonArray objects = run("\"password\":\"V1zQL!\"", "\"command\":\"getObjects\"").getAsJsonArray("data");
		assertEquals(2 + 107, objects.size());
		assertEquals("{\"id\":\"Superstore\",\"name\":\"Superstore\",\"metadata\":{\"title\":\"Tableau Dashboard\"},\"capabilities\":[],"
				+ "\"level\":1,\"dataLastUpdateTime\":\"2024-04-15 09:05:00\"}", objects.get(0).toString());
		assertEquals("{\"id\":\"StoreSheets/Store105\",\"name\":\"Store105\",\"metadata\":{\"title\":\"Tableau Visualization\"},"
				+ "\"capabilities\":[\"DATA\",\"IMAGE\",\"PDF\"],\"parent_id\":\"StoreSheets\",\"level\":0,"
				+ "\"dataLastUpdateTime\":\"2024-02-20 17:45:00\"}", objects.get(108).toString());
	}

	@Test
	public void getSchemaOfAView() throws Exception {
		assertEquals("[{\"name\":\"Store\",\"type\":\"INTEGER\"},{\"name\":\"City\",\"type\":\"TEXT\"},{\"name\":\"Sales\",\"type\":\"INTEGER\"}]",
				run("\"password\":\"V1zQL!\",\"external_report_id\":\"StoreSheets/Store007\"", "\"command\":\"getSchema\"")
						.get("columns").toString());
	}

	@Test
	public void queryOfAViewWithAFilter() throws Exception {
		// the core orders the columns of a query with request parameters by its own set of names
		JsonObject result = runView("Superstore/Overview", "query");
		assertEquals("[\"Category\",\"Sales\",\"Region\",\"Profit\"]",
				result.getAsJsonArray("header").toString().replaceAll("\\{\"name\":(\"\\w+\"),\"type\":\"\\w+\"}", "$1"));
		assertEquals("[[\"Technology\",2100,\"East\",390],[\"Office Supplies\",430,\"West\",60],[\"Technology\",1780,\"North\",240]]",
				result.get("data").toString());
	}

	@Test
	public void getImageOfAView() throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(decode(runView("Superstore/Overview", "getImage"), "image")));
		assertNotNull(image);
		assertEquals(1024, image.getWidth());
	}

	@Test
	public void getPdfOfAView() throws Exception {
		try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(decode(runView("Superstore/Overview", "getPDF"), "pdf")))) {
			String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
			assertTrue(text, text.contains("West Office Supplies 430 60") && !text.contains("Furniture"));
		}
	}

	@Test
	public void getCsvOfAView() throws Exception {
		JsonObject result = run("\"password\":\"V1zQL!\",\"external_report_id\":\"Superstore/Furniture\"", "\"command\":\"getCSV\"");
		assertEquals("Region,Category,Sales,Profit\r\nEast,Furniture,1200,140\r\nWest,Furniture,950,80\r\nNorth,Furniture,610,-35\r\n",
				new String(decode(result, "csv"), StandardCharsets.UTF_8));
	}

	@Test
	public void trustedTicketsAreAskedForEachViewCall() throws Exception {
		assertEquals("[[42,\"Pula\",793]]", run("\"password\":\"V1zQL!\",\"authMethod\":\"trusted\",\"trustedUser\":\"viewer\","
				+ "\"external_report_id\":\"StoreSheets/Store042\"", "\"command\":\"query\"").get("data").toString());
		assertEquals("Cannot get trusted ticket. Check whether this auth type tuned correct", run("\"password\":\"V1zQL!\","
				+ "\"authMethod\":\"trusted\",\"trustedUser\":\"nobody\"", "\"command\":\"testConnection\"").get("error").getAsString());
	}
}
