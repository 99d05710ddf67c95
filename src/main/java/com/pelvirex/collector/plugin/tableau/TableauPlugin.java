/*
 * Connects the collector's plugin framework to a Tableau server. Every public operation except
 * getDataFromSource first calls client.connect with the settings and API version. It then asks
 * TableauPluginClient for workbooks, views, data streams or update times and wraps the result in a
 * DataCollectorResponse. The constructor builds the settings once from the request and shares them
 * with the client on every call. Listing operations merge workbooks and views into ExternalReport
 * entries; on newer API versions views are linked to workbooks by GUID. Data and export operations
 * need a non-blank external report id, and exceptions caught inside an operation come back as a
 * StatusResponse carrying the error.
 */
package com.pelvirex.collector.plugin.tableau;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.tableau.entities.TableauServerInfo;
import com.pelvirex.collector.plugin.tableau.entities.View;
import com.pelvirex.collector.plugin.tableau.entities.Workbook;
import com.pelvirex.collector.plugin.tableau.pluginclient.TableauPluginClient;
import com.pelvirex.collector.plugin.tableau.settings.TableauSettings;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(value = "tableau")
public class TableauPlugin extends MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(TableauPlugin.class);
    /**
     * Both titles are set in getObjectList, where workbooks and views share one flat list and the
     * title is what tells the two kinds apart.
     */
    private static final String WORKBOOK_TITLE = "Tableau Dashboard";
    private static final String VIEW_TITLE = "Tableau Visualization";
    /**
     * Built once per plugin from the same settings and reused; the constructor does not connect,
     * so each operation calls connect itself before using it.
     */
    private final TableauPluginClient client;
    private final TableauSettings settings;

    /**
     * Fails fast with MIRuntimeException so no client is built for an unusable configuration:
     * first when no server is set, then when the server URL has no explicit scheme. The null check
     * runs first, so the scheme check only ever sees a configured server.
     */
    public TableauPlugin(QueryRequest request) {
        super(request);
        this.settings = (TableauSettings) createSettings(TableauSettings.class);
        if (this.settings.getServer() == null) {
            logger.error("field 'Tableau server' can not be null");
            throw new MIRuntimeException("field 'Tableau server' can not be null");
        }
        if (this.settings.getServerURL().isDefaultSchema()) {
            logger.error("field 'Tableau server' must be with schema");
            throw new MIRuntimeException("field 'Tableau server' must be with schema");
        }
        client = (TableauPluginClient) TableauPluginClient.create(settings, TableauPluginClient.class);
    }

    /**
     * On success the response carries the server info that connect returns; on IOException or
     * MIException the empty response is replaced by one that carries the error.
     */
    public DataCollectorResponse testConnection() {
        StatusResponse response = new StatusResponse();

        try {
            BIServerInfo serverInfo = client.connect(settings, settings.getApiVersion());
            response.setServerInfo(serverInfo);
        } catch (IOException | MIException e) {
            response = new StatusResponse(e);
        }
        return response;
    }

    /**
     * Returns all workbooks first and then all views, each titled by its kind. Unlike
     * getObjectHierarchy, it keeps views that have no parent workbook. The list is attached to the
     * response before it is filled, so the entries added below show up in it.
     */
    public DataCollectorResponse getObjectList() {
        ExternalReportListResponse response = new ExternalReportListResponse();

        List<ExternalReport> externalReports = new ArrayList<>();
        response.setReports(externalReports);

        try {
            client.connect(settings, settings.getApiVersion());
            List<Workbook> workbooks = client.getWorkbooks(settings);
            List<View> views;

            TableauServerInfo serverInfo = client.getServerInfo();
            String apiVersion = serverInfo.getApiVersion();
            // before API 2.2 views are fetched per workbook, afterwards per site
            if (Double.parseDouble(apiVersion) < 2.2) {
                views = client.getViewsByWorkbooks(workbooks);
            } else {
                views = client.getViewsBySite();
                setupParents(workbooks, views);
            }

            for (Workbook workbook : workbooks) {
                ExternalReport workbookReport = new ExternalReport(workbook.getId(), workbook.getName());
                workbookReport.setTitle(WORKBOOK_TITLE);
                externalReports.add(workbookReport);
            }

            for (View view : views) {
                ExternalReport viewReport = new ExternalReport(view.getId(), view.getName());
                viewReport.setTitle(VIEW_TITLE);
                externalReports.add(viewReport);
            }

            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    /**
     * Works like getObjectList, but workbooks come from toExternalReport with their update times
     * when these are fetched, and each view takes its parent workbook's update time.
     */
    public DataCollectorResponse getObjectHierarchy() {
        ExternalReportListResponse response = new ExternalReportListResponse();

        List<ExternalReport> externalReports = new ArrayList<>();
        response.setReports(externalReports);

        try {
            client.connect(settings, settings.getApiVersion());

            List<Workbook> workbooks;
            workbooks = client.getWorkbooks(settings);
            List<View> views;

            TableauServerInfo serverInfo = client.getServerInfo();
            String apiVersion = serverInfo.getApiVersion();

            if (Double.parseDouble(apiVersion) < 2.2) {
                views = client.getViewsByWorkbooks(workbooks);
            } else {
                views = client.getViewsBySite();
                setupParents(workbooks, views);
            }

            String tableauServerVersion = client.getServerInfo().getVersion();
            ComparableVersion version = new ComparableVersion(tableauServerVersion);

            // Update times are fetched one call per workbook GUID, and only when includeUpdateTime
            // is set and the server version is at least 10.0. ComparableVersion compares the parts
            // as numbers, so "9.3" falls below "10.0" and "10.0.1" passes. In every other case,
            // including when update times were not asked for, the warning is logged and attached
            // to the response.
            if (settings.isIncludeUpdateTime() &&
                    (version.compareTo(new ComparableVersion("10.0")) >= 0)) {

                for (Workbook workbook : workbooks) {
                    workbook.setUpdateTime(client.getDataLastUpdateTime(workbook.getGuid()));
                }

            } else {
                logger.warn("Could not obtain data_last_update_time, check your Tableau Server version (expected 10.0+, current - {})", tableauServerVersion);
                List<String> warnings = Collections.singletonList(String.format("Could not obtain data_last_update_time, " +
                        "check your Tableau Server version (expected 10.0+), current - %s", tableauServerVersion));
                response.setWarn(warnings);
            }

            for (Workbook workbook :
                    workbooks) {
                externalReports.add(workbook.toExternalReport());
            }

            for (View view : views) {
                // Views with a null parent are logged and left out; on API 2.2 and later, these
                // are views whose parent GUID matched no fetched workbook in setupParents.
                if (view.getParent() != null) {
                    ExternalReport textView = view.toExternalReport();
                    textView.setDataLastUpdateTime(view.getParent().getUpdateTime());
                    externalReports.add(textView);
                } else {
                    logger.warn("Skipped view, it doesn't have parent (workbook). View - {}", view.getName());
                }
            }

            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    /**
     * Maps each workbook GUID to its workbook, so a later workbook with the same GUID replaces an
     * earlier one. Each view then gets the workbook for its parent GUID, or null when that GUID is
     * not in the map.
     */
    private void setupParents(List<Workbook> workbooks, List<View> views) {
        Map<String, Workbook> map = new HashMap<>();
        for (Workbook workbook : workbooks) {
            map.put(workbook.getGuid(), workbook);
        }

        for (View view : views) {
            view.setParent(map.get(view.getParentGuid()));
        }
    }

    /**
     * Reads only the CSV header, because the parser runs with the schema-only flag, and stores it
     * as the report's columns. The try-with-resources block closes the reader and, through it, the
     * client's stream.
     */
    public DataCollectorResponse getSchema() {
        validate(settings.getExternalReportId());
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report = new ExternalReport();
        response.setReport(report);

        try {
            client.connect(settings, settings.getApiVersion());
            InputStream inputStream = client.getData(CommandType.getSchema, settings);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

                MIReader csvReader = new CsvMIReader(reader);
                QueryResponseParser parser = new QueryResponseParser(csvReader,
                        settings.getCsvOptions().setGetSchemaOnly(true));
                QueryResponse parsedResponse = parser.parse();

                report.setColumns(parsedResponse.getHeader());
                return response;
            }
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getDataFromSource() {
        // validate runs outside any try, so a blank id reaches the caller as a thrown
        // MIRuntimeException rather than a StatusResponse; the same holds in getSchema, getImage,
        // getPDF, getCSV and getDataLastUpdate.
        validate(settings.getExternalReportId());

        return super.getDataFromSource();
    }

    public DataCollectorResponse getDataUsingExternalFilters(List<RequestParameter> requestParameters) {
        try {
            client.connect(settings, settings.getApiVersion());
            InputStream inputStream;
            // Only a null list selects the unfiltered getData; an empty, non-null list still goes
            // through getDataWithFilters.
            if (requestParameters == null) {
                inputStream = client.getData(CommandType.query, settings);
            } else {
                inputStream = client.getDataWithFilters(CommandType.query, settings, requestParameters);
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

                MIReader csvReader = new CsvMIReader(reader);
                QueryResponseParser parser = new QueryResponseParser(csvReader,
                        settings.getCsvOptions().setGetSchemaOnly(false), settings.getTypeOverrides());

                // An immediate end of stream is reported as "no CSV data" instead of an
                // empty parse.
                reader.mark(1);
                if (reader.read() == -1) {
                    return new StatusResponse(new MIException("No CSV data to read. Please verify if document has data."));
                }
                // Returning to the mark undoes the one-character peek, so the parser still sees
                // the first character; a read-ahead limit of 1 is enough because only one
                // character is read.
                reader.reset();

                return parser.parse();
            }
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getImage() {
        validate(settings.getExternalReportId());

        try {
            client.connect(settings, settings.getApiVersion());
            // Forwards the parameters of the original request as filters. The open stream is
            // handed to MediaResponse and is not closed here. This method catches every Exception,
            // while getPDF and getCSV catch only IOException and MIException, so other exceptions
            // from the client propagate out of those two.
            InputStream data = client.getDataWithFilters(CommandType.getImage, settings, getRequest().getRequestParameters());
            return new MediaResponse(data, ContentType.PNG);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getPDF() {
        validate(settings.getExternalReportId());

        try {
            client.connect(settings, settings.getApiVersion());
            InputStream data = client.getDataWithFilters(CommandType.getPDF, settings, getRequest().getRequestParameters());
            return new MediaResponse(data, ContentType.PDF);
        } catch (IOException | MIException e) {
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getCSV() {
        validate(settings.getExternalReportId());

        try {
            client.connect(settings, settings.getApiVersion());
            InputStream data = client.getDataWithFilters(CommandType.getCSV, settings, getRequest().getRequestParameters());
            return new MediaResponse(data, ContentType.CSV);
        } catch (IOException | MIException e) {
            return new StatusResponse(e);
        }
    }

    /**
     * Behaves like testConnection: the server info from connect on success, or a response carrying
     * the IOException or MIException.
     */
    public DataCollectorResponse getBIToolInfo() {
        StatusResponse response = new StatusResponse();

        try {
            BIServerInfo serverInfo = client.connect(settings, settings.getApiVersion());
            response.setServerInfo(serverInfo);
        } catch (IOException | MIException e) {
            response = new StatusResponse(e);
        }
        return response;
    }

    /**
     * Picks the workbook whose name begins the report id and is followed by "/" or the id's end,
     * as in a "workbook/view" id.
     */
    public DataCollectorResponse getDataLastUpdate() {
        validate(settings.getExternalReportId());
        try {
            ExternalReportResponse response = new ExternalReportResponse();
            ExternalReport externalReport = new ExternalReport();
            List<Workbook> workbooks;
            String dataLastUpdateTime;
            String workbookId = null;

            // Like the other operations this one calls connect first.
            client.connect(settings, settings.getApiVersion());
            workbooks = client.getWorkbooks(settings);
            response.setReport(externalReport);
            externalReport.setName(settings.getExternalReportId());

            for (Workbook workbook : workbooks) {
                // Appending "/" to both sides allows only whole-name matches, for example id
                // "Sales/Overview" becomes "Sales/Overview/" and matches workbook "Sales" through
                // "Sales/", but not workbook "Sale". The first matching workbook in list order
                // wins.
                if ((settings.getExternalReportId() + "/").startsWith(workbook.getName() + "/")) {
                    workbookId = workbook.getGuid();
                    break;
                }
            }

            // When no workbook matches, workbookId stays null and an error response is returned; a
            // workbook whose GUID is blank is treated the same way.
            if (StringUtils.isNullOrWhitespace(workbookId)) {
                return new StatusResponse(new MIRuntimeException("Could not find corresponding workbook."));
            }

            dataLastUpdateTime = client.getDataLastUpdateTime(workbookId);

            externalReport.setDataLastUpdateTime(dataLastUpdateTime);
            return response;
        } catch (IOException | MIException e) {
            return new StatusResponse(e);
        }
    }

    /**
     * Rejects null, empty and whitespace-only ids by throwing MIRuntimeException, so callers stop
     * before any connection is made.
     */
    private void validate(String externalReportId) {
        if (StringUtils.isNullOrWhitespace(externalReportId))
            throw new MIRuntimeException("External Report Id is not provided");
    }
}
