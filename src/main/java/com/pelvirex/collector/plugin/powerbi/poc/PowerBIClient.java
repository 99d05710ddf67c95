/*
 * Lists Power BI objects and reads their data, through a REST client built once from the settings'
 * username, password and client id and, on Windows only, an external OLE DB executable.
 * getObjectsHierarchy goes through the filtered workspaces and, for each object kind enabled in
 * the settings, adds dashboards with their tiles, reports, and datasets with their tables to one
 * flat list. getData branches on the type of the configured object reference. Tiles are read from
 * the tile payload that the REST client returns, and tables are fetched as CSV text from the OLE
 * DB process and then parsed. The settings object is kept and read again on each call.
 */
package com.pelvirex.collector.plugin.powerbi.poc;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolatorImpl;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dashboard;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dataset;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.OleDbTable;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Report;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Tile;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Workspace;
import com.pelvirex.collector.plugin.powerbi.poc.oledb.OLEDBClient;
import com.pelvirex.collector.plugin.powerbi.poc.parse.PowerBIListDataReader;
import com.pelvirex.collector.plugin.powerbi.poc.parse.TileDataAdapter;
import com.pelvirex.collector.plugin.powerbi.poc.rest.RestClient;
import com.pelvirex.collector.plugin.settings.MultiPattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerBIClient {

    public static final Logger log = LoggerFactory.getLogger(PowerBIClient.class);

    private PowerBISettings settings;

    private RestClient restClient;

    /**
     * Credentials are copied into the REST client here, so later changes to those settings values
     * do not reach it.
     */
    public PowerBIClient(PowerBISettings settings) {
        this.settings = settings;

        restClient = new RestClient(settings.getUsername(), settings.getPassword(),
                settings.getClientId());
    }

    public PowerBISettings getSettings() {
        return settings;
    }

    /**
     * Within each workspace, results are ordered dashboards and tiles first, then reports, then
     * datasets and tables. The dataset branch is skipped without notice on other operating
     * systems. Any exception from that branch is wrapped as MIRuntimeException, which ends the
     * whole listing rather than just that workspace.
     */
    public List<PowerBIExternalReport> getObjectsHierarchy() throws MIException {
        List<PowerBIExternalReport> exReports = new ArrayList<>();
        List<Workspace> workspaces = getWorkspaces();

        for (Workspace workspace : workspaces) {
            if (settings.getObjectsToParse()
                    .contains(PowerBIObjectReference.ObjectType.DASHBOARD)) {
                exReports.addAll(getTilesHierarchy(workspace));
            }

            if (settings.getObjectsToParse()
                    .contains(PowerBIObjectReference.ObjectType.REPORT)) {
                exReports.addAll(getReportsHierarchy(workspace));
            }

            if (SystemUtils.IS_OS_WINDOWS && settings.getObjectsToParse()
                    .contains(PowerBIObjectReference.ObjectType.DATASET)) {
                try {
                    exReports.addAll(getDatasetsHierarchy(workspace));
                } catch (Exception e) {
                    throw new MIRuntimeException(e);
                }
            }
        }

        return exReports;
    }

    /**
     * If the workspace filter is empty, the result is a one-element list holding null.
     * getObjectsHierarchy then runs once and passes null on to every REST call. Otherwise every
     * workspace is fetched and only those whose name matches at least one pattern are kept, so a
     * filter that matches nothing gives an empty list and an empty hierarchy.
     */
    private List<Workspace> getWorkspaces() throws MIException {
        MultiPattern filter = settings.getWorkspacesFilter();
        if (filter.empty()) {
            // A single null workspace stands for the default (personal) workspace
            ArrayList<Workspace> arrayWithNull = new ArrayList<>();
            arrayWithNull.add(null);
            return arrayWithNull;
        }

        List<Workspace> workspaces = restClient.getWorkspaces();
        List<Workspace> res = new ArrayList<>();
        List<String> workspaceNames = new ArrayList<>();
        for (Workspace workspace : workspaces) {
            if (filter.matchesAny(workspace.getName())) {
                res.add(workspace);
                workspaceNames.add(workspace.getName());
            }
        }

        log.debug("Workspaces after filtration: {} - {}", res.size(), StringUtils.join(workspaceNames, ','));
        return res;
    }

    /**
     * A failure to list datasets is logged and gives an empty result for this workspace only.
     * Table lookups that fail still propagate. Dataset entries come first in the result, followed
     * by the tables of all kept datasets in dataset order.
     */
    private List<PowerBIExternalReport> getDatasetsHierarchy(Workspace workspace)
            throws MIException, IOException, InterruptedException {
        List<PowerBIExternalReport> res = new ArrayList<>();

        List<Dataset> tmpDatasets;
        try {
            tmpDatasets = restClient.getDatasets(workspace);
        } catch (MIException mie) {
            log.error("Failed to get datasets list: {}", mie);
            return new ArrayList<>();
        }
        List<Dataset> datasets = new ArrayList<>();
        for (Dataset dataset : tmpDatasets) {
            if (settings.getDatasetsFilter()
                    .matchesAny(dataset.getTitle())) {
                // The workspace is attached before the dataset is handed to OLEDBClient.getTables,
                // which receives the dataset.
                dataset.setWorkspace(workspace);
                datasets.add(dataset);
            }
        }
        res.addAll(PowerBIExternalReport.toPowerBIExternalReports(datasets));

        OLEDBClient oledbClient = new OLEDBClient(settings.getPathToOleDbExe(), settings.getTimeout());


        List<OleDbTable> oleDbTables = new ArrayList<>();
        for (Dataset dataset : datasets) {
            log.debug("Getting tables for Dataset: {}", dataset);
            List<OleDbTable> datasetTables = oledbClient.getTables(settings, dataset);
            for (OleDbTable table : datasetTables) {
                // Each table's parent is set before conversion, so every table entry refers back
                // to the dataset it came from.
                table.setParent(dataset);
            }
            oleDbTables.addAll(datasetTables);
        }
        res.addAll(PowerBIExternalReport.toPowerBIExternalReports(oleDbTables));

        return res;
    }

    /**
     * Only reports whose title matches the reports filter are kept, and each is tagged with its
     * workspace. Report.PARENT is put at the front only when something matched. Two matching
     * reports give [PARENT, r1, r2], and none give an empty list, so workspaces without reports
     * add no parent entry.
     */
    private List<PowerBIExternalReport> getReportsHierarchy(Workspace workspace)
            throws MIException {
        List<PowerBIExternalReport> res = new ArrayList<>();

        List<Report> tmpReports = restClient.getReports(workspace);
        List<Report> reports = new ArrayList<>();
        for (Report report : tmpReports) {
            if (settings.getReportsFilter().matchesAny(report.getTitle())) {
                report.setWorkspace(workspace);
                reports.add(report);
            }
        }
        res.addAll(PowerBIExternalReport.toPowerBIExternalReports(reports));

        if (!res.isEmpty()) {
            res.add(0, Report.PARENT);
        }

        return res;
    }

    /**
     * Tiles are requested only for dashboards whose title matches the dashboards filter.
     * ListUtils.union builds a new list with the dashboards followed by the collected tiles, and
     * that list is converted in one pass.
     */
    private List<PowerBIExternalReport> getTilesHierarchy(Workspace workspace) throws MIException {

        List<Dashboard> dashboards = restClient.getDashboards(workspace);
        List<Tile> tiles = new ArrayList<>();
        MultiPattern dashboardsFilter = settings.getDashboardsFilter();

        for (Dashboard dashboard : dashboards) {
            if (dashboardsFilter.matchesAny(dashboard.getTitle())) {
                tiles.addAll(restClient.getTiles(dashboard));
            }
        }
        return PowerBIExternalReport.toPowerBIExternalReports(ListUtils.union(dashboards, tiles));
    }

    /**
     * It never returns false, because a failed login can only show up as an exception thrown by
     * login.
     */
    public boolean testConnection() throws Exception {
        restClient.login();
        return true;
    }

    public QueryResponse getData() throws Exception {
        return getData(false);
    }

    /**
     * TILE references are answered from the REST tile payload. TABLE references need Windows and
     * the OLE DB executable. Any other type, such as a dashboard or report, is logged and rejected
     * with MIException. In the table branch, any failure while fetching or parsing is wrapped as
     * MIRuntimeException.
     */
    public QueryResponse getData(boolean schemaOnly) throws Exception {
        PowerBIObjectReference objectReference = settings.getObjectReference();

        if (objectReference.getType().equals(PowerBIObjectReference.ObjectType.TILE)) {
            return getTileData(schemaOnly);
        } else if (objectReference.getType().equals(PowerBIObjectReference.ObjectType.TABLE)) {
            if (!SystemUtils.IS_OS_WINDOWS) {
                throw new IllegalStateException(
                        String.format("Cannot connect to OLE-DB on %s", SystemUtils.OS_NAME)
                );
            }
            OLEDBClient client = new OLEDBClient(settings.getPathToOleDbExe(), settings.getTimeout());

            try {
                String data = client.getData(settings, settings.getObjectReference());
                log.debug("DATA \n {}", data);

                CsvMIReader reader = new CsvMIReader(data);
                // The schema-only flag travels through the CSV options, and
                // settings.getTypeOverrides adjusts the inferred column types.
                QueryResponseParser parser =
                        new QueryResponseParser(reader,
                                settings.getCsvOptions().setGetSchemaOnly(schemaOnly), settings.getTypeOverrides());
                QueryResponse response = parser.parse();
                return response;

            } catch (Exception e) {
                throw new MIRuntimeException(e);
            }
        } else {
            String msg = String.format("Cannot get data from object with type %s", objectReference.getType());
            log.error(msg);
            throw new MIException(msg);
        }
    }

    /**
     * The workspace object is built from the referenced id alone, just to address the lookup. If
     * the tile data type is not supported by TileDataAdapter, an IllegalArgumentException names
     * the tile title.
     */
    private QueryResponse getTileData(boolean schemaOnly) throws Exception {
        PowerBIObjectReference objectReference = settings.getObjectReference();

        String workspaceId = objectReference.getWorkspaceId();
        Workspace workspace = new Workspace().setGuid(workspaceId);

        String dashboardId = objectReference.getDashboardId();
        String tileId = objectReference.getTileId();

        Tile tile = restClient.getTileByIds(workspace, dashboardId, tileId);
        int type = tile.getTileData().getType();
        if (!TileDataAdapter.isSupportedType(type)) {
            throw new IllegalArgumentException(
                    String.format("Cannot load data from object %s",
                            tile.getTitle())
            );
        }

        List<TileData.TileDataHeader> tileDataHeaders = tile.getTileData().getHeader();
        QueryResponse resp = new QueryResponse();

        // In schema-only mode the headers are converted directly and the rows are never read.
        if (schemaOnly) {
            List<QueryResponse.HeaderEntry> headers = new ArrayList<>();
            for (TileData.TileDataHeader header : tileDataHeaders) {
                headers.add(header.toHeaderEntry());
            }
            resp.setHeader(headers);
            return resp;
        }

        List<List<String>> data = tile.getTileData().getData();
        // The rows go into a list-based reader so the same QueryResponseParser used for CSV can
        // parse them.
        PowerBIListDataReader reader = new PowerBIListDataReader(tileDataHeaders, data);

        QueryResponseParser parser =
                new QueryResponseParser(reader, settings.getCsvOptions());
        resp = parser.parse();

        return resp;

    }

    private List<List<Object>> parseData(List<List<String>> data, List<TileData.TileDataHeader> headers) {
        if (data == null) {
            throw new MIRuntimeException("Cannot load data. API returned empty dataset for current element");
        }

        List<List<Object>> res = new ArrayList<>();
        DataTypeInterpolatorImpl interp = new DataTypeInterpolatorImpl(settings.getCsvOptions());
        for (List<String> row : data) {
            List<Object> resRow = new ArrayList<>();

            if (headers.size() != row.size()) {
                throw new IllegalStateException("Size of data and headers mismatch");
            }

            for (int i = 0; i < row.size(); i++) {
                if (headers.get(i).getParameterType().equals(ParameterType.INTEGER)) {
                    row.set(i, row.get(i).replaceAll("L", ""));
                }
                resRow.add(interp.getObjectAsSpecified(row.get(i), headers.get(i).getParameterType()));
            }
            res.add(resRow);
        }
        return res;
    }
}
