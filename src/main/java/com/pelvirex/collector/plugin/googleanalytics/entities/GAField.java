package com.pelvirex.collector.plugin.googleanalytics.entities;

import com.pelvirex.collector.plugin.ParameterType;

/**
 * One column of the GA metadata: its id (e.g. "ga:sessions"), the collector type of its values,
 * its group, whether it is a DIMENSION or a METRIC, and its description.
 */
public class GAField {
    private String id;
    private ParameterType dataType;
    private String group;
    private String type;
    private String description;

    public GAField(String id, ParameterType dataType, String group, String type, String description) {
        this.id = id;
        this.dataType = dataType;
        this.group = group;
        this.type = type;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public ParameterType getDataType() {
        return dataType;
    }

    public String getType() {
        return type;
    }
}
