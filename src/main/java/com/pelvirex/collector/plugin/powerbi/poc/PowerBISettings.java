/*
 * Configuration for the Power BI plugin, where each field is bound to a request property through
 * the Property and PropertyArray annotations and field initializers supply the starting values.
 * The external_report_id key is bound twice: once as the raw string, which is checked against a
 * regex, and once parsed into a PowerBIObjectReference that the client uses to pick what to fetch.
 * Name filters, enabled object kinds, the OLE DB executable path and the timeout shape how
 * PowerBIClient lists objects and reads data.
 */
package com.pelvirex.collector.plugin.powerbi.poc;

import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.PropertiesManager;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.di.parser.PropertyParser;
import com.pelvirex.collector.plugin.settings.validation.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PowerBISettings extends PluginSettings {

    /**
     * The accepted shape is an optional /groups/{workspace}, then /dashboards, /reports or
     * /datasets with an id, then an optional /tiles/ or /tables/ segment. For example,
     * "/groups/ws1/dashboards/d1/tiles/t1" yields workspace ws1, type dashboards, mainId d1 and
     * secondaryId t1, and "/reports/r1" is also valid. Only the last id may contain $, & or
     * spaces.
     */
    @Validate(regex = "^(/groups/(?<workspace>([\\w_\\-]+)))?/(?<type>(dashboards|reports|datasets))/(?<mainId>([\\w_\\-]+))(/(tiles|tables)/(?<secondaryId>[$&\\w_\\- ]+))?$")
    @Property("external_report_id")
    private String externalReportId;

    /**
     * The id getters below delegate to this reference, so they need external_report_id to have
     * been set.
     */
    @Property("external_report_id")
    @PropertyParser(PowerBIObjectReference.PowerBIObjectReferenceParser.class)
    private PowerBIObjectReference externalObjectReference;

    /**
     * Either key spelling fills this field.
     */
    @Property({"clientId", "client_id"})
    private String clientId;

    @Property("location_server")
    private String locationServer = "wabi-us-north-central-redirect";


    /**
     * PowerBIClient.getWorkspaces switches to the default workspace when the workspace filter is
     * empty.
     */
    @Property("dashboardsFilter")
    private MultiPattern dashboardsFilter = new MultiPattern(null);

    @Property("reportsFilter")
    private MultiPattern reportsFilter = new MultiPattern(null);

    @Property("datasetsFilter")
    private MultiPattern datasetsFilter = new MultiPattern(null);

    @Property("workspacesFilter")
    private MultiPattern workspacesFilter = new MultiPattern(null);

    /**
     * Three kinds are enabled by default, and PowerBIClient.getObjectsHierarchy checks each one.
     * DATASET has an effect only on Windows.
     */
    @PropertyArray("objectTypeFilter")
    private List<PowerBIObjectReference.ObjectType> objectsToParse = new ArrayList<>(Arrays.asList(
            PowerBIObjectReference.ObjectType.DASHBOARD,
            PowerBIObjectReference.ObjectType.DATASET,
            PowerBIObjectReference.ObjectType.REPORT
    ));

    /**
     * This path is relative, and getPathToOleDbExe resolves it.
     */
    @Property("pathToOleDbExe")
    private String pathToOleDbExe = "oledb\\OLE DB Connector.exe";

    @Property("rowsLimit")
    private int rowsLimit = 20000;

    /**
     * Passed unchanged to every OLEDBClient this plugin creates.
     */
    @Property("timeout")
    private int timeout = 600000;


    public PowerBIObjectReference getObjectReference() {
        return externalObjectReference;
    }

    public String getDashboardId() {
        return getObjectReference().getDashboardId();
    }

    public String getReportId() {
        return getObjectReference().getReportId();
    }

    public String getDatasetId() {
        return getObjectReference().getDatasetId();
    }

    public int getTimeout() {
        return timeout;
    }

    public MultiPattern getDashboardsFilter() {
        return dashboardsFilter;
    }

    public MultiPattern getReportsFilter() {
        return reportsFilter;
    }

    public MultiPattern getDatasetsFilter() {
        return datasetsFilter;
    }

    public MultiPattern getWorkspacesFilter() {
        return workspacesFilter;
    }

    public List<PowerBIObjectReference.ObjectType> getObjectsToParse() {
        return objectsToParse;
    }

    public String getExternalReportId() {
        return externalReportId;
    }

    public void setExternalReportId(String externalReportId) {
        this.externalReportId = externalReportId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getLocationServer() {
        return locationServer;
    }

    /**
     * The jar's location comes first, then the platform separator and the configured relative
     * path. A jar location "X" with the default path gives "X" + separator + "oledb\OLE DB
     * Connector.exe".
     */
    public String getPathToOleDbExe() {
        return PropertiesManager.getPathToJarByClass(PowerBISettings.class)
                + File.separator
                + pathToOleDbExe;
    }

    public int getRowsLimit() {
        return rowsLimit;
    }
}
