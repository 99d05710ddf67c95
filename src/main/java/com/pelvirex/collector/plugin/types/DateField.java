/*
 * Turns a string into a Date by trying a fixed list of date patterns in order and keeping the
 * first that parses, then stores it as a DATE field. A static block builds one formatter per
 * pattern in the order common, quarter, half-year, specialised, so earlier patterns win when
 * several would parse. The string constructor first rejects long inputs, then moves quarter and
 * half-year results, which parse as the start of their year, to the right month. serialize writes
 * the stored Date back in one fixed pattern.
 */
package com.pelvirex.collector.plugin.types;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class DateField extends DataField {

  /**
   * Order matters because the constructor stops at the first pattern that parses, so a later
   * pattern here only sees text every earlier one rejected.
   */
  static List<String> COMMON_FORMATS = Arrays.asList(new String[] {
      "yyyy-MMMMM-dd HH:mm:ss",
      "yyyy-MM-dd HH:mm:ss",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd HH:mm:ss.SSS",
      "MM-dd-yyyy",
      "yyyy-MM-dd",
      "yyyy-MM",
      "M/d/yyyy h:m:s a",
      "MM/dd/yyyy HH:mm:ss",
      "MM/dd/yyyy HH:mm",
      "MM/dd/yyyy HH",
      "MM/dd/yy",
      "dd.MM.yyyy",
      "MMMMM d, yyyy h:mm a",
      "MMMMM d, yyyy h a",
      "MMMMM dd, yyyy",
      "MMMMM dd,yyyy",
      "dd MMM yyyy",
      "MMMMM, yyyy",
      "MMMMM,yyyy",
      "MMMMM yyyy",
      "MMM, yyyy",
      "MMM,yyyy",
      "MMM yyyy",
      "dd-MMM-yy",
      "dd-MMM-yyyy",
      "yyyy-MMM-dd",
      "yyyy-MMM",
      "EEE MMM dd HH:mm:ss z yyyy",
      "yyyy"
  });

  /**
   * Each of these parses only the year, so the literal quarter decides the month offset the
   * constructor adds; "2021 Q3" starts as 1 January 2021 and becomes 1 July 2021.
   */
  static List<String> QUARTER_FORMATS = Arrays.asList(new String[] {
      "yyyy-'Q1'",
      "yyyy-'Q2'",
      "yyyy-'Q3'",
      "yyyy-'Q4'",
      "yyyy 'Q1'",
      "yyyy 'Q2'",
      "yyyy 'Q3'",
      "yyyy 'Q4'",
      "'Q1'-yyyy",
      "'Q2'-yyyy",
      "'Q3'-yyyy",
      "'Q4'-yyyy",
      "'Q1' yyyy",
      "'Q2' yyyy",
      "'Q3' yyyy",
      "'Q4' yyyy",
      "'CY'yyyy-'Q1'",
      "'CY'yyyy-'Q2'",
      "'CY'yyyy-'Q3'",
      "'CY'yyyy-'Q4'"
  });

  /**
   * "H1" keeps 1 January of the year, while "H2" gets six months added and lands on 1 July.
   */
  static List<String> BI_ANUAL_FORMATS = Arrays.asList(new String[] {
      "yyyy-'H1'",
      "yyyy-'H2'",
      "yyyy 'H1'",
      "yyyy 'H2'",
      "'H1'-yyyy",
      "'H2'-yyyy",
      "'H1' yyyy",
      "'H2' yyyy",
      "'CY'yyyy-'H1'",
      "'CY'yyyy-'H2'"
  });

  /**
   * The quoted prefixes are matched literally and skipped, so "CY2021-06" is read as June 2021.
   */
  static List<String> SPECIALISED_FORMATS = Arrays.asList(new String[]{
      "'WE_'yyyy-MM-dd",
      "'CY'yyyy-MM-dd",
      "'CY'yyyy-MM",
      "'CY'yyyy"
  });

  public DateField(Date value) {
    super(value, FieldType.DATE);
  }

  /**
   * Filled once by the static block below and then only read, in list order, by the string
   * constructor.
   */
  private static List<MIDateTimeFormatter> dateFormats = new ArrayList<MIDateTimeFormatter>();

  static {
    for (String format : COMMON_FORMATS) {
      dateFormats.add(new MIDateTimeFormatter(format));
    }
    for (String format : QUARTER_FORMATS) {
      dateFormats.add(new MIDateTimeFormatter(format));
    }
    for (String format : BI_ANUAL_FORMATS) {
      dateFormats.add(new MIDateTimeFormatter(format));
    }
    for (String format : SPECIALISED_FORMATS) {
      dateFormats.add(new MIDateTimeFormatter(format));
    }
  }

  /**
   * Inputs starting with a weekday abbreviation or ending in AM/PM are allowed past the word-count
   * check, such as "Tue Mar 05 10:00:00 UTC 2021".
   */
  private static Pattern dayPattern = Pattern.compile("^((Mon|Tue|Wed|Thu|Fri|Sat|Sun).+|.*([AP]M)$)");
  /**
   * Matched against the pattern text, not the input: it fits "MMMMM yyyy" and "MMM,yyyy" but not
   * the ", " forms such as "MMMMM, yyyy".
   */
  private static Pattern mYFopmatPattern = Pattern.compile("^M+[, ]y{4}");
  /**
   * Only year, dash, one- or two-digit month text may be accepted through "yyyy-MM".
   */
  private static Pattern fourTwoFormatPattern = Pattern.compile("\\d{4}-\\d{1,2}");
  /**
   * Requires day.month.year with a 19xx or 20xx year before "dd.MM.yyyy" is accepted.
   */
  private static Pattern pointSeparatorPattern = Pattern.compile("(0?[1-9]|[12][0-9]|3[01])\\.(0?[1-9]|1[012])\\.((19|20)\\d\\d)");

  /**
   * Text that splits on whitespace and commas into more than three pieces is rejected unless
   * dayPattern allows it; "March 5, 2021 10 AM" gives five pieces but ends in AM, so it goes on to
   * the pattern loop.
   */
  public DateField(String s) throws ParseException {
    Calendar date;
    boolean matched = false;
    if (s.split("[\\s,]+").length > 3 && !dayPattern.matcher(s).matches())
    {
      throw new ParseException(s, 0);
    }
    // One Calendar is reused across attempts; each successful parse overwrites it through setTime.
    date = Calendar.getInstance();    
    for (MIDateTimeFormatter formatter : dateFormats) {
      try {
        date.setTime(formatter.toDate(s));
        String formatPattern = formatter.getPattern();
        // When a month-year pattern reads a number below 32 as the year, that number is taken as a
        // day of the month in the current year and the time is cleared; a parsed year 5 becomes
        // day 5 of the parsed month this year.
        if (mYFopmatPattern.matcher(formatPattern).matches() && date.get(Calendar.YEAR) < 32) {
          date.set(Calendar.DAY_OF_MONTH, date.get(Calendar.YEAR));
          date.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
          date.set(Calendar.HOUR_OF_DAY, 0);
          date.set(Calendar.MINUTE, 0);
          date.set(Calendar.SECOND, 0);
        }
        // These two patterns parse loosely, so they count only when the raw text also fits the
        // stricter regex; otherwise continue tries the next pattern without setting matched.
        if (("yyyy-MM".equals(formatPattern) && !fourTwoFormatPattern.matcher(s).matches())
            || ("dd.MM.yyyy".equals(formatPattern) && !pointSeparatorPattern.matcher(s).matches()))
        {
          continue;
        }
        if (QUARTER_FORMATS.contains(formatPattern)) {
          if (formatPattern.contains("'Q2'")) {
            date.add(Calendar.MONTH, 3);
          }
          if (formatPattern.contains("'Q3'")) {
            date.add(Calendar.MONTH, 6);
          }
          if (formatPattern.contains("'Q4'")) {
            date.add(Calendar.MONTH, 9);
          }
        }
        if (BI_ANUAL_FORMATS.contains(formatPattern)) {
          if (formatPattern.contains("'H2'")) {
            date.add(Calendar.MONTH, 6);
          }
        }
        matched = true;
        break;
      } catch (Exception ex) {
        // not this format, try the next one
      }
    }
    // Reached with matched false when no pattern parsed or the last parsing candidates were
    // skipped by continue.
    if (!matched) {
      throw new ParseException(s, 0);
    }
    setObject(date.getTime());
    setFieldType(FieldType.DATE);
  }

  public static final String MI_FORMAT = "yyyy-MM-dd HH:mm:ss";

  @Override
  public String serialize()  {
    String result = null;
    // A new SimpleDateFormat per call avoids sharing one between threads, since that class is not
    // thread-safe; it uses the default time zone.
    SimpleDateFormat formatter = new SimpleDateFormat(MI_FORMAT);
    result = formatter.format((Date) getObject());
    return result;
  }

}
