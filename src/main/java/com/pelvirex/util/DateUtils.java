package com.pelvirex.util;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Utilities for manipulating date types.
 *
 */
public class DateUtils extends org.apache.commons.lang.time.DateUtils {
  /**
   * Get a new instance of a date with the passed in values.
   * @param values values should be in following order: year, month (1-based), day, hourOfDay, minute, second.
   * Further values are ignored; milliseconds are always 0.
   * @return a Date object.
   */
  public static Date getDate(int... values) {
    // Unspecified fields fall back to year 0, January 1, 00:00:00.
    int year = 0;
    int month = 1;
    int day = 1;
    int hours = 0;
    int minutes = 0;
    int seconds = 0;
    // Cases deliberately fall through from the most fields to the fewest, so each case also sets
    // every earlier field. For example, getDate(2020, 3, 5) sets day 5, month 3 and year 2020.
    switch (values.length) {
    default:
      if (values.length > 6) {
        // More than six values are trimmed to six and the call recurses; zero values keep all
        // defaults.
        return getDate(Arrays.copyOf(values, 6));
      }
      break;
    case 6:
      seconds = values[5];
    case 5:
      minutes = values[4];
    case 4:
      hours = values[3];
    case 3:
      day = values[2];
    case 2:
      month = values[1];
    case 1:
      year = values[0];
    }
    Calendar calendar = Calendar.getInstance();
    // The six-argument set leaves milliseconds alone, so they are cleared separately; otherwise
    // the current time's milliseconds would remain.
    calendar.set(Calendar.MILLISECOND, 0);
    // Calendar months are 0-based; the time is in the default time zone.
    calendar.set(year, month - 1, day, hours, minutes, seconds);
    return calendar.getTime();
  }
}
