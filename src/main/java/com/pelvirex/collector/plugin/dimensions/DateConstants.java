/*
 * Turns relative time words, such as TODAY or LAST MONTH, into concrete Dates. Each constant
 * carries one or more upper-case spellings, which fromString and getDateConstants use to recognise
 * expressions. Resolution starts from a base Calendar (the clock, a yyyy-MM-dd HH:mm:ss string, or
 * explicit fields). For past constants, parseLastDate first moves it back one unit, and parseDate
 * then truncates it to the start of the period.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.types.MIDateTimeFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DateConstants {
	CURRENT_YEAR("CURRENTYEAR", "CURRENT YEAR"),
	CURRENT_QUARTER("CURRENTQUARTER", "CURRENT QUARTER"),
	CURRENT_MONTH("CURRENTMONTH", "CURRENT MONTH"),
	CURRENT_WEEK("CURRENTWEEK", "CURRENT WEEK"),
	TODAY("TODAY"),
	CURRENT_HOUR("CURRENTHOUR", "CURRENT HOUR"),
	CURRENT_MINUTE("CURRENTMINUTE", "CURRENT MINUTE"),
	CURRENT_TIME("CURRENTTIME", "CURRENT TIME"),
	LAST_YEAR("LASTYEAR", "LAST YEAR"),
	LAST_QUARTER("LASTQUARTER", "LAST QUARTER"),
	LAST_MONTH("LASTMONTH", "LAST MONTH"),
	LAST_WEEK("LASTWEEK", "LAST WEEK"),
	YESTERDAY("YESTERDAY"),
	LAST_HOUR("LASTHOUR", "LAST HOUR"),
	LAST_MINUTE("LASTMINUTE", "LAST MINUTE");

	private List<String> constant;
	
	private static Logger logger = LoggerFactory.getLogger(DateConstants.class);

	private DateConstants(final String ... dates) {
		this.constant = new ArrayList<String>(Arrays.asList(dates));
	}

	/**
	 * Cases fall through from coarse to fine fields: CURRENT_MONTH moves to day 1 and then clears
	 * hour, minute and second, while CURRENT_HOUR clears only minute and second; every listed
	 * constant then loses its milliseconds below.
	 */
	private Calendar parseDate(final Calendar calendar) {
		switch (this) {
		case CURRENT_YEAR:
		case LAST_YEAR:
		case CURRENT_QUARTER:
		case LAST_QUARTER:
		case CURRENT_MONTH:
		case LAST_MONTH:
		case CURRENT_WEEK:
		case LAST_WEEK:
			setInitialValue(calendar);			// falls through
		case TODAY:
		case YESTERDAY:
			calendar.set(Calendar.HOUR_OF_DAY, 0);			// falls through
		case CURRENT_HOUR:
		case LAST_HOUR:
			calendar.set(Calendar.MINUTE, 0);				// falls through
		case CURRENT_MINUTE:
		case LAST_MINUTE:
			// No break is needed here, because the next case only breaks, so these constants also
			// reach the millisecond reset.
			calendar.set(Calendar.SECOND, 0);
		case CURRENT_TIME:
			break;
		default:
			throw new IllegalArgumentException(String.format("Can't parse date constant: %s", constant));
		}

		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}

	/**
	 * roll never carries into larger fields, so each branch moves the larger field itself at a
	 * boundary; LAST_MONTH in January (month 0) first rolls the year back, then rolls the month to
	 * 11.
	 */
	private void parseLastDate(final Calendar calendar) {
		switch (this) {
		case LAST_YEAR:
			calendar.roll(Calendar.YEAR, false);
			break;
		case LAST_QUARTER:
			// Example: month 1 is below 3, so the year goes back one and the month rolls by -3 to
			// 10.
			if (calendar.get(Calendar.MONTH) < 3)calendar.roll(Calendar.YEAR, false);
			calendar.roll(Calendar.MONTH, -3);
			break;
		case LAST_MONTH:
			if (calendar.get(Calendar.MONTH) == 0)calendar.roll(Calendar.YEAR, false);
			calendar.roll(Calendar.MONTH, false);
			break;
		case LAST_WEEK:
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
			break;
		case YESTERDAY:
			if (calendar.get(Calendar.DAY_OF_YEAR) == 1)calendar.roll(Calendar.YEAR, false);
			calendar.roll(Calendar.DAY_OF_YEAR, false);
			break;
		case LAST_HOUR:
			if (calendar.get(Calendar.HOUR_OF_DAY) == 0){
				if (calendar.get(Calendar.DAY_OF_YEAR) == 1) calendar.roll(Calendar.YEAR, false);
				calendar.roll(Calendar.DAY_OF_YEAR, false);
			}
			calendar.roll(Calendar.HOUR_OF_DAY, false);
			break;
		case LAST_MINUTE:
			if (calendar.get(Calendar.MINUTE) == 0){
				if (calendar.get(Calendar.HOUR_OF_DAY) == 0){
					if (calendar.get(Calendar.DAY_OF_YEAR) == 1)calendar.roll(Calendar.YEAR, false);
					calendar.roll(Calendar.DAY_OF_YEAR, false);
				}
				calendar.roll(Calendar.HOUR_OF_DAY, false);
			}
			calendar.roll(Calendar.MINUTE, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Months are zero-based: month 4 maps to 3, the first month of its quarter.
	 */
	private int getFirstMonthInQuarter(final Calendar calendar) {
		int month = calendar.get(Calendar.MONTH);
		if (month <= 2)return 0;
		if (month <= 5)return 3;
		if (month <= 8)return 6;
		else return 9;
	}

	private void setInitialValue(final Calendar calendar) {
		if (equals(CURRENT_WEEK) || equals(LAST_WEEK)) {
			// Day-of-week 1 is Calendar.SUNDAY.
			calendar.set(Calendar.DAY_OF_WEEK, 1);
		} else {
			// The day is set to 1 before the month changes, so a day such as 31 cannot spill into
			// the following month when the target month is shorter.
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			if (equals(CURRENT_QUARTER) || equals(LAST_QUARTER)) {
				calendar.set(Calendar.MONTH, getFirstMonthInQuarter(calendar));
			} else if (equals(CURRENT_YEAR) || equals(LAST_YEAR)) {
				calendar.set(Calendar.MONTH, 0);
			}
		}
	}

	private Calendar getDate(final Calendar calendar) {
		for (int i = 0; i < constant.size(); i++) {
			// A constant counts as past when any spelling contains LAST or is YESTERDAY; the break
			// keeps the shift to a single step, even though both spellings of LAST_YEAR match.
			if (constant.get(i).contains("LAST") || constant.get(i).equals("YESTERDAY")) {
				parseLastDate(calendar);
				break;
			}
		}
		return parseDate(calendar);
	}

	public Date getDate(){
		Calendar calendar = Calendar.getInstance();
		return getDate(calendar).getTime();
	}

	public Date getDate(final String initialDate){
		// Null or empty base text falls back to the current clock.
		if ((null == initialDate) || (initialDate.isEmpty())) {
			logger.debug("Initial date isn't specified. Use current now date value.");
			return getDate();
		}
		MIDateTimeFormatter formatter = new MIDateTimeFormatter("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(formatter.toDate(initialDate));

		return getDate(calendar).getTime();
	}

	public Calendar getDate(int year, int month, int date, int hour, int minute){
		Calendar calendar = Calendar.getInstance();
		// The month is passed 1-based and converted here; seconds keep the clock's current value
		// unless parseDate clears them, as it does for every constant except CURRENT_TIME.
		calendar.set(year, month - 1, date, hour, minute);
		return getDate(calendar);
	}

	public List<String> getConstants() {
		return constant;
	}

	public static List<String> getDateConstants() {
		List<String> dateConstants = new ArrayList<String>();
		for (DateConstants date : DateConstants.values()) {
			dateConstants.addAll(date.getConstants());
		}
		return dateConstants;
	}

	public static DateConstants fromString(String s) {
		if ((null != s) && (!s.isEmpty())) {
			// Matching is case-insensitive through upper-casing; null, empty or unknown text
			// throws IllegalArgumentException.
			s = s.toUpperCase();
			for (DateConstants constant : DateConstants.values()) {
				for (String constants : constant.getConstants()) {
					if (constants.equals(s)) {
						return constant;
					}
				}
			}
		}
		throw new IllegalArgumentException(String.format("Can't parse date constant: %s", s));
	}
}
