/*
 * Formats a time zone's current UTC offset as text like "+05:30", using the JVM default zone when
 * a zone ID is not recognized.
 */
package com.pelvirex.util;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeUtils {

	private static Logger logger = LoggerFactory.getLogger(TimeUtils.class);

	public static String getFormatedTimeOffset(String timeZoneStr) {
		TimeZone timeZone = TimeZone.getTimeZone(timeZoneStr);
		// TimeZone.getTimeZone returns GMT for unknown IDs, so a GMT result for any input other
		// than "GMT" counts as not found.
		if (timeZone == null || ("GMT".equals(timeZone.getID()) && !"GMT".equalsIgnoreCase(timeZoneStr))) {
			logger.error("Time zone {} not found. Use default time zone.", timeZoneStr);
			return getFormatedTimeOffset(TimeZone.getDefault());
		}
		return getFormatedTimeOffset(timeZone);
	}

	public static String getFormatedTimeOffset(TimeZone timeZone) {
		long offset = timeZone.getOffset(System.currentTimeMillis());
		// Both fields take absolute values and the sign is added afterwards, so -5400000 ms gives
		// hours 1 and minutes 30, producing "-01:30".
		String offsetStr = String.format("%02d:%02d", Math.abs(offset / 3600000L), Math.abs(offset / 60000L % 60));
		offsetStr = (offset >= 0 ? "+" : "-") + offsetStr;
		return offsetStr;
	}

}
