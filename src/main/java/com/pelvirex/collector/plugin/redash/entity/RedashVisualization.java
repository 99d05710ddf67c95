package com.pelvirex.collector.plugin.redash.entity;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * The visualization of a dashboard widget, with the query whose results it shows; that query is
 * its data set.
 */
@Data
public class RedashVisualization {
    private String id;
    private String name;
    private String type;
    @SerializedName("updated_at")
    private String updateDate;
    private Query query;

    public String getDataSetId() {
        return query == null ? null : query.getId();
    }

    @Data
    public static class Query {
        private String id;
        private String name;
    }
}
