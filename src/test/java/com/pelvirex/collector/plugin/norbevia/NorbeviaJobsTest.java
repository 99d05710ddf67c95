package com.pelvirex.collector.plugin.norbevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.NorbeviaReportServer;

/**
 * The norbevia plugin's jobs, run by data-collector against the report-server stand-in.
 */
public class NorbeviaJobsTest {
	static final String SALES = "/content/folder[@name='Sales']/report[@name='Sales by Region']";
	static NorbeviaReportServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = NorbeviaReportServer.start(0, Paths.get("stubs/data/norbevia"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static JsonObject run(String command, String password, String report, String query) throws Exception {
		JsonObject settings = new JsonObject();
		settings.addProperty("server", server.getServer());
		settings.addProperty("namespace", "LDAP");
		settings.addProperty("username", "analyst");
		settings.addProperty("password", password);
		if (report != null) {
			settings.addProperty("external_report_id", report);
		}
		JsonObject request = new JsonObject();
		request.addProperty("type", "norbevia");
		request.addProperty("command", command);
		request.add("connectionParams", settings);
		if (query != null) {
			request.addProperty("query", query);
		}
		Cli cli = Cli.dataCollector("-q", request.toString());
		return cli.json();
	}

	@Test
	public void testConnectionGivesTheServerBuildOrTheLogonError() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"11.1.7\"}}", run("testConnection", "s3cret&<ok>", null, null).toString());
		assertEquals("{\"error\":\"Incorrect credentials or Namespace.\"}", run("testConnection", "wrong", null, null).toString());
	}

	@Test
	public void getObjectsGivesFoldersAndReportsOutsideSamples() throws Exception {
		StringBuilder tree = new StringBuilder();
		run("getObjects", "s3cret&<ok>", null, null).getAsJsonArray("data").forEach(element -> {
			JsonObject object = element.getAsJsonObject();
			tree.append(object.get("level")).append(' ').append(object.get("name").getAsString());
			if (object.has("parent_id")) {
				tree.append(" in ").append(object.get("parent_id").getAsString()).append(' ')
						.append(object.getAsJsonObject("metadata").get("pathRef").getAsString());
			}
			tree.append('\n');
		});
		assertEquals("1 Public Folders/Sales\n"
				+ "0 Sales by Region in /content/folder[@name='Sales'] .public_folders/Sales/Sales by Region\n"
				+ "1 Public Folders/analyst/My Folders\n"
				+ "0 My Units in /content/account[@name='analyst']/folder[@name='My Folders'] .my_folders/My Units\n"
				+ "1 Public Folders/Sales/Stock\n"
				+ "0 Inventory in /content/folder[@name='Sales']/folder[@name='Stock'] .public_folders/Sales/Stock/Inventory\n",
				tree.toString());
	}

	@Test
	public void getSchemaGivesTheReportColumns() throws Exception {
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Year\",\"type\":\"INTEGER\"},{\"name\":\"Product\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"Units\",\"type\":\"INTEGER\"},{\"name\":\"Revenue\",\"type\":\"DECIMAL\"}]",
				run("getSchema", "s3cret&<ok>", SALES, null).get("columns").toString());
	}

	@Test
	public void queryRunsTheReportWithTheFirstPromptValueOrTheGivenOnes() throws Exception {
		assertEquals("[[\"North\",2023,\"Widgets\",120,1440.0],[\"South\",2023,\"Gadgets\",80,2000.0],[\"West\",2023,\"Widgets\",40,480.0]]",
				run("query", "s3cret&<ok>", SALES, null).get("data").toString());
		// Region is the column of prompt pRegion, whose display values North and South are sent as N and S
		assertEquals("[[\"North\",2024,\"Widgets\",150,1800.0],[\"South\",2024,\"Widgets\",95,1140.0]]",
				run("query", "s3cret&<ok>", SALES, "?Region=North,South\n?pYear=2024").get("data").toString());
	}

	@Test
	public void getPdfGivesTheFilteredReport() throws Exception {
		byte[] pdf = Base64.getDecoder().decode(run("getPDF", "s3cret&<ok>", SALES, "?pYear=2024").get("pdf").getAsString());
		try (PDDocument document = PDDocument.load(new ByteArrayInputStream(pdf))) {
			String text = new PDFTextStripper().getText(document);
			assertTrue(text, text.contains("Sales by Region") && text.contains("East 2024 Gadgets 60 1500.00"));
			assertTrue(text, !text.contains("2023"));
		}
	}

	@Test
	public void getImageGivesThePngOfTheFirstPage() throws Exception {
		byte[] png = Base64.getDecoder().decode(run("getImage", "s3cret&<ok>", SALES, "?pYear=2024").get("image").getAsString());
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		// the page is cropped to its drawn part: a header line and three rows, wider than high
		assertTrue(image.getWidth() + "x" + image.getHeight(), image.getWidth() > 3 * image.getHeight() && image.getHeight() > 100);
	}
}
