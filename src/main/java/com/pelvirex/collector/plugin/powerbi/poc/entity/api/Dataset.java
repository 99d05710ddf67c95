/*
 * Represents a dataset from the API; Gson maps id to guid and name to title. It converts into a
 * data-capable, level 1 external report. Its id has the shape /groups/{workspace}/datasets/{guid},
 * and OleDbTable uses that id as the prefix for its table ids.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dataset extends PowerBIParentEntity implements PowerBIEntity {

    private static final String DATASET_MI_TITLE = "PowerBI Dataset";

    private static final List<ReportCapability> DATASET_CAPABILITIES = Arrays.asList(ReportCapability.DATA);

    @SerializedName("id")
    private String guid;

    @SerializedName("name")
    private String title;

    private boolean addRowsAPIEnabled;

    private List<OleDbTable> oleDbTables = new ArrayList<>();

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return String.format("/groups/%s/datasets/%s", getWorkspaceGuid(), getGuid());
    }

    public String getTitle() {

        // Adds a suffix, so title Sales gives "Sales (Dataset)"; a null title gives "null
        // (Dataset)".
        return String.format("%s (Dataset)",this.title);
    }

    @Override
    public String toString() {
        return "Dataset{" +
                "guid='" + guid + '\'' +
                ", title='" + title + '\'' +
                ", addRowsAPIEnabled=" + addRowsAPIEnabled +
                '}';
    }

    @Override
    public PowerBIExternalReport toExternalReport() {

        // Unlike Dashboard, no embed URL is set.
        PowerBIExternalReport externalReport = (PowerBIExternalReport) new PowerBIExternalReport(getId(), getTitle(), DATASET_CAPABILITIES)
                .setGuid(getGuid())
                .setType(PowerBIObjectReference.ObjectType.DATASET);
        externalReport.setLevel(1);
        externalReport.setTitle(DATASET_MI_TITLE);
        return externalReport;
    }
}
