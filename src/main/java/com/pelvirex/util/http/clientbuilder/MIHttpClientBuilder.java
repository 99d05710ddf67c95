/*
 * Assembles an Apache CloseableHttpClient from fluent settings for redirects, default request
 * config, basic credentials, proxy and TLS. Setters only record values in fields and build() reads
 * them all at once, so setters may come in any order but must precede build(). For TLS, build()
 * uses an explicit SSLContext if one was given, otherwise makes one from the key and trust store
 * fields or from library defaults. It then wraps that context in a socket factory that drops
 * cipher suites whose names contain _DH_ or _DHE_ and fixes the protocol list.
 */
package com.pelvirex.util.http.clientbuilder;

import com.pelvirex.util.StringUtils;

import java.io.File;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.ssl.TrustStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MIHttpClientBuilder {

    private static final Logger logger = LoggerFactory.getLogger(MIHttpClientBuilder.class);

    /**
     * Defaults: no trust override, lax redirects on, host names checked; setHttpParameters
     * overwrites all three.
     */
    private boolean trustEveryone = false;
    private boolean followRedirect = true;
    private boolean verifyHostname = true;

    /**
     * build() picks the custom context only when keyStore, keyStorePassword and clientKeyPassword
     * are all non-blank; the trust store fields are not part of that test.
     */
    private String keyStore;
    private String keyStorePassword;
    private String clientKeyPassword;
    private String trustStore;
    private String trustStorePassword;

    private Credentials credentials;
    private HttpHost proxyHost;
    private RequestConfig requestConfig;

    /**
     * When set, build() uses it and ignores every store field and trustEveryone.
     */
    private SSLContext sslContext;


    private MIHttpClientBuilder() {}

    public static MIHttpClientBuilder create() {
        return new MIHttpClientBuilder();
    }

    public MIHttpClientBuilder trustEveryone(boolean trustEveryone) {
        this.trustEveryone = trustEveryone;
        return this;
    }

    public MIHttpClientBuilder followRedirect(boolean followRedirect) {
        this.followRedirect = followRedirect;
        return this;
    }

    public MIHttpClientBuilder verifyHostname(boolean verifyHostname) {
        this.verifyHostname = verifyHostname;
        return this;
    }

    /**
     * Flags and requestConfig are copied as given, so a null config clears an earlier
     * setRequsetConfig. Each store field is copied only when non-blank, otherwise the earlier
     * value stays, and blanks here do not fall back to javax.net.ssl system properties.
     */
    public MIHttpClientBuilder setHttpParameters(HttpClientParameters httpClientParameters) {
        this.trustEveryone = httpClientParameters.trustEveryone();
        this.followRedirect = httpClientParameters.followRedirect();
        this.verifyHostname = httpClientParameters.verifyHostname();
        this.requestConfig = httpClientParameters.getRequestConfig();

        if (!StringUtils.isNullOrWhitespace(httpClientParameters.getKeyStore()))
            this.keyStore = httpClientParameters.getKeyStore();
        if (!StringUtils.isNullOrWhitespace(httpClientParameters.getKeyStorePassword()))
            this.keyStorePassword = httpClientParameters.getKeyStorePassword();
        if (!StringUtils.isNullOrWhitespace(httpClientParameters.getClientKeyPassword()))
            this.clientKeyPassword = httpClientParameters.getClientKeyPassword();
        if (!StringUtils.isNullOrWhitespace(httpClientParameters.getTrustStore()))
            this.trustStore = httpClientParameters.getTrustStore();
        if (!StringUtils.isNullOrWhitespace(httpClientParameters.getTrustStorePassword()))
            this.trustStorePassword = httpClientParameters.getTrustStorePassword();

        return this;
    }

    /**
     * Blank arguments fall back to the javax.net.ssl system properties. Example:
     * setKeyStore("client.p12", null, null) with javax.net.ssl.keyStorePassword set to "pw" yields
     * keyStorePassword "pw" and clientKeyPassword "pw".
     */
    public MIHttpClientBuilder setKeyStore(String keyStore, String keyStorePassword, String clientKeyPassword) {
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
        this.clientKeyPassword = clientKeyPassword;

        if (StringUtils.isNullOrWhitespace(keyStore)) {
            logger.debug("Key store is incorrect, set up default key store");
            this.keyStore = System.getProperty("javax.net.ssl.keyStore");
        }

        if (StringUtils.isNullOrWhitespace(keyStorePassword)) {
            logger.debug("Key store password is incorrect, set up default key store password");
            this.keyStorePassword = System.getProperty("javax.net.ssl.keyStorePassword");
        }

        // Copies the resolved field, so a password taken from the system property is reused for
        // the client key too.
        if (StringUtils.isNullOrWhitespace(clientKeyPassword))
            this.clientKeyPassword = this.keyStorePassword;

        return this;
    }

    public MIHttpClientBuilder setTrustStore(String trustStore, String trustStorePassword) throws Exception {
        this.trustStore = trustStore;
        this.trustStorePassword = trustStorePassword;

        if (StringUtils.isNullOrWhitespace(trustStore)) {
            logger.debug("Trust store is incorrect, set up default key store");
            this.trustStore = System.getProperty("javax.net.ssl.trustStore");
        }

        if (StringUtils.isNullOrWhitespace(trustStorePassword)) {
            logger.debug("Trust store password is incorrect, set up default trust store password");
            this.trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword");
        }

        return this;
    }

    public MIHttpClientBuilder setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
        return this;
    }

    public MIHttpClientBuilder setRequsetConfig(RequestConfig config) {
        this.requestConfig = config;
        return this;
    }

    public MIHttpClientBuilder setBasicCredentials(String userName, String password) {
        this.credentials = new UsernamePasswordCredentials(userName, password);
        return this;
    }

    public MIHttpClientBuilder setProxyServer(String proxyHost, int proxyPort) {
        this.proxyHost = new HttpHost(proxyHost, proxyPort);
        return this;
    }

    /**
     * Each call starts a new HttpClientBuilder, so one MIHttpClientBuilder can produce several
     * clients with the same settings.
     */
    public CloseableHttpClient build() {
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

        // LaxRedirectStrategy also follows redirects of POST and DELETE; with followRedirect false
        // the library's default strategy stays in place.
        if (followRedirect) {
            logger.debug("Set Lax Redirect Strategy!");
            httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
        }

        if (requestConfig != null)
            httpClientBuilder.setDefaultRequestConfig(requestConfig);

        if (credentials != null) {
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to any host, port and realm that asks.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        }

        if (proxyHost != null)
            httpClientBuilder.setProxy(proxyHost);

        SSLContext sslContext;

        if (this.sslContext != null) {
            logger.debug("Use user specified ssl context!");
            sslContext = this.sslContext;
        } else {
            // A trust store alone does not select the custom context.
            if (!StringUtils.isNullOrWhitespace(keyStore) && !StringUtils.isNullOrWhitespace(keyStorePassword) &&
                    !StringUtils.isNullOrWhitespace(clientKeyPassword)) {
                logger.debug("Key store specified, use custom ssl context");
                sslContext =  createCustomSSLContext();
            } else {
                logger.debug("Key store is not specified, use default ssl context");
                sslContext = createDefaultSSLContext();
            }
        }

        // NoopHostnameVerifier accepts any host name; DefaultHostnameVerifier matches it against
        // the server certificate.
        HostnameVerifier hostnameVerifier = verifyHostname ? new DefaultHostnameVerifier() : NoopHostnameVerifier.INSTANCE;

        // The chosen context is also where ExcludedCiphersSocketFactory reads the cipher suites it
        // filters.
        SSLConnectionSocketFactory socketFactory = new ExcludedCiphersSocketFactory(sslContext, hostnameVerifier);
        httpClientBuilder.setSSLSocketFactory(socketFactory);

        return httpClientBuilder.build();
    }

    /**
     * Loads the optional self-signed trust strategy, then the key store, then the trust store into
     * one builder, and builds. Each step catches and logs its own failure, so the context is built
     * from whatever did load; if build() itself fails, null is returned.
     */
    private SSLContext createCustomSSLContext() {
        SSLContext sslContext = null;
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();

        if (trustEveryone) {
            try {
                sslContextBuilder.loadTrustMaterial(TrustSelfSignedStrategy.INSTANCE);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                logger.error("Can not set up trust self signed strategy.");
            }
        }

        try {
            // keyStorePassword opens the store file and clientKeyPassword unlocks the private key
            // inside it.
            sslContextBuilder.loadKeyMaterial(new File(keyStore), keyStorePassword.toCharArray(),
                    clientKeyPassword.toCharArray());
        } catch (Exception e) {
            logger.error("Can not set up key store (path - {}), check out key store path or(and) key store password or (and) client key password", keyStore);
        }

        try {
            // A null trust store password is passed on as null rather than as an empty array.
            sslContextBuilder.loadTrustMaterial(new File(trustStore), trustStorePassword != null ? trustStorePassword.toCharArray() : null);
        } catch (Exception e) {
            logger.error("Can not set up trust store, check out trust store path or(and) trust store. password Trust store path - {}", trustStore);
        }

        try {
            sslContext = sslContextBuilder.build();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            logger.error("Can not build ssl context.");
        }

        return sslContext;
    }

    /**
     * Without trustEveryone the builder gets no extra material, so the platform's default trust
     * and keys apply; any exception leaves the result null.
     */
    private SSLContext createDefaultSSLContext() {
        SSLContext context = null;

        try {
            SSLContextBuilder contextBuilder = SSLContexts.custom();
            if (trustEveryone) {
                TrustStrategy trustStrategy = (x509Certificates, s) -> true;
                contextBuilder.loadTrustMaterial(trustStrategy);
            }
            context = contextBuilder.build();
        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException ignored) {}

        return context;
    }

    /**
     * Narrows the cipher suites and protocols of each new TLS socket before its handshake.
     */
    private static class ExcludedCiphersSocketFactory extends SSLConnectionSocketFactory {
        private String[] enabledSuites = null;
        private SSLContext ctx;
        /**
         * Leaves ctx and enabledSuites null, so prepareSocket changes only the protocols.
         */
        public ExcludedCiphersSocketFactory() {
            super(SSLContexts.createDefault(), new DefaultHostnameVerifier());
        }
        public ExcludedCiphersSocketFactory(SSLContext sslContext, HostnameVerifier verifier) {
            super(sslContext, verifier);
            // ctx must be assigned first because setExcludePatterns reads its default cipher
            // suites.
            this.ctx = sslContext;
            setExcludePatterns(new String[] { "_DH_", "_DHE_" });
        }
        /**
         * Rebuilds enabledSuites from the context's defaults on each call, so new patterns replace
         * earlier exclusions rather than adding to them. Matching is a plain substring test:
         * TLS_DHE_RSA_WITH_AES_128_GCM_SHA256 contains _DHE_ and is dropped, while
         * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 has C before DHE_, matches neither pattern and is
         * kept.
         */
        public void setExcludePatterns(String[] excludePatterns) {
            List<String> ciphers = new ArrayList<>();
            for (String cipher: ctx.getDefaultSSLParameters().getCipherSuites()) {
                // a cipher is kept only if it matches none of the patterns
                boolean excluded = false;
                for (String pattern: excludePatterns) {
                    if (cipher.indexOf(pattern) >= 0) {
                        excluded = true;
                        break;
                    }
                }
                if (!excluded) {
                    ciphers.add(cipher);
                }
            }
            enabledSuites = ciphers.toArray(new String[ciphers.size()]);
        }
        @Override
        protected void prepareSocket(SSLSocket socket) {
            if (null != enabledSuites) {
                socket.setEnabledCipherSuites(enabledSuites);
            }
            // Set on every socket, whichever constructor was used.
            socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1" });
        }
    }
}
