/*
 * Represents a dashboard read from the Power BI API; Gson fills guid from id and title from
 * displayName. Its id has the shape /groups/{workspace}/dashboards/{guid}, with "me" used when no
 * workspace is set, and Tile builds its own ids from it. toExternalReport turns it into an
 * image-capable, level 1 external report.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;

import java.util.Arrays;
import java.util.List;

public class Dashboard extends PowerBIParentEntity implements PowerBIEntity {

    private static final List<ReportCapability> DASHBOARD_CAPABILITIES = Arrays.asList(ReportCapability.IMAGE);

    private static final String DASHBOARD_MI_TITLE = "PowerBI Dashboard";

    @SerializedName("id")
    private String guid;

    @SerializedName("displayName")
    private String title;

    //https://app.powerbi.com/groups/me/dashboards/{dashboardId}
    private String embedUrl;

    public Dashboard() {
        super();
    }

    public String getGuid() {
        return guid;
    }

    /**
     * Example: workspace w1 and guid d1 give /groups/w1/dashboards/d1.
     */
    public String getId() {
        return String.format("/groups/%s/dashboards/%s", getWorkspaceGuid(), getGuid());
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Dashboard{" +
                "guid='" + guid + '\'' +
                ", title='" + title + '\'' +
                ", embedUrl='" + embedUrl + '\'' +
                '}';
    }

    @Override
    public PowerBIExternalReport toExternalReport() {
        // The dashboard's title becomes the report name, while setTitle gets the fixed type label.
        PowerBIExternalReport externalReport = (PowerBIExternalReport) new PowerBIExternalReport(getId(), getTitle(), DASHBOARD_CAPABILITIES)
                .setEmbedUrl(embedUrl)
                .setType(PowerBIObjectReference.ObjectType.DASHBOARD)
                .setGuid(getGuid());
        externalReport.setTitle(DASHBOARD_MI_TITLE);
        externalReport.setLevel(1);
        return externalReport;
    }

}
