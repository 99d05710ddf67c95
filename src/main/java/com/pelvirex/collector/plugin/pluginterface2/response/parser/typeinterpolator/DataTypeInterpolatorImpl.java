package com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParsingOptions;
import com.pelvirex.collector.plugin.types.DataField;
import com.pelvirex.collector.plugin.types.DataFieldFactory;
import com.pelvirex.collector.plugin.types.DateField;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class infers type of data objects
 * It can be useful for connectors where parsing response
 * may return objects not StringField type but for example
 * DateFields.
 */

public class DataTypeInterpolatorImpl implements DataTypeInterpolator {
    private static final Logger logger = LoggerFactory.getLogger(DataTypeInterpolatorImpl.class);
    private QueryResponseParsingOptions parserOptions;

    public DataTypeInterpolatorImpl(QueryResponseParsingOptions parserOptions) {
        this.parserOptions = parserOptions;
    }

    /**
     * Updates data type in header entries if necessary
     * and replaces data objects to inferred type
     *
     * @param headerEntries
     * @param data
     * @return updated headerEntries
     */
    public List<QueryResponse.HeaderEntry> inferTypeOfHeaderEntriesByData(List<QueryResponse.HeaderEntry> headerEntries, List<List<Object>> data) {
        ParameterType currentType;
        ParameterType inferredType;

        // Each row can update a column's type, so the type held after the last row wins and later
        // rows are parsed against types set by earlier ones.
        for (List<Object> row : data) {
            for (int j = 0; j < row.size(); j++) {
                // Precondition: every row has no more cells than there are header entries,
                // otherwise get(j) throws IndexOutOfBoundsException.
                currentType = headerEntries.get(j).getType();
                try {
                    inferredType = inferDataType(row.get(j), currentType).getType();
                } catch (Exception e) {
                    inferredType = currentType;
                }
                if (currentType != inferredType) {
                    headerEntries.get(j).setType(inferredType);
                }
                // The cell is replaced in the caller's row list, so rows must be mutable lists.
                row.set(j, getObjectAsSpecified(row.get(j), inferredType));
            }
        }

        return headerEntries;
    }

    /**
     * Infers data type of table cell using data type from header entry,
     * and additional parser options if specified.
     *
     * @param rawObject
     * @param type
     * @return DataField object with inferred type
     */
    public DataField inferDataType(Object rawObject, ParameterType type) {
        // inferring using human date-variant format
        DataField dataField = parseDataFieldByPrimaryDateFormats(rawObject, type, parserOptions.getPrimaryDateFormats());

        // if null return object by default parser
        if (dataField == null) {
            // A null raw object throws NullPointerException here; getObjectAsSpecified catches
            // that and returns null through getInferredObject.
            dataField = DataFieldFactory.getDataField(rawObject.toString(), type, parserOptions.getDataLocale());
        }

        return dataField;
    }

    /**
     * Never throws for parse failures: any exception falls back to a conversion based only on the
     * Java type of the value.
     */
    public Object getObjectAsSpecified(Object rawObject, ParameterType type) {
        try {
            DataField dataField = inferDataType(rawObject, type);
            return dataField.getObject();
        } catch (Exception e) {
            return getInferredObject(rawObject);
        }
    }

    /*
        Explicit getting data based on java type, without parsing
     */

    private Object getInferredObject(Object rawObject) {
        // Both null and the empty string map to null; && binds tighter than ||, so the empty check
        // applies only to strings.
        if (rawObject == null || rawObject.getClass() == String.class && rawObject.equals("")) {
            return null;
        }

        DataField dataField;
        if (rawObject.getClass() == String.class) {
            dataField = DataFieldFactory.getDataField((String) rawObject);
        } else {
            dataField = DataFieldFactory.getDataField(rawObject);
        }

        return dataField.getObject();
    }

    /*
            Tries the primary date formats in order, null if none of them applies
         */
    private DataField parseDataFieldByPrimaryDateFormats(Object object, ParameterType type, List<String> dateFormats) {
        DataField dataField = null;

        // parse if value has Datefield type or type is null
        if (type == ParameterType.DATE || type == null) {
            DateTimeFormatter formatter;
            DateTime dt;

            if (!CollectionUtils.isEmpty(dateFormats)) {
                // Formats are tried in list order and the first one that parses wins, so more
                // specific patterns should come first.
                for (String format : dateFormats) {
                    try {
                        formatter = DateTimeFormat.forPattern(format);
                        // A null object throws NullPointerException here, which this loop does not
                        // catch.
                        dt = formatter.parseDateTime(object.toString());
                        dataField = new DateField(dt.toDate());
                        logger.debug("{} successful parsed. Date format: {}", dataField, format);
                        break;
                    } catch (IllegalArgumentException e) {
                        logger.warn("Malformed primary date format {} Field: '{}'", format, object);
                    }
                }
            }
        }

        return dataField;
    }
}
