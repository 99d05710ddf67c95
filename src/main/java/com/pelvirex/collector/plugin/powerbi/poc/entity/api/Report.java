/*
 * Represents a report from the API and converts it into an image-capable, level 0 external report.
 * Each converted report is placed under the shared PARENT node instead of under a workspace
 * object. PARENT is a level 1 grouping report with no capabilities.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Report extends PowerBIParentEntity implements PowerBIEntity {

    /**
     * Built once when the class loads. Its id is the parentId given to each converted report.
     */
    public static final PowerBIExternalReport PARENT = (PowerBIExternalReport) new PowerBIExternalReport("parent_report", "Reports", Collections.emptyList()).setLevel(1);

    private static final String REPORT_MI_TITLE = "PowerBI Report";

    private static final List<ReportCapability> REPORT_CAPABILITIES = Arrays.asList(ReportCapability.IMAGE);

    @SerializedName("id")
    private String guid;

    @SerializedName("name")
    private String title;

    // app.powerbi.com/groups/{workspaceId}/reports/{reportId}
    private String embedUrl;

    private String datasetId;

    public Report() {

    }

    /**
     * Example: no workspace and guid r1 give /groups/me/reports/r1.
     */
    public String getId() {
        return String.format("/groups/%s/reports/%s", getWorkspaceGuid(), getGuid());
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getEmbedUrl() {
        return embedUrl;
    }

    @Override
    public String toString() {
        return "Report{" +
                "guid='" + guid + '\'' +
                ", title='" + title + '\'' +
                '}';
    }

    @Override
    public PowerBIExternalReport toExternalReport() {

        PowerBIExternalReport externalReport = (PowerBIExternalReport) new PowerBIExternalReport(getId(), getTitle(), REPORT_CAPABILITIES)
                .setGuid(getGuid())
                .setEmbedUrl(getEmbedUrl())
                .setType(PowerBIObjectReference.ObjectType.REPORT);
        externalReport.setLevel(0);
        externalReport.setTitle(REPORT_MI_TITLE);
        externalReport.setParentId(PARENT.getId());
        return externalReport;
    }

}
