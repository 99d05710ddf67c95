/*
 * Exposes the collector operations (connection test, object list and hierarchy, schema, data and
 * image) by forwarding each one to a SpotfireWPClient that is built from the plugin settings. The
 * constructor loads the settings first and then the client, and it wraps any failure in
 * MIRuntimeException, so a plugin instance is never left partly built. Each operation catches
 * exceptions from the client, logs the message and returns StatusResponse(e), so callers get a
 * response object instead of an exception. Data and image calls pass the parameters of the
 * incoming QueryRequest straight to the client.
 */
package com.pelvirex.collector.plugin.spotfire;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(value = "spotfire")
public class SpotfirePlugin extends MIPlugin {

    private static final Logger logger = LoggerFactory.getLogger(SpotfirePlugin.class);
    private final SpotfireSettings settings;
    private final SpotfireWPClient client;

    /**
     * Settings must be created before the client because the client constructor receives them and
     * builds its own PJSClient from them.
     */
    public SpotfirePlugin(QueryRequest request) {
        super(request);
        try {
            this.settings = createSettings(SpotfireSettings.class);
        } catch (Exception e) {
            logger.error("Could not instantiate settings for Spotfire Plugin.");
            throw new MIRuntimeException(e);
        }
        try {
            this.client = new SpotfireWPClient(this.settings);
        } catch (Exception e) {
            logger.error("Could not instantiate web client for Spotfire Plugin.");
            throw new MIRuntimeException(e);
        }
    }

    public DataCollectorResponse testConnection() {
        // Validation runs outside the try block, so a missing PhantomJS path throws
        // MIRuntimeException to the caller instead of coming back as a failed StatusResponse.
        this.validate(this.settings);
        try {
            this.client.testConnection();
            // A StatusResponse built without an exception marks the test as passed.
            return new StatusResponse();
        } catch (Exception e) {
            this.logger.error("Test connection failed. Message - {}", e.getMessage());
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getObjectList() {
        try {
            final ExternalReportListResponse response = new ExternalReportListResponse();
            final List<ExternalReport> reports = this.client.getViews();
            response.setReports(reports);
            return response;
        } catch (Exception e) {
            this.logger.error("Could not get Spotfire objects, message - {}", e.getMessage());
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getObjectHierarchy() {
        // The hierarchy is the same flat report list as getObjectList, with no parent folder
        // entries added.
        return getObjectList();
    }

    public DataCollectorResponse getSchema() {
        try {
            final ExternalReportResponse response = new ExternalReportResponse();
            final ExternalReport report = this.client.getSchema();
            response.setReport(report);
            return response;
        } catch (Exception e) {
            this.logger.error("Could not get object schema, message - {}", e.getMessage());
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getDataFromSource() {
        try {
            // The client's QueryResponse is returned as is; only exceptions are turned into a
            // StatusResponse.
            return this.client.getData(this.getRequest().getRequestParameters());
        } catch (Exception e) {
            this.logger.error("Could not get object data, message - {}", e.getMessage());
            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getImage() {
        try {
            return this.client.getImage(this.getRequest().getRequestParameters());
        } catch (Exception e) {
            this.logger.error("Could not get image, message - {}", e.getMessage());
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getPDF() {
        return super.getPDF();
    }

    private void validate(SpotfireSettings settings) {
        // A null, empty or whitespace-only path such as "  " is rejected.
        if (StringUtils.isNullOrWhitespace(settings.getPathToPhantomJS())) {
            throw new MIRuntimeException("Please, specify a path to PhantomJS driver.");
        }
    }
}
