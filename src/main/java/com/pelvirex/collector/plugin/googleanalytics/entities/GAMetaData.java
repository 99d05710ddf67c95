/*
 * Carries the field catalogue and segment list that the plugin returns as its tool metadata.
 */
package com.pelvirex.collector.plugin.googleanalytics.entities;

import java.util.List;

import lombok.Data;

@Data
public class GAMetaData {
    private List<GAField> fields;
    private List<GASegment> segments;

    public List<GAField> getFields() {
        return fields;
    }

    public List<GASegment> getSegments() {
        return segments;
    }

    public void setFields(List<GAField> fields) {
        this.fields = fields;
    }

    public void setSegments(List<GASegment> segments) {
        this.segments = segments;
    }
}
