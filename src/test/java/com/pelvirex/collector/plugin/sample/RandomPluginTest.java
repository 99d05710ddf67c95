package com.pelvirex.collector.plugin.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

/**
 * The random plugin's jobs through data-collector, as a user runs them.
 */
public class RandomPluginTest {
	static JsonObject run(String command, String query, String connectionParams) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"random\",\"command\":\"" + command + "\",\"query\":\"" + query
				+ "\",\"connectionParams\":{" + connectionParams + "}}");
		return cli.json();
	}

	static List<String> column(JsonObject result, int index) {
		List<String> values = new ArrayList<>();
		for (JsonElement row : result.getAsJsonArray("data")) {
			values.add(row.getAsJsonArray().get(index).getAsString());
		}
		return values;
	}

	@Test
	public void testConnectionAndBIToolInfoAnswerAServerInfo() throws Exception {
		assertEquals("{\"serverInfo\":{}}", run("testConnection", "", "").toString());
		assertEquals("{\"serverInfo\":{}}", run("getBIToolInfo", "", "").toString());
	}

	@Test
	public void getObjectsListsTheSixReportsWithTheirColumns() throws Exception {
		List<String> ids = new ArrayList<>();
		for (JsonElement report : run("getObjects", "", "").getAsJsonArray("data")) {
			ids.add(report.getAsJsonObject().get("id").getAsString());
		}
		assertEquals(Arrays.asList("personalData", "sampleSalesByCountries", "sampleSalesByRegions", "metricData", "SaleDate", "Data"), ids);
	}

	@Test
	public void getSchemaGivesTheReportsColumns() throws Exception {
		assertEquals("[{\"name\":\"Date\",\"type\":\"DATE\"},{\"name\":\"Value\",\"type\":\"INTEGER\"},{\"name\":\"Country\",\"type\":\"TEXT\"}]",
				run("getSchema", "", "\"external_report_id\":\"sampleSalesByCountries\"").get("columns").toString());
	}

	@Test
	public void queryGivesLimitRowsWithTheFilteredCountriesAndValuesInBounds() throws Exception {
		String params = "\"external_report_id\":\"sampleSalesByCountries\",\"limit\":7,\"minValue\":5,\"maxValue\":6";
		JsonObject result = run("query", "?Country=USA,Chile", params);
		assertEquals("[{\"name\":\"Date\",\"type\":\"DATE\"},{\"name\":\"Value\",\"type\":\"INTEGER\"},{\"name\":\"Country\",\"type\":\"TEXT\"}]",
				result.get("header").toString());
		assertEquals(7, result.getAsJsonArray("data").size());
		assertTrue(Arrays.asList("USA", "Chile").containsAll(column(result, 2)));
		assertTrue(Arrays.asList("5", "6").containsAll(column(result, 1)));
		assertTrue(column(result, 0).get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		List<String> sixes = new ArrayList<>(column(result, 1));
		sixes.removeIf(value -> !value.equals("6"));
		assertEquals(sixes, column(run("query", "?Country=USA,Chile\\nfilter=Value>=6", params), 1));
	}

	@Test
	public void personsAndEmailsFollowTheCredentialsSeed() throws Exception {
		String params = "\"external_report_id\":\"Data\",\"limit\":20,\"username\":\"ann\"";
		JsonObject first = run("query", "", params);
		List<String> persons = column(first, 1);
		List<String> emails = column(first, 2);
		for (int i = 0; i < persons.size(); i++) {
			assertTrue(emails.get(i), emails.get(i).startsWith(persons.get(i).replace(' ', '.').toLowerCase() + "@"));
		}
		assertEquals(persons, column(run("query", "", params), 1));
		assertNotEquals(persons, column(run("query", "", params.replace("ann", "bob")), 1));
	}

	@Test
	public void getImageGivesAPngChart() throws Exception {
		JsonObject result = run("getImage", "", "\"external_report_id\":\"sampleSalesByRegions\"");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(Base64.decodeBase64(result.get("image").getAsString())));
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
	}

	@Test
	public void blankReportIdAndZeroLimitAreRefused() throws Exception {
		assertTrue(run("query", "", "\"external_report_id\":\" \"").get("error").getAsString().startsWith("Wrong external report id."));
		assertTrue(run("getSchema", "", "").get("error").getAsString().startsWith("Wrong external report id."));
		assertEquals("Invalid data limit - 0, should be greater than zero",
				run("query", "", "\"external_report_id\":\"metricData\",\"limit\":0").get("error").getAsString());
	}
}
