/*
 * Parses decimal text into a Double, removing locale grouping marks before Double.parseDouble, and
 * stores it as a DECIMAL field; the other constructors wrap values that are already numeric.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.settings.DataLocale;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecimalField extends DataField {

  private static Logger logger
          = LoggerFactory.getLogger(DecimalField.class);

  DecimalField() {
  }

  DecimalField(Object object, FieldType type) {
    super(object, type);
  }

  /**
   * EU text such as "1.234,5" fits patternDec_EU, loses its dots and gets a dot decimal mark,
   * giving 1234.5; EU "1.5" does not fit and reaches parseDouble unchanged as 1.5. Text
   * parseDouble cannot read throws NumberFormatException.
   */
  DecimalField(String s, DataLocale dataLocale) {
    if (dataLocale == DataLocale.EU) {
      Matcher matcher = Patterns.patternDec_EU.matcher(s);
      if (matcher.matches()) {
        s = Patterns.dotPattern.matcher(s).replaceAll("").replaceAll(",", ".");
      }
    } else {
      Matcher matcher = Patterns.patternDec_US.matcher(s);
      if (matcher.matches()) {
        s = Patterns.commaPattern.matcher(s).replaceAll("");
      }
    }

    this.type = FieldType.DECIMAL;
    object = Double.parseDouble(s);
  }

  DecimalField(Double object) {
    super(object, FieldType.DECIMAL);
  }

  /**
   * The Float is widened so the stored object is a Double like in the other constructors.
   */
  DecimalField(Float object) {
    super(Double.valueOf(object), FieldType.DECIMAL);
  }

  static DecimalField createDecimalField(String data, DataLocale dataLocale) {
    return new DecimalField(data, dataLocale);
  }

}
