package com.pelvirex.collector.plugin.googleanalytics.response;

import com.pelvirex.collector.plugin.googleanalytics.entities.GAMetaData;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;

/**
 * Status response of the GA plugin: the server info of a connection test, or the fields and
 * segments of the BI tool information.
 */
public class GAInfoStatusResponse extends StatusResponse {
    private GAMetaData metadata;

    public void setMetadata(GAMetaData metadata) {
        this.metadata = metadata;
    }
}
