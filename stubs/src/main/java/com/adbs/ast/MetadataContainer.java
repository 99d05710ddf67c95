package com.adbs.ast;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Replacement of the outside query-builder library's metadata container (the library is served by no
 * registry): the tables and columns a metadata provider read, written as XML by {@link #getXML()}:
 * {@code <metadata catalog=".." schema=".."><table name=".." type=".."><field name=".." type=".." size=".."
 * nullable=".."/></table></metadata>}.
 */
public class MetadataContainer {
	private final String catalog;
	private final String schema;
	private final List<String[]> tables = new ArrayList<>();
	private final List<List<String[]>> fields = new ArrayList<>();

	public MetadataContainer(String catalog, String schema) {
		this.catalog = catalog;
		this.schema = schema;
	}

	/** Adds a table; the fields added next belong to it. */
	public void addTable(String name, String type) {
		tables.add(new String[] { name, type });
		fields.add(new ArrayList<>());
	}

	public void addField(String name, String type, int size, boolean nullable) {
		fields.get(fields.size() - 1).add(new String[] { name, type, String.valueOf(size), String.valueOf(nullable) });
	}

	public String getXML() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("metadata");
			setIfPresent(root, "catalog", catalog);
			setIfPresent(root, "schema", schema);
			document.appendChild(root);
			for (int i = 0; i < tables.size(); i++) {
				Element table = document.createElement("table");
				table.setAttribute("name", tables.get(i)[0]);
				table.setAttribute("type", tables.get(i)[1]);
				root.appendChild(table);
				for (String[] field : fields.get(i)) {
					Element element = document.createElement("field");
					element.setAttribute("name", field[0]);
					element.setAttribute("type", field[1]);
					element.setAttribute("size", field[2]);
					element.setAttribute("nullable", field[3]);
					table.appendChild(element);
				}
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter xml = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(xml));
			return xml.toString();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the metadata as XML: " + e.getMessage(), e);
		}
	}

	private static void setIfPresent(Element element, String name, String value) {
		if (value != null) {
			element.setAttribute(name, value);
		}
	}
}
