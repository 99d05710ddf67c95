/*
 * Runs the Sisense plugin's operations: a connection test, listing objects, reading a schema,
 * fetching data, and exporting images and PDFs. Each operation passes the work to a
 * SisensePluginClient built from this plugin's settings. The constructor must build the settings
 * first, because the client is created from them. No operation throws; any exception is logged and
 * returned as a StatusResponse that wraps it, so callers always get a DataCollectorResponse.
 * Fetched data also goes through QueryResponseCalculator before it is returned.
 */
package com.pelvirex.collector.plugin.sisense;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.sisense.client.SisensePluginClient;
import com.pelvirex.collector.plugin.sisense.client.SisenseServerInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("sisense")
public class SisensePlugin extends MIPlugin {
    private static final Logger logger = LoggerFactory.getLogger(SisensePlugin.class);

    private final SisenseSettings settings;

    private final SisensePluginClient client;

    /**
     * If the settings cannot be created, the error is logged and rethrown as MIRuntimeException,
     * so no plugin instance exists without settings.
     */
    public SisensePlugin(QueryRequest request) {
        super(request);

        try {
            settings = createSettings(SisenseSettings.class);
        } catch (Exception e) {
            logger.error("Could not instantiate settings for Sisense Plugin.");
            throw new MIRuntimeException(e);
        }

        // The settings object is also the connection profile. The client constructor rejects any
        // profile that is not a SisenseConnectionProfile, which SisenseSettings implements.
        client = (SisensePluginClient) SisensePluginClient.create(settings, SisensePluginClient.class);
    }


    public DataCollectorResponse testConnection() {
        try {
            StatusResponse response = new StatusResponse();
            // Only the server version is filled in; a network or server failure becomes a
            // StatusResponse carrying the exception.
            SisenseServerInfo sisenseServerInfo = client.getSisenseServerInfo(settings);

            response.setServerInfo(sisenseServerInfo);

            return response;
        } catch (Exception e) {
            logger.error("Test connection failed.");

            return new StatusResponse(e);
        }
    }


    /**
     * Returns the same flat list as getObjectHierarchy.
     */
    public DataCollectorResponse getObjectList() {
        return getObjectHierarchy();
    }

    @Override
    public DataCollectorResponse getObjectHierarchy() {
        try {
            ExternalReportListResponse response = new ExternalReportListResponse();

            // The list holds each dashboard followed by its own widgets, so the hierarchy shows
            // only in the order of the entries.
            List<ExternalReport> sisenseObjects = client.getSisenseObjects(settings);
            response.setReports(sisenseObjects);

            return response;
        } catch (Exception e) {
            logger.error("Could not get Sisense objects, message - {}", e.getMessage());

            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getSchema() {
        try {
            ExternalReportResponse response = new ExternalReportResponse();

            ExternalReport report = client.getReportSchema(settings);
            response.setReport(report);

            return response;
        } catch (Exception e) {
            logger.error("Could not get schema for {} object, message - {}", settings.getExternalReportId(), e.getMessage());

            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getDataFromSource() {
        try {
            // The client has already inferred the column types; the calculator then processes the
            // response using the settings, and its result replaces the original.
            QueryResponse response = client.getData(settings);
            QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
            response = calculator.calculate(response);

            return response;
        } catch (Exception e) {
            logger.error("Could not get data for {} object, message - {}", settings.getExternalReportId(), e.getMessage());

            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getImage() {
        try {
            return client.getImage(settings);
        } catch (Exception e) {
            logger.error("Could not get image for {} object, message - {}",
                    settings.getExternalReportId(), e.getMessage());

            return new StatusResponse(e);
        }
    }

    public DataCollectorResponse getPDF() {
        try {
            // Passes straight to the client's PDF export; as with the other operations, a failure
            // comes back as a StatusResponse instead of an exception.
            return client.getPDF(settings);
        } catch (Exception e) {
            logger.error("Could not get image for {} object, message - {}",
                    settings.getExternalReportId(), e.getMessage());

            return new StatusResponse(e);
        }
    }
}
