package com.pelvirex.collector.plugin.qlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

/**
 * The qlik jobs through data-collector, with the helper stand-in stubs/bin/qvplugin and the documents in
 * stubs/data/qlik.
 */
public class QlikPluginTest {

	static JsonObject run(String query, String object) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"qlik\",\"query\":\"" + query + "\",\"pluginProperties\":{"
				+ "\"server\":\"qvserver\",\"username\":\"CORP\\\\jdoe\",\"password\":\"pw\","
				+ "\"path_to_exe\":\"../stubs/bin/qvplugin\",\"external_report_id\":\"" + object + "\"}}");
		return cli.json();
	}

	@Test
	public void testConnectionGivesServerVersion() throws Exception {
		assertEquals("12.20.20600.0", run("command=testConnection", "").getAsJsonObject("serverInfo").get("version").getAsString());
	}

	@Test
	public void getObjectsListsDocumentsSheetsAndObjects() throws Exception {
		String objects = run("command=getObjects", "").get("data").toString();
		assertTrue(objects, objects.contains("{\"id\":\"Sales.qvw&object=CH01\",\"name\":\"CH01\",\"metadata\":{},"
				+ "\"capabilities\":[\"DATA\",\"IMAGE\"],\"parent_id\":\"Sales.qvw&sheet=SH01\",\"level\":0}"));
	}

	@Test
	public void getSchemaTypesTheColumns() throws Exception {
		assertEquals("[{\"name\":\"Region\",\"type\":\"TEXT\"},{\"name\":\"Product\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"Sales\",\"type\":\"DECIMAL\"},{\"name\":\"Ordered\",\"type\":\"DATE\"}]",
				run("command=getSchema", "Sales.qvw&object=CH01").get("columns").toString());
	}

	@Test
	public void queryAppliesFilterAndCalculation() throws Exception {
		JsonObject result = run("command=query\\n?Region=East\\nfields = Product, Sales\\nsort = Sales", "Sales.qvw&object=CH01");
		assertEquals("[[\"Nuts\",45.5],[\"Bolts\",120.0]]", result.get("data").toString());
	}

	@Test
	public void getImageIsAChartOfTheData() throws Exception {
		String image = run("command=getImage", "Stock.qvw&object=TB01").get("image").getAsString();
		assertEquals(400, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image))).getWidth());
	}

	@Test
	public void helperErrorReachesTheErrorJson() throws Exception {
		assertEquals("Object NOPE not found in document Sales.qvw", run("command=query", "Sales.qvw&object=NOPE").get("error").getAsString());
	}
}
