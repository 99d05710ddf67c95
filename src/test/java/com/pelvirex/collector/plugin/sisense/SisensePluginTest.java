package com.pelvirex.collector.plugin.sisense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;

import stubs.SisenseServer;
import stubs.SqlBackedServer;

/**
 * data-collector's sisense jobs against the Sisense stand-in.
 */
public class SisensePluginTest {
	static final String DASHBOARD = "dashboards/5f1b2c3d4e5f6a7b8c9d0e1f";
	static final String WIDGET = DASHBOARD + "/widgets/5f1b2c3d4e5f6a7b8c9d0e20";
	static SisenseServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SisenseServer(SqlBackedServer.dataFile("sisense.sql"), 0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	static JsonObject run(String command, String reportId, String settings, String request) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"sisense\",\"command\":\"" + command + "\",\"connectionParams\":{"
				+ "\"server\":\"http://127.0.0.1\",\"port\":\"" + server.getPort() + "\",\"username\":\"admin@example.com\","
				+ "\"external_report_id\":\"" + reportId + "\"," + settings + "}" + request + "}");
		return cli.json();
	}

	static final String PASSWORD = "\"password\":\"Secret#1\"";

	@Test
	public void testConnectionGivesVersion() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"8.2.0.10038\"}}", run("testConnection", "", PASSWORD, "").toString());
	}

	@Test
	public void wrongPasswordOrServerGivesErrorJson() throws Exception {
		assertEquals("{\"error\":\"Invalid username or password\"}", run("testConnection", "", "\"password\":\"wrong\"", "").toString());
		Cli portInServer = Cli.dataCollector("-q", "{\"type\":\"sisense\",\"command\":\"testConnection\",\"connectionParams\":{"
				+ "\"server\":\"http://127.0.0.1:" + server.getPort() + "\",\"username\":\"admin@example.com\"," + PASSWORD + "}}");
		String error = new JsonParser().parse(portInServer.out).getAsJsonObject().get("error").getAsString();
		assertTrue(error, error.endsWith("ServerException: Incorrect server url. Protocol or domain is wrong."));
	}

	/** Dashboards, each followed by its data widgets; a text widget is left out, an untitled one takes its first item's title. */
	@Test
	public void getObjectsListsDashboardsAndDataWidgets() throws Exception {
		assertEquals("[{\"id\":\"" + DASHBOARD + "\",\"name\":\"Sales by country\",\"metadata\":{\"title\":\"Sisense Dashboard\"},"
				+ "\"capabilities\":[\"IMAGE\",\"PDF\"],\"level\":1},"
				+ "{\"id\":\"" + WIDGET + "\",\"name\":\"Revenue per country\",\"metadata\":{\"title\":\"Sisense Widget\"},"
				+ "\"capabilities\":[\"IMAGE\",\"DATA\"],\"parent_id\":\"" + DASHBOARD + "\",\"level\":0},"
				+ "{\"id\":\"" + DASHBOARD + "/widgets/5f1b2c3d4e5f6a7b8c9d0e22\",\"name\":\"Orders\",\"metadata\":{\"title\":\"Sisense Widget\"},"
				+ "\"capabilities\":[\"IMAGE\",\"DATA\"],\"parent_id\":\"" + DASHBOARD + "\",\"level\":0}]",
				run("getObjects", "", PASSWORD, "").get("data").toString());
	}

	@Test
	public void getSchemaGivesTheWidgetColumns() throws Exception {
		assertEquals("[{\"name\":\"Country\",\"type\":\"TEXT\"},{\"name\":\"Total Revenue\",\"type\":\"DECIMAL\"},"
				+ "{\"name\":\"Average Quantity\",\"type\":\"DECIMAL\"}]", run("getSchema", WIDGET, PASSWORD, "").get("columns").toString());
	}

	@Test
	public void queryGroupsAndAggregatesAndTakesRequestParametersAsMemberFilters() throws Exception {
		assertEquals("[[\"France\",700.0,1.0],[\"Germany\",995.25,1.0],[\"USA\",1890.5,2.0]]",
				run("query", WIDGET, PASSWORD, "").get("data").toString());
		JsonObject filtered = run("query", WIDGET, PASSWORD, ",\"requestParams\":[{\"name\":\"category\",\"values\":[\"Bikes\"],\"type\":\"BULK\"}]");
		assertEquals("[[\"France\",700.0,1.0,\"Bikes\"],[\"Germany\",950.0,1.0,\"Bikes\"],[\"USA\",1800.0,1.5,\"Bikes\"]]",
				filtered.get("data").toString());
		assertEquals("Field not found: Region", run("query", WIDGET, PASSWORD,
				",\"requestParams\":[{\"name\":\"Region\",\"values\":[\"x\"],\"type\":\"BULK\"}]").get("error").getAsString());
	}

	@Test
	public void getImageOfDashboardAndOfWidget() throws Exception {
		BufferedImage dashboard = image(run("getImage", DASHBOARD, PASSWORD + ",\"image_width\":\"640\",\"image_height\":\"300\"", ""));
		assertEquals(640, dashboard.getWidth());
		assertEquals(300, dashboard.getHeight());
		BufferedImage widget = image(run("getImage", WIDGET, PASSWORD, ""));
		assertEquals(1600, widget.getWidth());
		assertEquals(900, widget.getHeight());
	}

	static BufferedImage image(JsonObject result) throws Exception {
		return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("image").getAsString())));
	}

	/** The request parameters become the dashboard's filters, and the PDF shows the rows they leave. */
	@Test
	public void getPdfOfDashboardUnderRequestParameters() throws Exception {
		JsonObject result = run("getPDF", DASHBOARD, PASSWORD, ",\"requestParams\":[{\"name\":\"[Orders.Category]\",\"values\":[\"Helmets\"]}]");
		try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("pdf").getAsString())))) {
			assertEquals("Sales by country\nRevenue per country\nCountry | Total Revenue | Average Quantity\nGermany | 45.25 | 1.0\n"
					+ "USA | 90.5 | 3.0\nOrders\n2\n", new PDFTextStripper().getText(pdf).replaceAll("[\r\n]+", "\n"));
		}
	}
}
