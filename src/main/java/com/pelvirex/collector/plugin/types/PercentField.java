/*
 * Parses percentage text into a fraction stored as a DECIMAL value, so "12.5%" becomes 0.125.
 * Brackets mean a negative value, and grouping marks are removed according to the locale before
 * the text is checked and parsed. toString shows the fraction as a percentage again.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.settings.DataLocale;

import java.text.ParseException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PercentField extends DecimalField {

  private static Logger logger
          = LoggerFactory.getLogger(PercentField.class);

  /**
   * Both locale patterns require a trailing percent sign; text that fails the locale's pattern
   * throws ParseException at offset 0.
   */
  public PercentField(String in, DataLocale dataLocale) throws ParseException {
    setFieldType(FieldType.DECIMAL);
    String s = in.trim();
    boolean inBrackets = false;
    // "(5%)" becomes "5%" here and the result is negated later, giving -0.05.
    if (Patterns.percentInBracketsPattern.matcher(s).matches())
    {
      inBrackets = true;
      s = s.replaceAll("^[(]|[)]$", "").trim();
    }
    if (dataLocale == DataLocale.EU) {
      if (Patterns.dotsPattern_EU.matcher(s).matches()) {
        s = Patterns.dotPattern.matcher(s).replaceAll("");
      }

      if (!Patterns.patternPercent_EU.matcher(s).matches()) {
        throw new ParseException("Does not appear to be a percentage.", 0);
      }
      // "1.234,5 %" loses its dots to "1234,5 %", then the space and percent sign to "1234,5",
      // then becomes "1234.5", and dividing by 100 gives 12.345.
      setObject((Double.valueOf(Patterns.percentPattern.matcher(s).replaceAll("").replaceAll(",", "."))
              / 100)*(inBrackets ? -1 : 1));
    } else {
      if (Patterns.comasPattern_US.matcher(s).matches()) {
        s = Patterns.commaPattern.matcher(s).replaceAll("");
      }

      if (!Patterns.patternPercent_US.matcher(s).matches()) {
        throw new ParseException("Does not appear to be a percentage.", 0);
      }

      setObject((Double.valueOf(Patterns.percentPattern.matcher(s).replaceAll("")))
              / 100 * (inBrackets ? -1 : 1));
    }

  }

  public PercentField(Double object) {
    super(object, FieldType.DECIMAL);
  }

  @Override
  public String toString() {
    // %f prints six decimals, so 0.125 is shown as "12.500000%".
    return String.format(Locale.ENGLISH, "%f%%", ((Double) getObject()) * 100);
  }

  static PercentField createPercentField(String data, DataLocale dataLocale) throws ParseException {
    return new PercentField(data, dataLocale);
  }

}
