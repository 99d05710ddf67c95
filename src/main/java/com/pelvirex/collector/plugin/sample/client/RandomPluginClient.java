/*
 * Adapts the PluginClient base to a ServiceEmulation built from the connection profile. Each fetch
 * method forwards directly to that service and returns its result unchanged.
 */
package com.pelvirex.collector.plugin.sample.client;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.sample.SampleSettings;
import com.pelvirex.collector.plugin.sample.entities.Report;
import com.pelvirex.collector.plugin.sample.service.ServiceEmulation;

import java.awt.image.BufferedImage;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomPluginClient extends PluginClient {
    private static final Logger logger = LoggerFactory.getLogger(RandomPluginClient.class);
    private final ServiceEmulation service;

    public RandomPluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);
        // Only a SampleSettings profile can build the service; any other profile type makes
        // construction fail with MIRuntimeException.
        if (connectionProfile instanceof SampleSettings) {
            service = new ServiceEmulation((SampleSettings) connectionProfile);
        } else {
            throw new MIRuntimeException("Internal Plugin exception, Could not instantiate Random Service.");
        }
    }

    public List<Report> getReports() {
        return service.getDifferentReports();
    }

    public Report getReport() {
        return service.getReport();
    }

    public QueryResponse getQueryResponse() {
        return service.getQuery();
    }

    public ExternalReport getSchema() {
        return service.getSchema();
    }

    public BufferedImage getImage() {
        return service.getImage();
    }

    /**
     * Returns false whatever profile is passed, so no profile is ever judged to match this client.
     */
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        return false;
    }
}
