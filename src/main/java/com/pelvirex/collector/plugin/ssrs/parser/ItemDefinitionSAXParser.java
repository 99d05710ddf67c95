package com.pelvirex.collector.plugin.ssrs.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the text of the Definition element of an item definition answer.
 */
public class ItemDefinitionSAXParser extends DefaultHandler {

	private final StringBuilder definition = new StringBuilder();
	private boolean isDefinition = false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equalsIgnoreCase("Definition") || qName.toLowerCase().endsWith(":definition"))
			isDefinition = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (isDefinition)
			definition.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equalsIgnoreCase("Definition") || qName.toLowerCase().endsWith(":definition"))
			isDefinition = false;
	}

	public String getDefinition() {
		return definition.toString();
	}
}
