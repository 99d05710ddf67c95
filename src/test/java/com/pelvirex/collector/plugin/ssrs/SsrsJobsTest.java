package com.pelvirex.collector.plugin.ssrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import stubs.SsrsServer;

/**
 * The ssrs plugin's jobs, run by data-collector against the report server stand-in and its data
 * (stubs/data/ssrs: /Sales/Regional with items Tablix1 and Chart1 and a Region parameter,
 * /Sales/Archive/Yearly, /Finance/Budget whose Department parameter has no default).
 */
public class SsrsJobsTest {
	private static SsrsServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new SsrsServer(0, new File("stubs/data/ssrs"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static JsonObject run(String password, String reportId, String rest) throws Exception {
		String request = "{\"type\":\"ssrs\",\"connectionParams\":{\"server\":\"http://127.0.0.1:" + server.getPort()
				+ "\",\"report_server_url\":\"/ReportServer\",\"username\":\"analyst\",\"password\":\"" + password + "\""
				+ (reportId == null ? "" : ",\"external_report_id\":\"" + reportId + "\"") + "}," + rest + "}";
		Cli cli = Cli.dataCollector("-q", request);
		return cli.json();
	}

	static String region(String... values) {
		return ",\"requestParams\":[{\"name\":\"Region\",\"values\":[\"" + String.join("\",\"", values) + "\"],\"type\":\"BULK\"}]";
	}

	@Test
	public void testConnectionGivesVersionOrCredentialsError() throws Exception {
		assertEquals("{\"serverInfo\":{\"version\":\"Reporting Services Version 13.0.5026.0\"}}",
				run("Rep0rt!", null, "\"command\":\"testConnection\"").toString());
		assertEquals("{\"error\":\"Please, verify your credentials.\"}", run("wrong", null, "\"command\":\"testConnection\"").toString());
	}

	@Test
	public void getObjectsWalksTwoLevelsOfFolders() throws Exception {
		String objects = run("Rep0rt!", null, "\"command\":\"getObjects\"").get("data").toString();
		assertTrue(objects, objects.contains("{\"id\":\"/Sales/Archive\",\"name\":\"/Sales/Archive\",\"metadata\":{},\"capabilities\":[],\"level\":1}"));
		assertTrue(objects.contains("{\"id\":\"/Sales/Archive/Yearly&Tablix1\",\"name\":\"Yearly&Tablix1\",\"metadata\":{},"
				+ "\"capabilities\":[\"DATA\"],\"parent_id\":\"/Sales/Archive\",\"level\":0}"));
		assertTrue(objects.contains("\"id\":\"/Sales/Regional&Chart1\""));
		assertTrue(objects.contains("{\"id\":\"/Finance/Budget\",\"name\":\"Budget\",\"metadata\":{},\"capabilities\":[\"IMAGE\"],"
				+ "\"parent_id\":\"/Finance\",\"level\":0}"));
	}

	@Test
	public void getSchemaOfAnItem() throws Exception {
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Quarter\",\"type\":\"TEXT\"},{\"name\":\"Total\",\"type\":\"INTEGER\"}]",
				run("Rep0rt!", "/Sales/Regional&Chart1", "\"command\":\"getSchema\"").get("columns").toString());
	}

	@Test
	public void queryGivesEachItemsRowsForDefaultOrGivenParameters() throws Exception {
		assertEquals("[[\"East\",\"Widget\",120],[\"East\",\"Gadget\",80]]",
				run("Rep0rt!", "/Sales/Regional&Tablix1", "\"command\":\"query\"").get("data").toString());
		assertEquals("[[\"East\",\"Q1\",150],[\"East\",\"Q2\",50]]",
				run("Rep0rt!", "/Sales/Regional&Chart1", "\"command\":\"query\"").get("data").toString());
		assertEquals("[[\"West\",\"Q1\",70],[\"West\",\"Q2\",65],[\"North\",\"Q1\",60]]",
				run("Rep0rt!", "/Sales/Regional&Chart1", "\"command\":\"query\"" + region("West", "North")).get("data").toString());
	}

	@Test
	public void reportParametersAreCheckedBeforeTheRender() throws Exception {
		assertEquals("some report parameters is requared , please add values for them in request parameters",
				run("Rep0rt!", "/Finance/Budget&Tablix1", "\"command\":\"query\"").get("error").getAsString());
		assertEquals("Value : North is not valid for filter : Department", run("Rep0rt!", "/Finance/Budget&Tablix1",
				"\"command\":\"query\"" + region("North").replace("Region", "Department")).get("error").getAsString());
	}

	@Test
	public void getImageOfAReport() throws Exception {
		JsonObject result = run("Rep0rt!", "/Sales/Regional", "\"queryType\":\"image\"");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("image").getAsString())));
		assertNotNull(result.toString(), image);
		assertEquals(5400, image.getWidth());
	}

	@Test
	public void getPdfOfAReportWithAParameter() throws Exception {
		JsonObject result = run("Rep0rt!", "/Sales/Regional", "\"query\":\"command=getPDF\"" + region("West"));
		try (PDDocument pdf = PDDocument.load(new ByteArrayInputStream(Base64.getDecoder().decode(result.get("pdf").getAsString())))) {
			String text = new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ");
			assertTrue(text, text.contains("West Gizmo 40") && text.contains("West Q2 65") && !text.contains("East"));
		}
	}
}
