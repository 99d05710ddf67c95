/*
 * SAX handler that collects report entries from a catalog listing. Text inside a CatalogItem is
 * buffered per element, and the closing ID, Name, Path and TypeName tags copy it into pending
 * fields. The closing CatalogItem tag turns those fields into a CatalogItem only when the type is
 * Report. State is kept across callbacks, so one instance serves one parse.
 */
package com.pelvirex.collector.plugin.ssrs.parser;

import com.pelvirex.collector.plugin.ssrs.entity.CatalogItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogItemsSAXParser extends DefaultHandler {
	private static Logger logger = LoggerFactory.getLogger(CatalogItemsSAXParser.class);

	private String id, name, path, typeName;
	private String element = null;
	private boolean isCatalogItem = false;

	private List<CatalogItem> customViewsList = new ArrayList<>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing the buffer at each opening tag keeps text from an earlier element from being
		// joined onto the next one.
		element = null;
		if (qName.equalsIgnoreCase("CatalogItem"))
			isCatalogItem = true;
	}

	/**
	 * Appends each text chunk of the current element. A parser may split one text node into
	 * several chunks.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (isCatalogItem)
			element = element == null ? new String(ch, start, length) : element + new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The pending fields are cleared only after a Report entry is added.
		if (qName.equalsIgnoreCase("CatalogItem") && typeName != null && typeName.equals("Report")) {
			customViewsList.add(new CatalogItem(id, name, path, typeName));
			logger.debug("Add new Catalog item with id - {}, name - {} and path - {}", id, name, path);
			isCatalogItem = false;
			id = null;
			name = null;
			path = null;
			typeName = null;
		} else if (qName.equalsIgnoreCase("ID")) {
			id = element;
			logger.debug("Got id of a catalog item: {}", id);
		} else if (qName.equalsIgnoreCase("Name")) {
			name = element;
			logger.debug("Got name of a catalog item: {}", name);
		} else if (qName.equalsIgnoreCase("Path")) {
			path = element;
			logger.debug("Got path of a catalog item: {}", path);
		} else if (qName.equalsIgnoreCase("TypeName")) {
			typeName = element;
			logger.debug("Got typeName of a catalog item: {}", typeName);
		}
	}

	/**
	 * Returns the handler's own list, not a copy.
	 */
	public List<CatalogItem> getCatalogItems() {
		return customViewsList;
	}

}
