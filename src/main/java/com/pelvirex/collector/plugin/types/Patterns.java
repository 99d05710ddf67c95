/*
 * Shared regular expressions that the field classes use to recognise locale-specific integers,
 * decimals and percentages and to strip their grouping marks before parsing. EU patterns treat the
 * dot as grouping and the comma as the decimal mark, and US patterns the reverse.
 */
package com.pelvirex.collector.plugin.types;

import java.util.regex.Pattern;

public class Patterns {

  static Pattern dotPattern = Pattern.compile("\\.");
  static Pattern commaPattern = Pattern.compile(",");

  /**
   * Allows only digits, commas and spaces inside one pair of brackets, so "(1,234)" matches but
   * "(-5)" and "(1.5)" do not.
   */
  static Pattern intInBracketsPattern = Pattern.compile("^[(][0-9, ]+[)]$");

  /**
   * Besides groups of three, groups of four such as "1.2345.6789" match, and the final \d*
   * alternative lets plain digit strings through too.
   */
  static Pattern patternInt_EU = Pattern
          .compile("^[+-]?(\\d{1,3}(\\.\\d{3})+|\\d{1,4}(\\.\\d{4})+|\\d*)+$");
  static Pattern plusPattern_EU = Pattern.compile("[+\\.]");

  /**
   * Needs at least one comma group, so plain "1234" does not match and reaches parseLong
   * unchanged.
   */
  static Pattern patternInt_US = Pattern.compile("^[+-]?(\\d{1,3}(,\\d{3})+|\\d{1,4}(,\\d{4})+)$");
  static Pattern plusPattern_US = Pattern.compile("[+,]");

  /**
   * "1.234" fits the second alternative and becomes 1234 after the dots are removed, while "1.5"
   * fits neither, because a dot must be followed by exactly three digits.
   */
  static Pattern patternDec_EU = Pattern
          .compile("^[+-]?(\\d{1,3}(\\.\\d{3})*,\\d+|\\d{1,3}(\\.\\d{3})*)([eE][+-]?\\d{1,3})?$");
  /**
   * This matches a dot used as the decimal mark, with optional comma grouping; DecimalField then
   * deletes the commas, e.g. "1,234.5" becomes "1234.5".
   */
  static Pattern patternDec_US = Pattern.compile("^[+-]?(\\d{1,3}(,\\d{3})*\\.\\d+|\\d{1,3}(,\\d{3})*)([eE][+-]?\\d{1,3})?$");

  /**
   * Removes whitespace and percent signs just before the number is parsed.
   */
  static Pattern percentPattern = Pattern.compile("[\\s%]");

  static Pattern percentInBracketsPattern = Pattern.compile("^[(][0-9,\\.% ]+[)]$");
  /**
   * Matches EU percentages with dot grouping such as "1.234,5 %", whose dots PercentField then
   * removes.
   */
  static Pattern dotsPattern_EU = Pattern.compile("^[+-]?\\d{1,3}(\\.\\d{3})+(,\\d+)?([eE][+-]?\\d{1,3})?\\s*%$");
  static Pattern singleDotPattern_EU = Pattern.compile("\\.");
  static Pattern patternPercent_EU
          = Pattern.compile("^[+-]?\\d*(\\d,?|,?\\d)\\d*([eE][+-]?\\d{1,3})?\\s*%$");

  static Pattern comasPattern_US = Pattern.compile("^[+-]?\\d{1,3}(,\\d{3})+(\\.\\d+)?([eE][+-]?\\d{1,3})?\\s*%$");
  static Pattern patternPercent_US
          = Pattern.compile("^[+-]?\\d*(\\d\\.?|\\.?\\d)\\d*([eE][+-]?\\d{1,3})?\\s*%$");

  static Pattern currencySymbolsPattern = Pattern.compile(" ?\\p{Sc} ?");
  static Pattern potentialCurrencyCodesPattern = Pattern.compile("^[A-Z]{3} ?| ?(?<=\\d+ ?)[A-Z]{3}$");
  static Pattern allNoneSpacePattern = Pattern.compile("^\\S+$");
  static Pattern bracketsPattern = Pattern.compile("^[(]([^)]+)[)]$");

  /**
   * Group 2 captures the number before a trailing K, M or B and group 3 captures the letter.
   */
  static Pattern KMBPattern = Pattern.compile("(((?:[1-9][0]*\\.)?\\d*|0\\.\\d*)([KMB])$)");

  static Pattern dotssComaPattern_EU = Pattern.compile("^[+-]?(?:\\d{1,3}(?:[\\.']\\d{3})+(,\\d+)?[KMB]?$|\\d{1,4}(?:\\.\\d{4})+)");
  static Pattern commasDotPattern_EU = Pattern.compile("^[+-]?\\d{1,3}(?:[,]\\d{3})+\\.\\d+$");
  static Pattern dotQuotePattern_EU = Pattern.compile("[\\.']");

  static Pattern comasDotPattern_US = Pattern.compile("^[+-]?(?:\\d{1,3}(?:[,']\\d{3})+(\\.\\d+)?[KMB]?$|\\d{1,4}(?:,\\d{4})+)");
  static Pattern dotsComaPattern_US = Pattern.compile("^[+-]?\\d{1,3}(?:[.]\\d{3})+,\\d+$");
  static Pattern comaQuotePattern_US = Pattern.compile("[,']");

}
