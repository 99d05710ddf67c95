/*
 * Exposes an SSRS data source through the MIPlugin operations: a connection test, flat and
 * hierarchical report listings, schema, tabular data, and PNG or PDF rendering. The constructor
 * builds the SSRSSettings from the request, creates an SSRSPluginClient from those settings and
 * then validates the fields. Every operation afterwards passes the same settings object to that
 * client. Each operation catches any exception and returns it wrapped in a StatusResponse, so
 * failures reach the caller as a response rather than as a thrown exception.
 */
package com.pelvirex.collector.plugin.ssrs;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.ssrs.client.SSRSPluginClient;
import com.pelvirex.collector.plugin.ssrs.client.SSRSServerInfo;
import com.pelvirex.collector.plugin.ssrs.utils.SSRSRequestValidator;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("ssrs")
public class SSRSPlugin extends MIPlugin {

    private static final Logger logger = LoggerFactory.getLogger(SSRSPlugin.class);

    private SSRSSettings settings;
    private SSRSPluginClient client;

    /**
     * Settings must exist before the client, because the client is created from them. A failure
     * while creating settings is logged and rethrown as MIRuntimeException, so no plugin instance
     * is produced.
     */
    public SSRSPlugin(QueryRequest request) {
        super(request);
        try {
            settings = (SSRSSettings) createSettings(SSRSSettings.class);
        } catch (Exception e) {
            logger.error("Could not instantiate settings for SSRS Plugin.");
            throw new MIRuntimeException(e);
        }
        client = (SSRSPluginClient) SSRSPluginClient.create(settings, SSRSPluginClient.class);
        // Field validation runs last, against the same settings the client was already built from.
        SSRSRequestValidator.validateFields(settings);
    }

    @Override
    public DataCollectorResponse testConnection() {
        try {
            StatusResponse response = new StatusResponse();
            // The server info carries only the version returned by the SSRS API. Any failure, such
            // as an unreachable server, becomes a failed StatusResponse.
            SSRSServerInfo serverInfo = client.connect(settings);
            response.setServerInfo(serverInfo);
            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getObjectList() {
        try {
            ExternalReportListResponse response = new ExternalReportListResponse();
            // The flag false asks for the flat listing; getObjectHierarchy makes the same call
            // with true.
            List<ExternalReport> reports = client.getObjects(settings, false);
            response.setReports(reports);
            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getObjectHierarchy() {
        try {
            ExternalReportListResponse response = new ExternalReportListResponse();
            List<ExternalReport> reports = client.getObjects(settings,true);
            response.setReports(reports);
            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getSchema() {
        try {
            ExternalReportResponse response = new ExternalReportResponse();
            ExternalReport report = client.getSchema(settings);
            response.setReport(report);
            return response;
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getDataFromSource() {
        try {
            // The client's QueryResponse is returned as is. The request parameters passed here are
            // replaced inside the client whenever the settings carry external filters.
            return client.getData(settings,getRequest().getRequestParameters());
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getImage() {
        try {
            // This method and getPDF make the same getMediaData call with the same parameters;
            // they differ here only in the ContentType attached to the MediaResponse.
            return new MediaResponse(client.getMediaData(settings, getRequest().getRequestParameters()), ContentType.PNG);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }

    @Override
    public DataCollectorResponse getPDF() {
        try {
            return new MediaResponse(client.getMediaData(settings, getRequest().getRequestParameters()), ContentType.PDF);
        } catch (Exception e) {
            return new StatusResponse(e);
        }
    }
}
