/*
 * Settings that MIHttpClientBuilder.setHttpParameters copies: TLS flags, key and trust store
 * locations with passwords, and a request config.
 */
package com.pelvirex.util.http.clientbuilder;

import org.apache.http.client.config.RequestConfig;

public interface HttpClientParameters {
    boolean trustEveryone();
    boolean verifyHostname();
    boolean followRedirect();
    String getKeyStore();
    String getKeyStorePassword();
    String getClientKeyPassword();
    String getTrustStore();
    String getTrustStorePassword();
    RequestConfig getRequestConfig();
}
