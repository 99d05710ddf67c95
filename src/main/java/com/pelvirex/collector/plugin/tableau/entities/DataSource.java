package com.pelvirex.collector.plugin.tableau.entities;

/**
 * A data source a workbook connects to; its update time is the REST API's updatedAt
 * (yyyy-MM-dd'T'HH:mm:ss'Z').
 */
public class DataSource {
    private final String id;
    private final String name;
    private String contentUrl;
    private String type;
    private String createdAt;
    private String updatedAt;

    public DataSource(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public DataSource(String id, String name, String contentUrl, String type, String createdAt, String updatedAt) {
        this(id, name);
        this.contentUrl = contentUrl;
        this.type = type;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUpdateTime() {
        return updatedAt;
    }
}
