/*
 * Wraps a status line and an entity as a closeable HTTP response, so HttpUrlConnectionClient can
 * return results through the CloseableHttpClient interface.
 */
package com.pelvirex.collector.plugin.tableau.httpclient;

import java.io.IOException;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicHttpResponse;

public class CloseableBasicHttpResponse extends BasicHttpResponse implements CloseableHttpResponse {

    public CloseableBasicHttpResponse(StatusLine statusline) {
        super(statusline);
    }

    /**
     * Closing does nothing, so the entity's stream is not closed here.
     */
    @Override
    public void close() throws IOException {
    }

}
