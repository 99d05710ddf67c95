/*
 * Builds typed DataField values from raw strings or objects. The string methods try parsers in a
 * fixed order (integer, decimal, percent, currency, date) and take the first that does not throw,
 * falling back to a text field; a null string becomes a NullField. A requested parameter type
 * narrows which parsers are tried, and the class-based getType maps Java types directly.
 */
package com.pelvirex.collector.plugin.types;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.settings.DataLocale;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DataFieldFactory {

	/**
	 * The type comes from the runtime class of o, so o must not be null.
	 */
	public static DataField getDataField(Object o) {
		FieldType type = getType(o.getClass());
		return new DataField(o, type);
	}

	/**
	 * Order settles overlaps: input that both the integer and the decimal parsers accept becomes
	 * an integer field. The null locale sends currency parsing down its non-EU branch.
	 */
	public static DataField getDataField(String s) {

		if (s == null) {
			return new NullField();
		}

		try {
			return IntegerField.createIntegerField(s, null);
		} catch (NumberFormatException e) {
		}

		try {
			return DecimalField.createDecimalField(s, null);
		} catch (NumberFormatException e) {
		}

		try {
			return PercentField.createPercentField(s, null);
		} catch (ParseException e) {
		}

		try {
			return CurrencyField.createCurrencyField(s, null);
		} catch (ParseException e) {
		}

		try {
			return new DateField(s);
		} catch (ParseException e) {
		}

		return new TextField(s);

	}

	/**
	 * Same order as the one-argument version; a null locale delegates to it.
	 */
	public static DataField getDataField(String s, DataLocale dataLocale) {

		if (dataLocale == null)
			return getDataField(s);

		if (s == null) {
			return new NullField();
		}

		try {
			return IntegerField.createIntegerField(s, dataLocale);
		} catch (NumberFormatException e) {
		}

		try {
			return DecimalField.createDecimalField(s, dataLocale);
		} catch (NumberFormatException e) {
		}

		try {
			return PercentField.createPercentField(s, dataLocale);
		} catch (ParseException e) {
		}

		try {
			return CurrencyField.createCurrencyField(s, dataLocale);
		} catch (ParseException e) {
		}

		try {
			return new DateField(s);
		} catch (ParseException e) {
		}

		return new TextField(s);
	}

	public static DataField getDataField(String s, ParameterType type, DataLocale dataLocale) {

		if (type == null && dataLocale == null)
			return getDataField(s);
		if (type == null)
			return getDataField(s, dataLocale);
		if (s == null)
			return new NullField();
		// INTEGER has no break, so when integer parsing fails it falls through to the decimal,
		// percent and currency attempts. If those fail, if a date fails to parse, or if the type
		// is any other value, the result is a text field.
		switch (type) {
		case INTEGER:
			try {
				return IntegerField.createIntegerField(s, dataLocale);
			} catch (NumberFormatException e) {
			}
		case DECIMAL:
			try {
				return DecimalField.createDecimalField(s, dataLocale);
			} catch (NumberFormatException e) {
			}
			try {
				return PercentField.createPercentField(s, dataLocale);
			} catch (ParseException e) {
			}
			try {
				return CurrencyField.createCurrencyField(s, dataLocale);
			} catch (ParseException e) {
			}
			break;
		case DATE:
			try {
				return new DateField(s);
			} catch (ParseException e) {
			}
		}
		return new TextField(s);

	}

	/**
	 * Same numeric order as getDataField(String), without the date or text fallback; a bare
	 * NumberFormatException means no parser accepted the input.
	 */
	public static DataField getNumberField(String s) throws NumberFormatException {

		try {
			return IntegerField.createIntegerField(s, null);
		} catch (NumberFormatException e) {
		}

		try {
			return DecimalField.createDecimalField(s, null);
		} catch (NumberFormatException e) {
		}

		try {
			return PercentField.createPercentField(s, null);
		} catch (ParseException e) {
		}

		try {
			return CurrencyField.createCurrencyField(s, null);
		} catch (ParseException e) {
		}

		throw new NumberFormatException();

	}

	/**
	 * Tries date before currency, unlike the field builders. The digit regex catches integers too
	 * long for a long, so "99999999999999999999" is still INTEGER, and Double.parseDouble accepts
	 * forms such as "1e5" and "NaN" as DECIMAL.
	 */
	@Deprecated
	public static FieldType getType(String string) {

		try {
			Long.parseLong(string);
			return FieldType.INTEGER;
		} catch (Exception e) {
		}

		if (string.matches("^[+-]?\\d+$")) {
			return FieldType.INTEGER;
		}

		try {
			Double.parseDouble(string);
			return FieldType.DECIMAL;
		} catch (Exception e) {
		}

		try {
			new PercentField(string, null);
			return FieldType.PERCENT;
		} catch (Exception e) {
		}

		try {
			new DateField(string);
			return FieldType.DATE;
		} catch (Exception e) {
		}

		try {
			new CurrencyField(string, null);
			return FieldType.DECIMAL;
		} catch (Exception e) {
		}

		return FieldType.TEXT;
	}

	/**
	 * Maps boxed and primitive int and long, and BigInteger, to INTEGER; Double, Float and
	 * BigDecimal to DECIMAL; Date and Calendar subclasses to DATE. Every other class, including
	 * null, primitive double, Short and Byte, maps to TEXT.
	 */
	public static FieldType getType(Class<?> clazz) {
		if (clazz == String.class)
			return FieldType.TEXT;

		if ((clazz == Integer.class) || (clazz == Long.class) || (clazz == int.class) || (clazz == long.class)
				|| (clazz == BigInteger.class)) {
			return FieldType.INTEGER;
		}

		if ((clazz == Double.class) || (clazz == Float.class) || (clazz == BigDecimal.class)) {
			return FieldType.DECIMAL;
		}

		if ((clazz != null) && (Date.class.isAssignableFrom(clazz) || Calendar.class.isAssignableFrom(clazz))) {
			return FieldType.DATE;
		}

		return FieldType.TEXT;
	}

	/**
	 * Unlike the string methods, a failed integer or decimal conversion does not fall back: the
	 * NumberFormatException reaches the caller. Only a date that fails to parse falls through to
	 * the TEXT case.
	 */
	public static DataField getDataField(Object o, ParameterType type, DataLocale dataLocale) {
		if (null == o)
			return new NullField();

		switch (type) {
		case INTEGER:
			return IntegerField.createIntegerField(o.toString(), dataLocale);
		case DECIMAL:
			return DecimalField.createDecimalField(o.toString(), dataLocale);
		case DATE:
			try {
				return new DateField(o.toString());
			} catch (ParseException e) {

			}
		case TEXT:
			return new TextField(o);
		}

		return new TextField(o);

	}
}
