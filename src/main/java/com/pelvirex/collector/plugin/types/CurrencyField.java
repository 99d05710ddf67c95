/*
 * Parses a text value as a currency amount into a decimal field, and throws ParseException when it
 * cannot. It strips symbols and currency codes, turns bracketed amounts into negatives, normalises
 * thousands and decimal separators for the locale, applies a K, M or B multiplier, and then parses
 * with Double.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.settings.DataLocale;

import java.text.ParseException;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyField extends DataField {
	private static Logger logger = LoggerFactory.getLogger(CurrencyField.class);

	CurrencyField(String in, DataLocale dataLocale) throws ParseException {

		String s = in.replace('\u00A0', ' ').trim();
		s = Patterns.currencySymbolsPattern.matcher(s).replaceAll("").trim();
		s = Patterns.potentialCurrencyCodesPattern.matcher(s).replaceAll("").trim();

		// Checked once after stripping and before any rewriting; a failure here ends parsing at
		// once.
		if (!Patterns.allNoneSpacePattern.matcher(s).matches()) {
			throw new ParseException("Does not appear to be a currency", 0);
		}

		s = Patterns.bracketsPattern.matcher(s).replaceAll("-$1");
		// A null locale, as passed by the factory's locale-free methods, takes the non-EU branch
		// below.
		if (dataLocale == DataLocale.EU) {
			if (Patterns.dotssComaPattern_EU.matcher(s).matches()) {
				s = Patterns.dotQuotePattern_EU.matcher(s).replaceAll("");
			} else if (Patterns.commasDotPattern_EU.matcher(s).matches()) {
				s = Patterns.commaPattern.matcher(s).replaceAll("");
				s = Patterns.dotPattern.matcher(s).replaceAll(",");
			}

			try {
				s = checkKmb(s, dataLocale);
				setFieldType(FieldType.DECIMAL);
				// In EU form the comma is the decimal mark, so any remaining commas become dots
				// for Double.parseDouble.
				setObject(Double.parseDouble(s.replaceAll(",", ".")));
				return;
			} catch (NumberFormatException e) {

			}
		} else {
			if (Patterns.comasDotPattern_US.matcher(s).matches()) {
				s = Patterns.comaQuotePattern_US.matcher(s).replaceAll("");
			} else if (Patterns.dotsComaPattern_US.matcher(s).matches()) {
				s = Patterns.dotPattern.matcher(s).replaceAll("");
				s = Patterns.commaPattern.matcher(s).replaceAll(".");
			}

			try {
				s = checkKmb(s, dataLocale);
				setFieldType(FieldType.DECIMAL);
				setObject(Double.parseDouble(s));
				return;
			} catch (NumberFormatException e) {

			}
		}

		// Reached when either branch's parse, including the one inside checkKmb, throws
		// NumberFormatException.
		throw new ParseException("Does not appear to be a parsable number or currency.", 0);
	}

	static CurrencyField createCurrencyField(String s, DataLocale dataLocale) throws ParseException {
		return new CurrencyField(s, dataLocale);
	}
	
	/**
	 * When the multiplier pattern matches, group 3 picks the factor: K 1000, M 1000000, B
	 * 1000000000. For EU input the letters are removed and commas made dots before the whole
	 * string is multiplied, so a matching "1,5K" gives "1500.0". For other input group 2 is
	 * multiplied and only the first match is replaced, so "2.5" with "M" gives "2500000.0".
	 * Unmatched input is returned unchanged.
	 */
	private String checkKmb(String s, DataLocale dataLocale) {
		Matcher m = Patterns.KMBPattern.matcher(s);
		long factor = 1;
		if (m.find()) {
			if (m.group(3).equals("K")) {
				factor = 1000;
			} else if (m.group(3).equals("M")) {
				factor = 1000000;
			} else if (m.group(3).equals("B")) {
				factor = 1000000000;
			}

			if (dataLocale == DataLocale.EU) {
				s = s.replaceAll("[KMB]", "");
				s = s.replaceAll(",", ".");
				double d = Double.parseDouble(s);
				s = Double.toString(d * factor);
			} else {
				double d = Double.parseDouble(m.group(2));
				s = m.replaceFirst(Double.toString(d * factor));
			}
		}
		return s;
	}
}
