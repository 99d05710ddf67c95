/*
 * Plugin registered as "powerbi-poc" that puts the collector's plugin interface over
 * PowerBIClient. The constructor builds PowerBISettings from the request and creates the client.
 * Each operation then delegates to that client and turns the result or failure into the
 * collector's response types. testConnection reports failures inside a StatusResponse, while the
 * other operations rethrow them as MIRuntimeException.
 */
package com.pelvirex.collector.plugin.powerbi.poc;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.settings.SettingsFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("powerbi-poc")
public class PowerBIPlugin extends MIPlugin {

    private static final Logger log = LoggerFactory.getLogger(PowerBIPlugin.class);

    private PowerBIClient client;

    private PowerBISettings settings;

    /**
     * If settings creation or client construction fails, the error is logged and rethrown
     * unchecked, so no plugin is returned without a client.
     */
    public PowerBIPlugin(QueryRequest request) {
        super(request);
        try {
            this.settings = (PowerBISettings) SettingsFactory.createSettings(PowerBISettings.class, request,
                    this.getClass());
            this.client = new PowerBIClient(settings);
        } catch (Exception e) {
            log.error("Failed to create PowerBISettings.");
            throw new MIRuntimeException(e);
        }
    }

    /**
     * The false branch throws inside the try and is caught right away. Both a failed login and a
     * false result therefore end up as StatusResponse(e), and no exception leaves this method.
     */
    @Override
    public DataCollectorResponse testConnection() {
        try {
            if (!client.testConnection()) {
                throw new MIException("Failed to login to PowerBI");
            }
            return new StatusResponse();
        } catch (Exception e) {
            StatusResponse resp = new StatusResponse(e);
            return resp;
        }
    }

    @Override
    public DataCollectorResponse getSchema() {
        try {
            // Passing true asks the client for headers only.
            return client.getData(true);
        } catch (Exception e) {
            throw new MIRuntimeException(e);
        }
    }

    @Override
    public DataCollectorResponse getDataFromSource() {
        try {
            QueryResponse response = client.getData();
            // The raw response is post-processed by QueryResponseCalculator, which is built from
            // the same settings.
            QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
            response = calculator.calculate(response);
            return response;
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        } catch (Exception e) {
            throw new MIRuntimeException(e);
        }
    }

    @Override
    public DataCollectorResponse getObjectHierarchy() {
        // Only MIException is caught and logged here. Unchecked exceptions, such as the wrapped
        // dataset-branch failures, pass through unchanged and unlogged.
        try {
            List<PowerBIExternalReport> objectsHierarchy = client.getObjectsHierarchy();
            ExternalReportListResponse resp = new ExternalReportListResponse();
            resp.setReports(new ArrayList<>(objectsHierarchy));
            return resp;
        } catch (MIException e) {
            log.error(e.getMessage());
            throw new MIRuntimeException(e);
        }
    }
}
