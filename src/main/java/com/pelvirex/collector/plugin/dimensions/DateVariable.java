/*
 * Produces a date for a variable in one of two ways: from a named relative constant, resolved once
 * at build time, or from a date(...) call. That call has up to five arguments, year, month, day,
 * hour and minute, each a column name or an integer literal. buildVariable must run first: it maps
 * each argument to a header index or a literal, kept in two lists aligned by position. calculate
 * then reads each part from the row or the literal and normalises it with a per-part parser that
 * accepts numbers, Date objects or text. It passes the parts to DateUtils.getDate and logs any
 * failure, returning null instead.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.types.DateField;
import com.pelvirex.util.DateUtils;
import com.pelvirex.util.StringUtils;

import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class DateVariable extends AbstractVariable {

	private static Logger logger = LoggerFactory.getLogger(DateVariable.class);

	private static final int MAX_DATE_LENGTH = 5;

	/**
	 * For each argument position, the header index of its column, or a negative index when the
	 * argument is a literal.
	 */
	private List<Integer> dateColumns = new ArrayList<>(MAX_DATE_LENGTH);
	private List<String> dateExpressionParts = new ArrayList<>(MAX_DATE_LENGTH);
	/**
	 * Aligned with dateColumns: the integer literal at each position, or -1 where the value comes
	 * from the row.
	 */
	private List<Integer> dateConstValues = new ArrayList<>(MAX_DATE_LENGTH);

	/**
	 * Set only for named constants such as TODAY; calculate then returns it for every row.
	 */
	private Date dateConstant = null;

	public DateVariable(final String expression, final String alias) {
		super(expression, alias);
		resultType = ParameterType.DATE;
	}

	@Override
	public void buildVariable(final QueryResponse response, final PluginSettings settings) throws UnknownFunctionException, UnparsableExpressionException {
		String[] parts;

		if (DateConstants.getDateConstants().contains(expressionStr.toUpperCase())) {
			DateConstants constant = DateConstants.fromString(expressionStr);
			// With settings, the constant is resolved against their now value (the clock, if that
			// value is null or empty); without settings, against the clock.
			dateConstant = null != settings ? constant.getDate(settings.getNowDateValue()) : constant.getDate();
			return;
		}

		// Example: date("Year", Month, 1) yields Year, Month and 1, because the split only cuts at
		// commas outside double quotes and stripQuotes then removes the surrounding quotes of each
		// part.
		parts = expressionStr.replaceAll("^date\\(|\\)$", "").split(commaParseRegex);
		parts = stripQuotes(parts, true);

		// date() leaves a single empty part, which is rejected here.
		if (parts.length == 0 || (parts.length == 1 && parts[0].trim().isEmpty())) {
			throw new IllegalArgumentException("Error in date function. Please pass the arguments.");
		}

		logger.debug("Date fields found: {}", parts.length);

		// This is where we look for columns mentioned in the expression
		dateColumns = new ArrayList<>(MAX_DATE_LENGTH);

		for (int i = 0; (i < parts.length) && (i < MAX_DATE_LENGTH); i++) {
			// A header match wins; an unmatched part is read as an integer literal, and anything
			// else aborts the build.
			int columnIndex = response.getHeaderIndex(parts[i]);
			dateColumns.add(columnIndex);
			if (columnIndex < 0) {
				try {
					int constValue = Integer.valueOf(parts[i]);
					dateConstValues.add(constValue);
				} catch(NumberFormatException nfe) {
					String msg = MessageFormatter.format("Column not found in header and does not seem to be constant value: {}", parts[i]).getMessage();
					logger.error(msg);
					throw new IllegalArgumentException(msg);
				}
			} else {
				dateConstValues.add(-1);
			}
		}
	}

	@Override
	public Object calculate(final List<Object> fact, final QueryResponse.HeaderEntry header) {

		if (dateConstant != null) return dateConstant;

		Integer year = null;
		Integer month = null;
		Integer day = null;
		Integer hour = null;
		Integer minute = null;

		try {
			// Fall-through parses every part up to the argument count: with 3 arguments, day,
			// month and year are set, while hour and minute stay null.
			switch (dateColumns.size()) {
			case MAX_DATE_LENGTH:
				minute = getMinute(getValue(fact, 4));			// falls through
			case 4:
				hour = getHour(getValue(fact, 3));				// falls through
			case 3:
				day = getDay(getValue(fact, 2));				// falls through
			case 2:
				month = getMonth(getValue(fact, 1));			// falls through
			case 1:
				year = getYear(getValue(fact, 0));
			default:
				break;
			}

			switch (dateColumns.size()) {
			case 1:
				return DateUtils.getDate(year);
			case 2:
				return DateUtils.getDate(year, month);
			case 3:
				return DateUtils.getDate(year, month, day);
			case 4:
				return DateUtils.getDate(year, month, day, hour);
			case MAX_DATE_LENGTH:
				return DateUtils.getDate(year, month, day, hour, minute);
			default:
				throw new Exception("Wrong number of columns!");
			}

		} catch (Exception e) {
			// Any failure while reading or parsing a part is logged together with the row, and the
			// method returns null.
			logger.error("Cannot create derived date using fields:[{}]. Error: {}",
					StringUtils.join(fact), e.toString());
		}
		return null;
	}

	private Object getValue(List<Object> fact, int i) {
		if (dateColumns.get(i) >= 0) {
			return fact.get(dateColumns.get(i));
		} else {
			return dateConstValues.get(i);
		}
	}

	/**
	 * Plain integers return unchanged. Text takes the number after the first colon, so "10:30 pm"
	 * gives 30, and text without a colon, null included, gives 0. Text passes through the lenient
	 * Calendar, so a text minute of 75 comes back as 15.
	 */
	private Integer getMinute(Object data) throws Exception {
		logger.info("Parsing minute value : " + data);

		Calendar c = Calendar.getInstance();
		String time = null;

		try {
			return Integer.valueOf(String.valueOf(data));
		} catch (java.lang.NumberFormatException e) {
			// not a plain number, parse it as a time or date below
		}

		if (!(data instanceof Date)) {
			try {
				time = String.valueOf(data).toLowerCase();
				String[] values = time.split(":");
				if (values.length == 1) return 0; // no minutes part given

				Integer minute;
				values[1] = values[1].trim();

				if (values[1].contains(" ")) {
					values = values[1].split(" ");
					minute = Integer.valueOf(values[0]);
				} else {
					minute = Integer.valueOf(values[1]);
				}
				c.set(Calendar.MINUTE, minute);
			} catch (java.lang.NumberFormatException e) {
				throw new Exception("Unsupported format of time! Can't parsing input value - '" + time + "'");
			}
		} else {
			Date date = (Date) data;
			c.setTime(date);
		}

		return c.get(Calendar.MINUTE);
	}

	/**
	 * Plain integers return unchanged and a Date gives its hour of day; text takes the number
	 * before the first colon or space and honours am/pm, so "3:15 pm" gives 15.
	 */
	private Integer getHour(Object data) throws Exception {
		logger.info("Parsing hour value : " + data);

		String time = null;
		try {
			time = String.valueOf(data);
			return Integer.valueOf(time);
		} catch (java.lang.NumberFormatException e) {
			// not a plain number, parse it as a time or date below
		}

		Calendar c = Calendar.getInstance();
		if (data instanceof Date) {
			Date date = (Date) data;
			c.setTime(date);
		} else {
			try {
				time = time.toLowerCase();
				String[] values = time.split(":");
				if ((values.length == 1) && (values[0].contains(" "))) {
					values = values[0].split(" ");
				}

				Integer hour = Integer.parseInt(values[0].trim());

				if ((time.contains("pm")) || (time.contains("am"))) {
					if (time.contains("pm")) {
						c.set(Calendar.AM_PM, Calendar.PM);
					} else {
						c.set(Calendar.AM_PM, Calendar.AM);
					}
					// hour % 12 makes 12 am midnight and 12 pm noon, since Calendar.HOUR runs from
					// 0 to 11.
					c.set(Calendar.HOUR, hour % 12);
				} else {
					c.set(Calendar.HOUR_OF_DAY, hour);
				}
			} catch (java.lang.NumberFormatException e) {
				throw new Exception("Unsupported format of time! Can't parsing input value - '" + time + "'");
			}
		}

		return c.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Plain integers return unchanged; otherwise the day of month comes from a Date, or from text
	 * parsed by DateField.
	 */
	private Integer getDay(Object data) throws Exception {
		logger.info("Parsing day value : " + data);

		try {
			return Integer.valueOf(String.valueOf(data));

		} catch (java.lang.NumberFormatException e) {
			Calendar c = Calendar.getInstance();
			if (data instanceof Date) {
				Date date = (Date) data;
				c.setTime(date);
			} else {
				DateField dateField = new DateField(String.valueOf(data));
				c.setTime((Date) dateField.getObject());
			}

			return c.get(Calendar.DAY_OF_MONTH);
		}

	}

	/**
	 * Numbers must lie in 1..12, so 0 or 13 throws; a Date or text gives a 1-based month.
	 */
	private Integer getMonth(Object data) throws Exception {
		logger.info("Parsing month value : " + data);

		boolean isMonthDigit = true;
		Integer monthNumber = null;
		String month = null;
		try {
			month = String.valueOf(data);
			monthNumber = Integer.valueOf(String.valueOf(data));
		} catch (java.lang.NumberFormatException e) {
			isMonthDigit = false;
		}

		Calendar c = Calendar.getInstance();
		if (isMonthDigit) {
			if ((monthNumber > 0) && (monthNumber <= 12)) {
				return monthNumber;
			} else {
				throw new Exception("Number of the month - " + monthNumber + " is not realistic!");
			}
		} else {
			if (data instanceof Date) {
				Date date = (Date) data;
				c.setTime(date);
			} else {
				if (month.length() < 3) {
					throw new Exception("Can't parsing month number from '" + month + "'");
				}
				try {
					// MMM in Locale.US parses English month names such as Mar or March; other text
					// falls back to DateField.
					DateFormat dt = new SimpleDateFormat("MMM", Locale.US);
					c.setTime(dt.parse(month));
				} catch (ParseException e) {
					DateField dateField = new DateField(month);
					c.setTime((Date) dateField.getObject());
				}
			}

			return c.get(Calendar.MONTH) + 1;
		}
	}

	/**
	 * Two digits get a 20 prefix, so 07 becomes 2007; any other integer must have exactly four
	 * digits, so 999 throws, while a Date or text is turned into its year.
	 */
	private Integer getYear(Object data) throws Exception {
		logger.info("Parsing year value : " + data);

		if ((null != data) && (data.toString().trim().matches("^\\d{2}$"))) {
			data = "20" + data;
		}

		try {
			Integer year = Integer.valueOf(String.valueOf(data));
			if (year.toString().length() == 4) {
				return year;
			} else {
				throw new Exception("Can't parsing year!");
			}
		} catch (java.lang.NumberFormatException e) {
			Calendar c = Calendar.getInstance();
			if (data instanceof Date) {
				Date date = (Date) data;
				c.setTime(date);
			} else {
				DateField dateField = new DateField(String.valueOf(data));
				c.setTime((Date) dateField.getObject());
			}

			return c.get(Calendar.YEAR);
		}
	}

	@Override
	protected void initializeRequiredFields(final String tmpExpressionStr) {
		// Lists the date() arguments, split and unquoted as in buildVariable, for
		// getRequiredFields; a named constant such as TODAY yields a one-element list of itself.
		requiredFields = Arrays.asList(stripQuotes(tmpExpressionStr.replaceAll("^date\\(|\\)$", "").split(commaParseRegex), true));
	}

	@Override
	public VariableType getType() {
		return VariableType.DATE;
	}
}
