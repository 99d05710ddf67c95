package com.pelvirex.collector.plugin.redash.entity;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

/**
 * A dashboard of the dashboards list; its slug (the alias) addresses it in the API.
 */
@Data
public class RedashDashboard {
    private String id;
    private String name;
    @SerializedName("slug")
    private String alias;
    @SerializedName("updated_at")
    private String updateDate;
}
