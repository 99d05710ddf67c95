package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;

import java.util.Collections;

/**
 * A group workspace as listed by /groups. Its guid selects the group-scoped API base; a workspace
 * without a guid stands for the personal one.
 */
public class Workspace implements PowerBIEntity {

    @SerializedName("id")
    private String guid;

    private String name;

    public Workspace() {
    }

    public String getGuid() {
        return guid;
    }

    public Workspace setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * The level above dashboards and datasets, keyed by the "/groups/{guid}" prefix of their ids.
     */
    @Override
    public PowerBIExternalReport toExternalReport() {
        PowerBIExternalReport externalReport = new PowerBIExternalReport(String.format("/groups/%s", getGuid()),
                getName(), Collections.emptyList());
        externalReport.setLevel(2);
        return externalReport;
    }

    @Override
    public Workspace getWorkspace() {
        return this;
    }

}
