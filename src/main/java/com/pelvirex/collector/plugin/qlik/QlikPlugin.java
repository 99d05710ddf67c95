/*
 * Runs the Qlik data-collector operations for one request: the constructor builds the settings and
 * a QlikViewPluginClient, and every public method reuses both. Most operations validate the
 * settings, call the client and wrap its result in a response object. Client exceptions are caught
 * and returned as a StatusResponse that carries the exception message. getObjectList changes the
 * shared settings and then delegates to getObjectHierarchy.
 */
package com.pelvirex.collector.plugin.qlik;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.qlik.client.QlikViewPluginClient;
import com.pelvirex.collector.plugin.qlik.util.RequestValidator;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("qlik")
public class QlikPlugin extends MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(QlikPlugin.class);
    /**
     * Level names sent with every hierarchy response, listed from object up to document.
     */
    private static final List<String> HIERARCHY_LEVEL_NAMES = Arrays.asList("Object", "Sheet", "Document");

    private final QlikViewPluginClient client;
    private QlikSettings settings;

    public QlikPlugin(QueryRequest request) {
        super(request);
        // A failure here is only logged, so settings stays null and that null is passed to the
        // client factory and to later validation.
        try {
            settings = createSettings(QlikSettings.class);
        } catch (Exception e) {
            logger.error("Could not instantiate settings for Qlik Plugin.", e);
        }
        client = QlikViewPluginClient.create(settings, QlikViewPluginClient.class);
    }

    public DataCollectorResponse testConnection() {
        // validate() runs outside the try, so invalid settings escape as IllegalArgumentException
        // instead of becoming an error StatusResponse; getSchema, getDataFromSource and getImage
        // do the same.
        validate();
        StatusResponse statusResponse = new StatusResponse();
        try {
            BIServerInfo serverInfo = client.connect(settings);
            statusResponse.setServerInfo(serverInfo);
            logger.debug("Connection was successful, qv-server is {}", serverInfo.getVersion());
            return statusResponse;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public DataCollectorResponse getObjectList() {
        logger.debug("Getting objects as list.");
        // Skips the change when settings creation failed; otherwise the flag stays false on the
        // shared settings for any later call on this instance.
        if (settings != null) {
            settings.setPullObjectsListAsHierarchy(false);
        }
        return getObjectHierarchy();
    }

    public DataCollectorResponse getObjectHierarchy() {
        try {
            // Here validation sits inside the try, so invalid settings come back as an error
            // StatusResponse rather than an exception.
            validate();
            logger.debug("Getting objects as hierarchy.");
            ExternalReportListResponse response = new ExternalReportListResponse();
            response.setIncludeFakeObjects(true);
            response.setHierarchyLevelNames(HIERARCHY_LEVEL_NAMES);
            List<ExternalReport> reports = client.getObjects(settings);
            response.setReports(reports);
            logger.debug("Found {} report(s)", response.getReports().size());
            return response;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public DataCollectorResponse getSchema() {
        validate();
        try {
            ExternalReportResponse response = new ExternalReportResponse();
            ExternalReport schema = client.getSchema(settings);
            response.setReport(schema);
            // A null schema or column list throws inside the try and is reported through
            // handleException.
            logger.debug("Obtained schema, {} column(s)", schema.getColumns().size());
            return response;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public DataCollectorResponse getDataFromSource() {
        validate();
        try {
            return client.getData(settings);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    public DataCollectorResponse getImage() {
        validate();
        try {
            // The client's image result is labelled as PNG content.
            return new MediaResponse(client.getImage(settings), ContentType.PNG);
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Last update, filters and filter values all return the same client metadata report.
     */
    public DataCollectorResponse getDataLastUpdate() {
        return getMetadataResponse();
    }

    public DataCollectorResponse getFilters() {
        return getMetadataResponse();
    }

    public DataCollectorResponse getFilterValues() {
        return getMetadataResponse();
    }

    /**
     * Rethrows any validator failure as IllegalArgumentException with the same message, but
     * without the original exception as its cause.
     */
    private void validate() {
        try {
            logger.debug("Start validation");
            RequestValidator.validateFields(settings);
            logger.debug("Validation success");
        } catch (Exception e) {
            logger.error("Validation was failed.");
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * validate() is not called here, so the client receives the settings as they stand; a client
     * exception becomes an error StatusResponse.
     */
    private DataCollectorResponse getMetadataResponse() {
        ExternalReportResponse response = new ExternalReportResponse();
        ExternalReport report;
        try {
            report = client.getMetadata(settings);
        } catch (Exception e) {
            return handleException(e);
        }
        response.setReport(report);
        return response;
    }

    /**
     * The log and the response keep only the exception message; the stack trace is not logged.
     */
    private StatusResponse handleException(Exception exception) {
        logger.error("Error occurred, message - {}", exception.getMessage());
        StatusResponse errorResponse = new StatusResponse();
        errorResponse.setError(exception.getMessage());
        return errorResponse;
    }
}
