package com.pelvirex.collector.plugin.pluginterface2.response;

/**
 * Base of the responses that carry data from the source: a table or a media file.
 */
public abstract class DataResponse extends DataCollectorResponse {
}
