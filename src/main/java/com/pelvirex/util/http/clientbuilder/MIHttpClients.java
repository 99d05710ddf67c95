/*
 * Static entry points to MIHttpClientBuilder: a client with the builder's defaults, a fresh
 * builder for fluent setup, or a client configured wholly from HttpClientParameters.
 */
package com.pelvirex.util.http.clientbuilder;

import org.apache.http.impl.client.CloseableHttpClient;

public final class MIHttpClients {

    private MIHttpClients() {}

    public static CloseableHttpClient getDefault() {
        return MIHttpClientBuilder.create().build();
    }

    public static MIHttpClientBuilder custom() {
        return MIHttpClientBuilder.create();
    }

    public static CloseableHttpClient createByHttpParams(HttpClientParameters httpClientParameters) {
        return MIHttpClientBuilder.create().setHttpParameters(httpClientParameters).build();
    }
}
