/*
 * Loads the Google Analytics column catalogue once through the API client and keeps it as a map
 * from field id to GAField, shared by all callers through one static instance. setApiClient must
 * run before the first getInstance, which otherwise throws; once the catalogue is loaded, setting
 * another client does not reload it. The constructor converts each column's attributes into a
 * GAField with an internal ParameterType and adds a synthetic ga:segment dimension. getHeader and
 * getDimensions answer lookups from that map.
 */
package com.pelvirex.collector.plugin.googleanalytics.entities;

import com.google.api.services.analytics.model.Column;
import com.google.api.services.analytics.model.Columns;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.googleanalytics.pluginClient.AnalyticsApiClient;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google information class has responsible for retrieving data from Google Server
 * about fields and variable
 */
public class FieldsInfo {

    private static final Logger logger = LoggerFactory.getLogger(FieldsInfo.class);

    /**
     * Prefix that getHeader adds to bare field names.
     */
    private static final String FIELD_PREFIX = "ga:";

    /**
     * Keyed by column id such as ga:sessions and filled only in the constructor.
     */
    private Map<String, GAField> gaFields = new HashMap<>();
    private static AnalyticsApiClient apiClient;
    private static FieldsInfo instance;

    public static void setApiClient(AnalyticsApiClient apiClient) {
        FieldsInfo.apiClient = apiClient;
    }

    /**
     * Returns the live map rather than a copy, so a caller that modifies it changes the shared
     * catalogue.
     */
    public Map<String, GAField> getGaFields() {
        return gaFields;
    }

    /**
     * Information is loaded once, after the api client has been set
     * @return FieldsInfo object which contains google document information
     */
    public static FieldsInfo getInstance() {
        if (apiClient == null) {
            logger.error("Api client does not initialized");
            throw new MIRuntimeException("Api client does not initialized");
        }
        if (instance == null) {
            try {
                // Requests the metadata column list for the "ga" report type; an IOException
                // becomes an MIRuntimeException and instance stays null, so the next call tries
                // again.
                instance = new FieldsInfo(apiClient.getAnalytics().metadata().columns().list("ga").execute());
            } catch (IOException e) {
                logger.error("initializing fields info failed");
                throw new MIRuntimeException("initializing fields info failed");
            }
        }
        return instance;
    }

    /**
     * Object creation from google response
     * @param columns raw data from google
     */
    private FieldsInfo(Columns columns) {
        // Each column's dataType attribute is converted by getColumnType, while group, type and
        // description are passed through unchanged.
        for (Column column : columns.getItems()) {
            Map<String, String> attributes = column.getAttributes();
            GAField gaField = new GAField(column.getId(), getColumnType(attributes.get("dataType"))
                    , attributes.get("group"), attributes.get("type"), attributes.get("description"));
            gaFields.put(gaField.getId(), gaField);
        }
        // Added after the loop, so it replaces any column with the same id; typed TEXT with type
        // DIMENSION, it appears in dimension lists.
        GAField segmentField = new GAField("ga:segment", ParameterType.TEXT, "USER", "DIMENSION", "Additional field for segments");
        gaFields.put("ga:segment", segmentField);
    }

    /**
     *
     * @param dataType is a string name of the data type
     * @return internal data type
     */
    private ParameterType getColumnType(String dataType) {
        // INTEGER stays INTEGER; DECIMAL, PERCENT and FLOAT become DECIMAL; STRING, TIME, CURRENCY
        // and any unknown type become TEXT, the last with a warning.
        switch (dataType) {
            case "INTEGER":
                return ParameterType.INTEGER;
            case "STRING":
            case "TIME":
            case "CURRENCY":
                return ParameterType.TEXT;
            case "DECIMAL":
            case "PERCENT":
            case "FLOAT":
                return ParameterType.DECIMAL;
            default:
                logger.warn("type: {} has not found", dataType);
                return ParameterType.TEXT;
        }
    }

    /**
     * Finding header for exact field
     * @param fieldName - field name
     * @return header header entry
     */
    public QueryResponse.HeaderEntry getHeader(String fieldName) {
        QueryResponse.HeaderEntry header = new QueryResponse.HeaderEntry();
        // Adds the prefix only when absent, so "sessions" and "ga:sessions" both look up
        // ga:sessions; an unknown id throws MIRuntimeException.
        fieldName = fieldName.startsWith(FIELD_PREFIX) ? fieldName : FIELD_PREFIX.concat(fieldName);
        GAField field = gaFields.get(fieldName);
        if (field == null) {
            logger.error("Field id :{} is wrong", fieldName);
            throw new MIRuntimeException("field id :" + fieldName + " is wrong");
        }
        header.setName(field.getId());
        header.setType(field.getDataType());
        return header;
    }

    /**
     * Retrieving all dimension fields
     * @return List of dimension fields
     */
    public List<GAField> getDimensions() {
        // Builds a new list on each call, in HashMap iteration order, which is not fixed.
        List<GAField> dimensions = new ArrayList<>();
        for (GAField field : gaFields.values()) {
            if (field.getType().equals("DIMENSION")) {
                dimensions.add(field);
            }
        }
        return dimensions;
    }
}
