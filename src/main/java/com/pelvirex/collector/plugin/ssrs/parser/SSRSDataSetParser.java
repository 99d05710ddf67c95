/*
 * Static StAX and SAX routines that read report server responses: field lists from a report
 * definition, property rows from a data feed, item paths from collection elements, parameter types
 * for logging, an item definition, and catalog listings. The StAX routines share one pattern. Each
 * uses a factory with external entities turned off and a loop over events, with local flags or
 * strings carrying state from an opening tag, through its text, to its closing tag. The SAX
 * routines hand the stream to a handler and return what it gathered.
 */
package com.pelvirex.collector.plugin.ssrs.parser;

import com.pelvirex.collector.plugin.ssrs.entity.CatalogItem;
import com.pelvirex.collector.plugin.ssrs.entity.DataSetField;
import com.pelvirex.collector.plugin.ssrs.utils.SSRSBufferedReader;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SSRSDataSetParser {

	private static Logger logger = LoggerFactory.getLogger(SSRSDataSetParser.class);

	/**
	 * Marker searched for in a collection href, and the path after it is kept.
	 */
	private static String ITEM_PATH = "ItemPath";

	/**
	 * Reads the Field elements of the first DataSet only, returning as soon as that DataSet
	 * closes. Each field takes its name from the Field tag's first attribute. Its type comes from
	 * the text before the next closing TypeName tag, and that closing tag also completes the
	 * field.
	 */
	public static List<DataSetField> parseRDL(byte[] response) throws IOException, XMLStreamException {
		InputStream inp = new ByteArrayInputStream(response);
		// Decodes with the platform default charset.
		BufferedReader inpReader = new BufferedReader(new InputStreamReader(inp));
		inpReader.readLine(); // skip the first line, which precedes the XML
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(inpReader);
		
		List<DataSetField> result = new ArrayList<DataSetField>();

		DataSetField curField = new DataSetField();
		String curTagContant = "";

		while (reader.hasNext()) {
			int event = reader.next();
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				if (reader.getLocalName().equals("Field")) {
					curField.setName(reader.getAttributeValue(0));
				}
				break;
			case XMLStreamReader.CHARACTERS:
				// Only the latest text event is kept, trimmed, and the closing TypeName tag reads
				// it.
				curTagContant = reader.getText().trim();
				break;
			case XMLStreamReader.END_ELEMENT:
				if (reader.getLocalName().equals("TypeName")) {
					curField.setType(curTagContant);
					result.add(curField);
					curField = new DataSetField();
				} 
				if(reader.getLocalName().equals("DataSet")) {
					return result;
				}
				break;

			}
		}

		return result;
	}

	/**
	 * Returns one list of fields per properties element. Inside content and properties, each child
	 * element starts a field named by its local name and typed by its type attribute. Its matching
	 * closing tag adds the field, with the latest text as its value unless onlySchema is set. With
	 * onlySchema the method stops once the first content element closes, so it returns only the
	 * first row's column layout.
	 */
	public static List<List<DataSetField>> parseDataset(InputStream rdlStream, boolean onlySchema)
			throws IOException, XMLStreamException {

		List<List<DataSetField>> dataSet = new ArrayList<List<DataSetField>>();
		// SSRSBufferedReader wraps the UTF-8 reader before the XML reader sees it.
		BufferedReader inpReader = new SSRSBufferedReader(new InputStreamReader(rdlStream, StandardCharsets.UTF_8));
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(inpReader);
		List<DataSetField> dataSetFields = null;
		boolean isContentTag = false, isPropertiesTag = false;
		// These carry state between events. The value is reset after each field, so a following
		// element with no text gets an empty value rather than the previous one.
		String type = "", name = "", value = "";

		while (reader.hasNext()) {
			int event = reader.next();
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				if (reader.getLocalName().equals("content")) {
					isContentTag = true;
				} else if (reader.getLocalName().equals("properties")) {
					isPropertiesTag = true;
					dataSetFields = new ArrayList<DataSetField>();

				} else if (isContentTag && isPropertiesTag) {
					name = reader.getLocalName();
					// Passing a null namespace to getAttributeValue matches the type attribute by
					// local name alone.
					type = reader.getAttributeValue(null, "type");

				}
				break;
			case XMLStreamReader.END_ELEMENT:
				// Once name is set it is never cleared, so any later closing tag inside properties
				// with the same local name also adds a field.
				if (isPropertiesTag && !name.equals("") && reader.getLocalName().equals(name)) {
					DataSetField dataSetField = new DataSetField();
					dataSetField.setName(name);
					dataSetField.setType(type);
					if (!onlySchema) {
						dataSetField.setValue(value);
						value = "";
					}

					dataSetFields.add(dataSetField);
				}
				if (reader.getLocalName().equals("properties")) {
					isPropertiesTag = false;
					// The row list goes into the result and the variable is cleared, and the next
					// properties tag starts a new one.
					dataSet.add(dataSetFields);
					dataSetFields = null;
				} else if (reader.getLocalName().equals("content")) {
					isContentTag = false;

					if (onlySchema) {
						return dataSet;
					}
				}
				break;
			case XMLStreamReader.CHARACTERS:
				if (!onlySchema && isContentTag && isPropertiesTag)
					value = reader.getText().trim();
				break;
			}
		}

		return dataSet;
	}

	/**
	 * Collects the part of each collection href that follows ItemPath plus one separator
	 * character. For example, in href xItemPath=abc the marker is at index 1, and 1 + 8 + 1 = 10
	 * is below the length 13, so substring(10) gives abc. When the marker is absent or nothing
	 * follows it, the whole href is kept, and empty hrefs are skipped.
	 */
	public static List<String> parsingReportAtoms(InputStream rdlStream) throws IOException, XMLStreamException {
		BufferedReader inpReader = new SSRSBufferedReader(new InputStreamReader(rdlStream, StandardCharsets.UTF_8));
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(inpReader);
		List<String> atoms = new ArrayList<String>();
		String href = "";
		while (reader.hasNext()) {
			int event = reader.next();
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				if (reader.getLocalName().equals("collection")) {
					href = reader.getAttributeValue("", "href");
					int index = href.indexOf(ITEM_PATH);
					if (index > -1 && index + ITEM_PATH.length() + 1 < href.length()) {
						href = href.substring(index + ITEM_PATH.length() + 1);
					}
				}
				break;
			case XMLStreamReader.END_ELEMENT:
				if (reader.getLocalName().equals("collection")) {
					logger.debug("Found report item {}", href);

					if (href != null && !href.equals("")) {
						atoms.add(href);
						href = "";

					}
				}
				break;
			}
		}
		return atoms;
	}

	@Deprecated
	public static void parsingReportParameter(InputStream rdlStream) throws IOException, XMLStreamException {
		BufferedReader inpReader = new SSRSBufferedReader(new InputStreamReader(rdlStream));
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader reader = factory.createXMLStreamReader(inpReader);
		String reportParameter = "";
		boolean isParameterTypeTag = false;

		while (reader.hasNext()) {
			int event = reader.next();
			switch (event) {
			case XMLStreamReader.START_ELEMENT:
				if (reader.getLocalName().equals("ReportParameter")) {
					reportParameter = "name : " + reader.getAttributeValue("", "Name") + ", ";
				} else if (reader.getLocalName().equals("DataType")) {
					isParameterTypeTag = true;
				}
				break;
			case XMLStreamReader.CHARACTERS:
				if (isParameterTypeTag)
					reportParameter += "type : " + reader.getText().trim();
				break;
			case XMLStreamReader.END_ELEMENT:
				if (reader.getLocalName().equals("ReportParameter")) {
					logger.debug("Found report parameter {{}}", reportParameter);
					reportParameter = "";
				} else if (reader.getLocalName().equals("DataType")) {
					isParameterTypeTag = false;
				} else if (reader.getLocalName().equals("ReportParameters")) {
					return;
				}
				break;
			}
		}
	}

	/**
	 * Parses an item definition with ItemDefinitionSAXParser and returns what it gathered.
	 * External general and parameter entities are switched off before the parser is created, and
	 * the stream is decoded with the platform default charset.
	 */
	public static String parseDefinition(InputStream itemDefinitionStream)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		ItemDefinitionSAXParser itemDefinitionSAXParser = new ItemDefinitionSAXParser();
		Reader reader = new InputStreamReader(itemDefinitionStream);
		InputSource is = new InputSource(reader);
		saxParser.parse(is, itemDefinitionSAXParser);
		return itemDefinitionSAXParser.getDefinition();

	}

	/**
	 * Uses the same setup as parseDefinition, with CatalogItemsSAXParser gathering the Report
	 * entries of a catalog listing.
	 */
	public static List<CatalogItem> parseListChildrenXML(InputStream listChildrenStream)
			throws ParserConfigurationException, SAXException, IOException {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		CatalogItemsSAXParser listChildrenSAX = new CatalogItemsSAXParser();
		Reader reader = new InputStreamReader(listChildrenStream);
		InputSource is = new InputSource(reader);
		saxParser.parse(is, listChildrenSAX);

		List<CatalogItem> catalogItems = listChildrenSAX.getCatalogItems();
		logger.debug("Parsed {} catalog items.", catalogItems == null ? 0 : catalogItems.size());
		return catalogItems;
	}
}
