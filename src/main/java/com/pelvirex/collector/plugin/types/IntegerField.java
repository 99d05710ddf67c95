/*
 * Parses whole numbers from text into a Long of type INTEGER, treating bracketed numbers as
 * negative and removing the locale's grouping marks and plus sign first.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.settings.DataLocale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegerField extends DataField {

  private static Logger logger
          = LoggerFactory.getLogger(IntegerField.class);

  public IntegerField(String data, DataLocale dataLocale) {
    this.type = FieldType.INTEGER;
    boolean inBrackets = false;
    // Brackets are removed before the locale step, so US "(1,234)" becomes "1,234", then "1234",
    // and is negated to -1234.
    if (Patterns.intInBracketsPattern.matcher(data).matches())
    {
      inBrackets = true;
      data = data.replaceAll("^[(]|[)]$", "").trim();
    }
    if (dataLocale == DataLocale.EU) {
      if (Patterns.patternInt_EU.matcher(data).matches()) {
        // Removes plus signs and dots, so "+1.234" becomes "1234".
        data = Patterns.plusPattern_EU.matcher(data).replaceAll("");
      }
    } else {
      if (Patterns.patternInt_US.matcher(data).matches()) {
        data = Patterns.plusPattern_US.matcher(data).replaceAll("");
      }
    }
    // Long.parseLong throws NumberFormatException for any remaining separator, for text that does
    // not fit, or for a value outside the long range.
    object = Long.parseLong(data) * (inBrackets ? -1 : 1);
  }

  public IntegerField(Long object) {
    super(object, FieldType.INTEGER);
  }

  public static IntegerField createIntegerField(String data, DataLocale dataLocale) {
    return new IntegerField(data, dataLocale);
  }

}
