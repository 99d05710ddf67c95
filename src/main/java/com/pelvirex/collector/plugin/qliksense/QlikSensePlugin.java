/*
 * Adapts the plugin operations (connection test, object list and hierarchy, schema, filters, data
 * and screenshot) to calls on QlikSensePluginClient, passing the shared settings object to each
 * call. The constructor builds the settings, creates the client and validates the request, in that
 * order. Each public operation catches any exception and returns a StatusResponse built from it
 * instead of throwing. Before data or an image is fetched, the request parameters are checked
 * against the filters and filter values the client reports.
 */
package com.pelvirex.collector.plugin.qliksense;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.qliksense.client.QlikSenseBIServerInfo;
import com.pelvirex.collector.plugin.qliksense.client.QlikSensePluginClient;
import com.pelvirex.collector.plugin.qliksense.utils.QSValidator;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CsvOptions;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(value = "qliksense")
public class QlikSensePlugin extends MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(QlikSensePlugin.class);
    /**
     * Level names for the hierarchy response, in this order, from Object up to Application.
     */
    private static final List<String> HIERARCHY_LEVEL_NAMES = Arrays.asList("Object", "Sheet", "Application");
    private final QlikSensePluginClient client;
    /**
     * Left non-final because it is assigned inside the constructor's try block.
     */
    private QlikSenseSettings settings;


    /**
     * Settings are built first because both client creation and validation take them; a failed
     * settings build stops construction before any client exists.
     */
    public QlikSensePlugin(QueryRequest request) {
        super(request);
        try {
            // If settings cannot be built, the error is logged and construction fails with the
            // original cause.
            settings = createSettings(QlikSenseSettings.class);
        } catch (Exception e) {
            logger.error("Could not instantiate settings for QlikSense Plugin.", e);
            throw new RuntimeException("Could not instantiate settings for QlikSense Plugin. " + e.getMessage(), e);
        }
        client = QlikSensePluginClient.create(settings, QlikSensePluginClient.class);
        QSValidator.validate(request, settings);
    }

    /**
     * On success the response carries the server info returned by connect; on failure the logged
     * message omits the exception, which travels only in the returned StatusResponse.
     */
    public DataCollectorResponse testConnection() {
        StatusResponse response = new StatusResponse();
        try {
            QlikSenseBIServerInfo serverInfo = client.connect(settings);
            response.setServerInfo(serverInfo);
        } catch (Exception e) {
            logger.error("Test connection failed.");
            return new StatusResponse(e);
        }
        return response;
    }

    public DataCollectorResponse getObjectList() {
        ExternalReportListResponse response = new ExternalReportListResponse();
        try {
            List<ExternalReport> externalReports = client.getObjectsAsList(settings);
            response.setReports(externalReports);
        } catch (Exception e) {
            logger.error("Could not obtain list of objects, error - {}", e.getMessage());
            return new StatusResponse(e);
        }
        return response;
    }

    public DataCollectorResponse getObjectHierarchy() {
        ExternalReportListResponse response = new ExternalReportListResponse();
        try {
            List<ExternalReport> externalReports = client.getObjectsAsHierarchy(settings);
            // Unlike getObjectList, the hierarchy response also sets the fake-objects flag and the
            // level names alongside the report list.
            response.setIncludeFakeObjects(true);
            response.setHierarchyLevelNames(HIERARCHY_LEVEL_NAMES);
            response.setReports(externalReports);
        } catch (Exception e) {
            logger.error("Could not obtain object hierarchy, error - {}", e.getMessage());
            return new StatusResponse(e);
        }
        return response;
    }

    public DataCollectorResponse getSchema() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport externalReport;
        try {
            externalReport = client.getSchema(settings);
        } catch (Exception e) {
            // The report id named in the log comes from settings, because the schema is always
            // fetched for the report configured there.
            logger.error("Could not obtain schema of report {}, error - {}", settings.getExternalReportId(), e.getMessage());
            return new StatusResponse(e);
        }
        response.setReport(externalReport);
        return response;
    }

    /**
     * The client returns the data as CSV text, and the options are set to match it: a header row
     * of labels, comma-separated values, and full rows rather than the schema alone.
     */
    protected DataCollectorResponse getDataUsingExternalFilters(List<RequestParameter> requestParameters) {
        try {
            BufferedReader reader = client.getData(requestParameters, settings);
            CsvOptions csvOptions = settings.getCsvOptions()
                    .setHeaderLabelsExists(true)
                    .setSeparator(',')
                    .setGetSchemaOnly(false);
            QueryResponseParser parser = new QueryResponseParser(new CsvMIReader(reader), csvOptions);
            // Any failure, including a parse failure, becomes a StatusResponse; nothing is logged
            // here.
            return parser.parse();
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getImage() {
        try {
            // Validation runs first, so a parameter the server does not know aborts the screenshot
            // before the filters are changed.
            chekRequestParameters();
            List<RequestParameter> requestParameters = getRequest().getRequestParameters();
            if (requestParameters != null && !requestParameters.isEmpty()) {
                // Valid parameters are added to the settings' external filters so that
                // getScreenshot, which takes only settings, applies them.
                settings.getExternalFilters().addAll(requestParameters);
            }
            BufferedImage bufferedImage = client.getScreenshot(settings);
            return new MediaResponse(bufferedImage);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getFilters() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report;
        try {
            report = client.getFilters(settings);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
        response.setReport(report);
        return response;
    }

    @Override
    public DataCollectorResponse getDataFromSource() {
        try {
            chekRequestParameters();
        } catch (Exception e) {
            return new StatusResponse(e);
        }
        // Reached only after the parameters pass validation; the base class then produces the data
        // response.
        DataCollectorResponse dataCollectorResponse = super.getDataFromSource();
        return dataCollectorResponse;
    }

    /**
     * A null or empty parameter list returns at once without calling the server. Otherwise each
     * parameter must name a server filter, and each of its values must be among that filter's
     * values. For example, a parameter Region=[East, West] checked against a Region filter whose
     * values are [East, North] passes East and throws on West. A name that matches no filter
     * throws "does not exist".
     */
    private void chekRequestParameters() throws Exception {
        List<RequestParameter> requestParameters = getRequest().getRequestParameters();
        if (requestParameters != null && !requestParameters.isEmpty()) {
            // The filter list is fetched once per check, not once per parameter.
            ExternalReportResponse response = (ExternalReportResponse) getFilters();
            List<RequestParameter> filters = response.getReport().getFilters();
            for (RequestParameter requestParameter : requestParameters) {
                boolean isExist = false;
                for (ExternalFilterCriteria filter : filters) {
                    if (requestParameter.getFilterName().equals(filter.getFilterName())) {
                        isExist = true;
                        List<String> requestParameterValues = requestParameter.getFilterValues();
                        // Values are fetched from the client for each parameter whose filter name
                        // matches, so n matching parameters make n calls.
                        List<String> filterValues = client.getFilterVAlues(settings, filter.getFilterName());
                        for (String requestParameterValue : requestParameterValues) {
                            if (!filterValues.contains(requestParameterValue)) {
                                logger.error("Value: {} is not correct for filter: {}", requestParameterValue, filter.getFilterName());
                                throw new MIRuntimeException("Value: " + requestParameterValue + " is not correct for filter: " + filter.getFilterName());
                            }
                        }
                        // Only the first filter with a matching name is checked; the break also
                        // keeps isExist true for the test below.
                        break;
                    }
                }
                if (!isExist) {
                    logger.error("filter: {} does not exist ", requestParameter.getFilterName());
                    throw new MIRuntimeException("filter: " + requestParameter.getFilterName() + " does not exist ");
                }
            }
        }
    }

    /**
     * Like getFilters, this returns the report the client builds from the settings, or a
     * StatusResponse if the call fails.
     */
    public DataCollectorResponse getFilterValues() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report;
        try {
            report = client.getFilterValues(settings);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
        response.setReport(report);
        return response;
    }
}
