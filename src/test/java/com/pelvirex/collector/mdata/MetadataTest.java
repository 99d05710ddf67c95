package com.pelvirex.collector.mdata;

import static org.junit.Assert.assertEquals;

import com.pelvirex.collector.Cli;
import com.pelvirex.collector.standalone.AppDatabase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * data-collector's metadata requests with -d: the XML of the tables of the source database that the application
 * database names.
 */
public class MetadataTest {
	@BeforeClass
	public static void createData() throws Exception {
		AppDatabase.inSource("drop table if exists mdata_orders",
				"create table mdata_orders (id int primary key, customer varchar(40) not null, total decimal(9,2))");
		AppDatabase.addSource(4301, AppDatabase.SOURCE_URL, "collector", "collector", "com.mysql.jdbc.Driver", "com.adbs.syntax.MySQLSyntaxProvider", "N");
	}

	static Cli run(String request) throws Exception {
		Cli cli = Cli.run(null, AppDatabase.OPTIONS, "com.pelvirex.collector.standalone.DataCollector", "-d", "4301", "-q", request);
		assertEquals(cli.err, 0, cli.exitCode);
		return cli;
	}

	@Test
	public void tablesAndColumnsAsXml() throws Exception {
		Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(run("{\"type\":\"metadata\",\"query\":\"tables\"}").out.getBytes(StandardCharsets.UTF_8)));
		assertEquals("collector", xml.getDocumentElement().getAttribute("catalog"));
		NodeList fields = (NodeList) XPathFactory.newInstance().newXPath().evaluate("/metadata/table[@name='mdata_orders']/field", xml,
				XPathConstants.NODESET);
		StringBuilder columns = new StringBuilder();
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			columns.append(field.getAttribute("name")).append(' ').append(field.getAttribute("type")).append(' ')
					.append(field.getAttribute("size")).append(' ').append(field.getAttribute("nullable")).append(';');
		}
		assertEquals("id INT 10 false;customer VARCHAR 40 false;total DECIMAL 9 true;", columns.toString());
	}

	@Test
	public void testRequestAnswersSuccess() throws Exception {
		assertEquals("{\"header\":[],\"data\":[]}\n", run("{\"type\":\"metadata\",\"query\":\"x\",\"queryType\":\"CONNECTION_VALIDATION\"}").out);
	}
}
