/*
 * Wraps a Joda-Time formatter together with the pattern text it was built from, so DateField can
 * parse with it and then check which pattern matched. Parsing uses English month and day names
 * whatever the default locale is.
 */
package com.pelvirex.collector.plugin.types;

import java.util.Date;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class MIDateTimeFormatter {

  private DateTimeFormatter formatter;
  private String pattern;

  public MIDateTimeFormatter(String pattern) {
    formatter = DateTimeFormat.forPattern(pattern);
    formatter = formatter.withLocale(Locale.ENGLISH);
    this.pattern = pattern;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }

  public DateTimeFormatter getFormatter() {
    return formatter;
  }

  public void setFormatter(DateTimeFormatter formatter) {
    this.formatter = formatter;
  }
  
  /**
   * Joda's parseDateTime throws IllegalArgumentException when the text does not fit the pattern;
   * DateField catches that and tries its next pattern.
   */
  public Date toDate(String date) {
    return formatter.parseDateTime(date).toDate();
  }


}
