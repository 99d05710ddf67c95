/*
 * Checks a report parameter's first value against the Norbevia data type named by the parameter,
 * and supplies a default value for each type. validateParameter switches on the type's string
 * form: it checks numeric types with Java's parse methods, durations with a pattern, and dates and
 * times with Joda-Time patterns through convertingToNorbeviaDateFormat. A date or time that does
 * not match its pattern is not rejected outright; it is rebuilt through DateField and written back
 * into the parameter, so validation can change the parameter it checks. Every parse failure it
 * catches comes out as a plain Exception with a readable message.
 */
package com.pelvirex.collector.plugin.norbevia.filters.validator;

import com.norbevia.developer.schemas.bibus._3.BaseParameter;
import com.norbevia.developer.schemas.bibus._3.ParameterDataTypeEnum;
import com.norbevia.developer.schemas.bibus._3.ParmValueItem;
import com.norbevia.developer.schemas.bibus._3.SimpleParmValueItem;
import com.pelvirex.collector.plugin.types.DateField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains Norbevia parameter validation and returning logic
 */
public class NorbeviaParameterValidator implements ParameterValidator {

	private static final Logger logger = LoggerFactory.getLogger(NorbeviaParameterValidator.class);

	/**
	 * Custom norbevia parameter validation based on parameter data types at parameter builder step
	 * @param parameter BaseParameter instance with selected/set value to validate
	 * @throws Exception in case of value doesn't match expected data type of the parameter
	 */
	public void validateParameter(BaseParameter parameter) throws Exception {
		logger.debug("Validating {} parameter value...", parameter.getName());
		// An empty value array is rejected before the cast below; only the first value is checked
		// and any further values are ignored.
		if (parameter.getValues().length == 0) {
			throw new Exception(String.format("Incorrect parameter value. No value is set for parameter '%s'", parameter.getName()));
		}
		String value = ((SimpleParmValueItem) parameter.getValues()[0]).getUse();
		String type = parameter.getType().toString();
		// Only the date and time types fill errorMessage, so a numeric failure ends with an empty
		// format hint.
		String errorMessage = "";
		String expectedFormat = "Expected format is '%s'";

		try {
			switch (type) {
			case "xsdByte":
				Byte.parseByte(value);
				break;
			case "xsdShort":
				Short.parseShort(value);
				break;
			case "xsdInt":
				Integer.parseInt(value);
				break;
			case "xsdLong":
				Long.parseLong(value);
				break;
			case "xsdDecimal":
			case "xsdDouble":
				Double.parseDouble(value);
				break;
			case "xsdFloat":
				Float.parseFloat(value);
				break;
			case "xsdDuration":
				// Every component must be present: P1Y2M3DT10H30M20S passes, while P1D or PT5M
				// fails. Throwing NumberFormatException sends the failure into the shared catch
				// below.
				if (!value.matches("^P\\d+Y\\d+M\\d+DT\\d+H\\d+M\\d+S$")){
					throw new NumberFormatException();
				}
				break;
			case "xsdDate":
				String dateFormat = "yyyy-MM-dd";
				errorMessage = String.format(expectedFormat, dateFormat);
				convertingToNorbeviaDateFormat(parameter, Arrays.asList(dateFormat), value);
				break;
			case "xsdTime":
				String timeFormat = "HH:mm:ss.SSS";
				errorMessage = String.format(expectedFormat, timeFormat);
				convertingToNorbeviaDateFormat(parameter, Arrays.asList(timeFormat), value);
				break;
			case "xsdDateTime":
				String dateTimeFormat1 = "yyyy-MM-dd'T'HH:mm:ss.SSS";
				String dateTimeFormat2 = "yyyy-MM-dd'T'HH:mm:ss";
				errorMessage = String.format(expectedFormat, dateTimeFormat1);
				convertingToNorbeviaDateFormat(parameter, Arrays.asList(dateTimeFormat1, dateTimeFormat2), value);
				break;
			default:
				break;
			}
		} catch (NumberFormatException | ParseException e) {
			if (type.startsWith("xsd")) {
				type = type.substring(3);
			}
			errorMessage = String.format("Incorrect parameter value '%s'. Expected type is '%s'. %s", value, type, errorMessage);
			throw new Exception(errorMessage);
		}
	}

	private void convertingToNorbeviaDateFormat(BaseParameter parameter, List<String> formats, String value) throws ParseException {
		DateTimeFormatter formatter;
		// With several patterns, Joda's builder combines their parsers so that a value matching
		// any one of them is accepted; the null printer means the formatter can only parse.
		if (formats.size() > 1) {
			DateTimeParser[] parsers = new DateTimeParser[formats.size()];
			for (int i = 0; i < formats.size(); i++) {
				parsers[i] = DateTimeFormat.forPattern(formats.get(i)).getParser();
			}
			formatter = new DateTimeFormatterBuilder().append(null, parsers).toFormatter();
		} else {
			formatter = DateTimeFormat.forPattern(formats.get(0));
		}

		try {
			formatter.parseDateTime(value);
		} catch (IllegalArgumentException e) {
			// Value is not in the expected format: convert it and replace the parameter value
			DateField time = new DateField(value);
			SimpleParmValueItem item = new SimpleParmValueItem();
			// The converted value is always written in the first pattern, so a date-time matched
			// by neither pattern is stored with milliseconds, as in 2010-01-01T00:00:00.000.
			value = new SimpleDateFormat(formats.get(0)).format(time.getObject());
			item.setUse(value);
			// Replaces all existing values with the single converted item.
			parameter.setValues(new ParmValueItem[] { item });
			logger.debug("Set '{}' converted value for '{}' parameter", value, parameter.getName());
		}
	}

	/**
	 * Returns default values for each parameter types. If type doesn't support, empty value will be returned
	 * @param type of parameter which should be set by default
	 * @return default value according to parameter type
	 */
	@Override
	public SimpleParmValueItem getDefaultValueByParamType(ParameterDataTypeEnum type) {
		String defaultValue;
		// Each default passes validateParameter for its type: "1" parses as byte, short, int and
		// long, and the date, time and duration defaults match their patterns.
		switch (type.toString()) {
		case "xsdString":
			defaultValue = "";
			break;
		case "xsdByte":
		case "xsdShort":
		case "xsdInt":
		case "xsdLong":
			defaultValue = "1";
			break;
		case "xsdDouble":
		case "xsdDecimal":
		case "xsdFloat":
			defaultValue = "1.0";
			break;
		case "xsdDate":
			defaultValue = "2010-01-01";
			break;
		case "xsdTime":
			defaultValue = "00:00:00.000";
			break;
		case "xsdDateTime":
			defaultValue = "2010-01-01T00:00:00.000";
			break;
		case "xsdDuration":
			defaultValue = "P1Y2M3DT10H30M20S";
			break;
		default:
			defaultValue = "";
			break;
		}
		logger.debug("Selected {} default value for {} parameter type", defaultValue, type);

		SimpleParmValueItem item = new SimpleParmValueItem();
		item.setUse(defaultValue);

		return item;
	}

}
