/*
 * Gets login session cookies from the server and hands them to plain HTTP, WebSocket and Selenium
 * callers. getQlikTicket tries each PKCS#12 entry from the configured cert file or folder over
 * client-certificate TLS until the ticket endpoint answers 201, then reads the Ticket field from
 * the JSON body. getQlikSessionCookies first re-checks a cookie cached per "username:host" in a
 * static map by fetching a font resource with it. Only when that check fails does it get a ticket,
 * fetch the resource again with the ticket appended, and cache the first cookie the server sets.
 * createUpgradeRequest, downloadFile and the Selenium and HttpCookie getters all build on those
 * cookies, and updateSessionHttpCookie evicts the cached entry before fetching again.
 */
package com.pelvirex.collector.plugin.qliksense;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvirex.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContexts;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.ssl.SSLContextBuilder;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contain methods for working with QlikSense server
 * through REST API and some selenium methods.
 */
public class QlikSenseRestClient {
    /**
     * Path of a static resource fetched only so that the server sets session cookies;
     * getCredentialResource accepts the response only when its MIME type equals MIME_TYPE.
     */
    private static final String CREDENTIAL_RESOURCE = "/resources/fonts/qlikview-sans.ttf";
    private static final Logger logger = LoggerFactory.getLogger(QlikSenseRestClient.class);
    /**
     * Content type expected for the credential resource, compared case-insensitively; it is public
     * and non-final, so a change here affects every instance.
     */
    public static String MIME_TYPE = "font/truetype";

    /**
     * WebSocket cookies kept per instance; null until the first getSessionHttpCookie call.
     */
    private List<HttpCookie> sessionHttpCookie = null;
    /**
     * Set by the latest createUpgradeRequest call; while true, getSessionHttpCookie fetches
     * cookies on every call instead of reusing sessionHttpCookie.
     */
    private boolean userUpgradeReq = false;

    /**
     * Shared by all instances and keyed by "username:host", for example "user1:srv"; it holds at
     * most one cookie per key, the first one the server set at login.
     */
    private static ConcurrentMap<String, Cookie> cachedCookies = new ConcurrentHashMap<>();

    /**
     * Request QlikTicket from QlikSense server
     *
     * @param settings
     * @return returns QlikTicket for SSO auth as String
     * @throws Exception
     */
    public String getQlikTicket(QlikSenseSettings settings) throws Exception {
        logger.debug("Getting qlikTicket from server '{}'", settings.getHost());
        String certPath = settings.getClientKeyPath();
        String certPass = settings.getClientKeyPass();

        // The request is built once, with one xrfkey, and reused for every alias tried below.
        HttpPost qlikTicketRequest = generateQlikTicketRequest(settings.getHost(), settings.getNextUser(), settings.getUserDomain());
        CloseableHttpResponse ticketResp = null;

        File certFilePath = new File(certPath);
        // certPath may name a single file or a directory; for a directory, only files ending in
        // ".pfx" are tried, in listing order.
        List<File> certFiles = getCertsFiles(certFilePath);

        for (Iterator<File> certIter = certFiles.iterator(); certIter.hasNext(); ) {
            File certFile = certIter.next();
            logger.debug("Cert file: {}", certFile.getName());

            InputStream keyStoreInput = new FileInputStream(certFile);
            KeyStore generalKeyStore = KeyStore.getInstance("pkcs12");

            try {
                // Every file is opened with the same password from settings.
                generalKeyStore.load(keyStoreInput, certPass.toCharArray());
            } catch (Exception e) {
                String errorMessage = "Can't load keyStore. Please check cert and cert password.";
                // A file that fails to load is logged and skipped, unless it is the last one in
                // the list; then the method throws this message instead of the "not found" one
                // further down.
                if (!certIter.hasNext()) {
                    throw new Exception(errorMessage);
                } else {
                    logger.error(errorMessage);
                    continue;
                }
            } finally {
                // Closes the stream whether or not loading succeeded.
                IOUtils.closeQuietly(keyStoreInput);
            }

            // Try each alias until the server issues a ticket
            for (Enumeration<String> aliases = generalKeyStore.aliases(); aliases.hasMoreElements(); ) {
                String alias = aliases.nextElement();

                // Each alias is copied into its own empty in-memory store, so the TLS handshake
                // presents only that alias's key and chain; key entries keep their chain and the
                // shared password, other entries become trusted certificate entries.
                KeyStore keyStore = KeyStore.getInstance("pkcs12");
                keyStore.load(null, null);

                if (!keyStore.containsAlias(alias)) {
                    if (generalKeyStore.isKeyEntry(alias)) {
                        Key key = generalKeyStore.getKey(alias, certPass.toCharArray());
                        Certificate[] certificateChain = generalKeyStore.getCertificateChain(alias);
                        keyStore.setKeyEntry(alias, key, certPass.toCharArray(), certificateChain);
                    } else {
                        Certificate certificate = generalKeyStore.getCertificate(alias);
                        keyStore.setCertificateEntry(alias, certificate);
                    }
                }

                // Get QlikSense ticket response
                try {
                    // Any status other than 201 moves on to the next alias; a TLS or connection
                    // exception is logged and also moves on.
                    CloseableHttpResponse response = getQlikSenseTicketResponse(keyStore, certPass, qlikTicketRequest);
                    StatusLine ticketRespStatusLine = response.getStatusLine();
                    if (ticketRespStatusLine.getStatusCode() != 201) {
                        logger.warn("Error while getting ticket. {}: {} Alias: {} File: {}", ticketRespStatusLine.getStatusCode(),
                                ticketRespStatusLine.getReasonPhrase(), alias, certFile.getName());
                    } else {
                        ticketResp = response;
                        logger.info("Found appropriate certificate. Alias: {} File: {}", alias, certFile.getName());
                        break;
                    }
                } catch (Exception e) {
                    logger.warn("QlikSense certificate not registered on Metric Insights or was generated on another QlikSense server. Alias: {} File: {}", alias, certFile.getName());
                    logger.error(e.getMessage());
                }
            }

            // The inner break only leaves the alias loop, so this check is needed to stop the file
            // loop once a ticket response exists.
            if (ticketResp != null) {
                break;
            }
        }

        // Reached when no alias in any loaded file got a 201, including when the folder held no
        // .pfx files.
        if (ticketResp == null) {
            throw new Exception(String.format("Not found appropriate registered cert for %s server. Please, check configuration of QlikSense certificate.", settings.getHost()));
        }

        // The body was buffered in getQlikSenseTicketResponse, so it can still be read here after
        // that method closed its client.
        String ticketRespBody = IOUtils.toString(ticketResp.getEntity().getContent());
        logger.debug("Received response with ticket");
        // Parsing response from QlikSense server
        String ticket = new Gson().fromJson(ticketRespBody, JsonElement.class).getAsJsonObject().get("Ticket").getAsString();
        return ticket;
    }

    /**
     * Generate QlikTicket request for QlikSense server.
     *
     * @param host       QlikSense server
     * @param userName   Username to request QlikTicket for
     * @param domainName User's domain
     * @return Returns prepared QlikTicket request
     * @throws UnsupportedEncodingException
     * @throws URISyntaxException
     */
    public static HttpPost generateQlikTicketRequest(String host, String userName, String domainName) throws UnsupportedEncodingException, URISyntaxException {
        // A fresh random key is made per request.
        String xrfKey = generateXrfKey();
        // https://<serverhost>:<proxyport>/<virtualproxy>/qps/ticket
        String ticketReqUrl = String.format("%s://%s:4243/qps/ticket?xrfkey=%s", "https", host, xrfKey);
        logger.debug("QlikSense ticket url: {}", ticketReqUrl);
        HttpPost ticketReq = new HttpPost(ticketReqUrl);

        // "Xrfkey" header must exactly match the Xrfkey in URI
        ticketReq.addHeader("x-qlik-xrfkey", xrfKey);

        // The body is {"UserDirectory": domainName, "UserId": userName}, so the ticket is issued
        // for that user in that directory.
        JsonObject reqJson = new JsonObject();
        reqJson.addProperty("UserDirectory", domainName);
        reqJson.addProperty("UserId", userName);
        String reqBody = reqJson.toString();
        // The UTF-8 charset is used for encoding, and the content type is then replaced so the
        // header reads application/json with no charset parameter.
        StringEntity stringEntity = new StringEntity(reqBody, "UTF-8");
        stringEntity.setContentType(new BasicHeader("Content-Type", "application/json"));
        ticketReq.setEntity(stringEntity);
        return ticketReq;
    }

    /**
     * Get Session cookies from server.
     *
     * @param settings
     * @return array of "Cookies" instances
     * @throws Exception
     */
    public List<Cookie> getQlikSessionCookies(QlikSenseSettings settings) throws Exception {
        // The class-level lock serializes every instance, so concurrent callers do not each
        // request a ticket, and the read-validate-insert sequence on cachedCookies runs as one
        // step; static synchronized getCachedCookies waits on the same lock.
        synchronized (QlikSenseRestClient.class) {
            CookieStore cookieStore = new BasicCookieStore();

            String fontURL = String.format("%s://%s%s", settings.getHttpScheme(), settings.getHost(), CREDENTIAL_RESOURCE);

            // A cached cookie is validated with a live request; any exception (non-200, wrong MIME
            // type, I/O) counts as expired and falls through to the ticket login, where
            // insertOrReplaceCookie overwrites the entry.
            Cookie cookie = checkAndGetExistingCookie(settings);
            if (cookie != null) {
                logger.debug("Checking whether cookies are valid still...");
                cookieStore.addCookie(cookie);
                try {
                    getCredentialResource(fontURL, cookieStore);
                    logger.debug("Cached cookies are valid for using!");
                    // Only the cached cookie is returned, as a fixed-size one-element list.
                    return Arrays.asList(cookie);
                } catch (Exception e) {
                    logger.debug("Cached cookies for '{}' are expired!", generateCookieKey(settings));
                }
            }

            String ticket = getQlikTicket(settings);
            // The server answers this URL by setting session cookies, which the HttpClientContext
            // in getCredentialResource stores into cookieStore.
            fontURL += "?qlikTicket=" + ticket;

            // Throws IOException unless the response is a 200 font; in that case nothing is
            // cached.
            getCredentialResource(fontURL, cookieStore);

            int cookiesSize = cookieStore.getCookies().size();
            logger.debug("Cookies found: {}", cookiesSize);

            // Only the first cookie is cached; when none were set, nothing is cached and the next
            // call requests a new ticket.
            if (cookiesSize != 0) {
                insertOrReplaceCookie(cookieStore.getCookies().get(0), settings);
            }

            return cookieStore.getCookies();
        }
    }

    /**
     * Same as the three-argument form with no app id, so the URI ends in "/app/".
     */
    public ClientUpgradeRequest createUpgradeRequest(QlikSenseSettings settings, boolean userUpgradeReq) throws Exception {
        return createUpgradeRequest(settings, null, userUpgradeReq);
    }

    public ClientUpgradeRequest createUpgradeRequest(QlikSenseSettings settings, String qsAppId, boolean userUpgradeReq) throws Exception {
        this.userUpgradeReq = userUpgradeReq;

        ClientUpgradeRequest upgradeRequest = new ClientUpgradeRequest();

        String wsReqUri = String.format("%s://%s:%s/app/%s", settings.getWsScheme(), settings.getHost(), settings.getHttpPort(),
                StringUtils.isNullOrWhitespace(qsAppId) ? "" : qsAppId + "/");
        logger.debug("WebSocket client upgrade request: {}", wsReqUri);
        upgradeRequest.setRequestURI(new URI(wsReqUri));

        // Origin always uses the ws scheme, whatever getWsScheme returns.
        String origin = String.format("ws://%s", settings.getHost());
        logger.debug("WebSocket client set 'Origin' header value: {}", origin);
        upgradeRequest.setHeader("Origin", origin);

        // userUpgradeReq was set just above, so true here forces a fresh cookie fetch, which may
        // involve a ticket login.
        upgradeRequest.setCookies(getSessionHttpCookie(settings));

        return upgradeRequest;
    }

    /**
     * Downloading file from QlikSense server by DownloadURL.
     * This method takes DownloadURL exactly as it was returned by
     * websocket response from QlikSense server. It adds QlikTicket param
     * and uses generated URL to get file response.
     *
     * @param path         DownloadURL from websocket response, like
     *                     https://localhost:443/tempcontent/Ad-Hoc Data Files/Portal.qvd?UserSuppliedTag=1525011514397_folderdwnld
     * @param qlikSettings
     * @return returns file content as InputStream
     * @throws Exception
     */
    public InputStream downloadFile(String path, QlikSenseSettings qlikSettings) throws Exception {
        // path must already have a query string, since the ticket is added with "&"; the ticket is
        // requested here and getQlikSessionCookies may request another, so up to two ticket round
        // trips occur.
        path += "&qlikTicket=" + getQlikTicket(qlikSettings);
        logger.debug(String.format("Get file from %s", path));

        BasicCookieStore cookieStore = new BasicCookieStore();
        for (Cookie cookie : getQlikSessionCookies(qlikSettings)) {
            cookieStore.addCookie(cookie);
        }
        SSLContextBuilder contextBuilder = new SSLContextBuilder();
        // The TLS setup matches getCredentialResource: self-signed server chains are accepted and
        // host names are not checked.
        contextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
        SSLContext sslContext = contextBuilder.build();
        SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);

        CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(socketFactory).setDefaultCookieStore(cookieStore).build();

        logger.debug("Send GET request");
        HttpGet httpget = new HttpGet(path);

        CloseableHttpResponse response = httpclient.execute(httpget);

        int httpStatusCode = response.getStatusLine().getStatusCode();
        // On any status other than 200, the response and client are closed before throwing.
        if (httpStatusCode != 200) {
            String msg = String.format("HTTP error code %s returned in CSV Export from %s", httpStatusCode, path);
            logger.error(msg);
            response.close();
            httpclient.close();
            throw new IOException(msg);
        }

        logger.debug("Return result");
        // The stream comes from the still-open response, and the client is left open so that the
        // caller can read the content.
        return response.getEntity().getContent();
    }

    /**
     * Get Session cookies for Selenium
     *
     * @param settings
     * @return list of cookies for specified user
     * @throws Exception
     */
    public List<org.openqa.selenium.Cookie> getSeleniumSessionCookie(QlikSenseSettings settings) throws Exception {
        // Expiry dates carry over into the Selenium cookies; see convertToSeleniumCookie.
        return convertToSeleniumCookies(getQlikSessionCookies(settings));
    }

    public List<HttpCookie> getSessionHttpCookie(QlikSenseSettings settings) throws Exception {
        // Apart from the first call, cookies are reused without re-checking unless userUpgradeReq
        // is true; updateSessionHttpCookie is the way to force a refresh.
        if (userUpgradeReq || sessionHttpCookie == null) {
            sessionHttpCookie = convertCookies(getQlikSessionCookies(settings));
        }
        return sessionHttpCookie;
    }

    /**
     * Keeps the input order, and an empty input gives an empty list.
     */
    public static List<HttpCookie> convertCookies(List<Cookie> cookies) {
        List<HttpCookie> newCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            newCookies.add(convertCookie(cookie));
        }
        return newCookies;
    }

    public void updateSessionHttpCookie(QlikSenseSettings settings) throws Exception {
        String cookieKey = generateCookieKey(settings);
        // remove(key, value) succeeds only if the entry still equals the value just read; if
        // another thread replaced it in between, nothing is removed and the "already removed"
        // message is logged.
        boolean isRemoved = cachedCookies.remove(cookieKey, cachedCookies.get(cookieKey));
        logger.debug(isRemoved ? "Remove expired cookie for '{}'" : "Expired cookies already removed", cookieKey);
        // With the entry gone, getQlikSessionCookies skips validation and performs a ticket login,
        // unless another thread cached a cookie first.
        sessionHttpCookie = convertCookies(getQlikSessionCookies(settings));
    }

    public static List<org.openqa.selenium.Cookie> convertToSeleniumCookies(List<Cookie> cookies) {
        List<org.openqa.selenium.Cookie> newCookies = new ArrayList<>();
        for (Cookie cookie : cookies) {
            newCookies.add(convertToSeleniumCookie(cookie));
        }
        return newCookies;
    }

    public static synchronized String getCachedCookies(String username, String host) {
        // Builds the same "username:host" key format as generateCookieKey; returns only the cookie
        // value, or null when nothing is cached.
        String cookiesKey = username + ":" + host;
        Cookie cookie = cachedCookies.get(cookiesKey);
        if (cookie == null) {
            return null;
        } else {
            return cookie.getValue();
        }
    }

    private String generateCookieKey(QlikSenseSettings settings) throws URISyntaxException {
        return settings.getUsername() + ":" + settings.getHost();
    }

    private Cookie checkAndGetExistingCookie(QlikSenseSettings settings) throws URISyntaxException {
        String cookieKey = generateCookieKey(settings);

        Cookie cookie = cachedCookies.get(cookieKey);
        if (cookie == null) {
            logger.debug("Cookie for '{}' was not fond", cookieKey);
        } else {
            logger.debug("Found cached cookie for '{}'", cookieKey);
        }
        return cookie;
    }

    /**
     * putIfAbsent inserts when there is no entry; otherwise replace succeeds only if the entry
     * still equals oldValue, and the loop retries after a concurrent change, so it ends with this
     * cookie stored.
     */
    private void insertOrReplaceCookie(Cookie cookie, QlikSenseSettings settings) throws URISyntaxException {
        String cookieKey = generateCookieKey(settings);

        logger.debug("Caching cookie for '{}'", cookieKey);
        Cookie oldValue;
        do {
            oldValue = cachedCookies.putIfAbsent(cookieKey, cookie);
            if (oldValue == null) {
                return;
            }
        } while (!cachedCookies.replace(cookieKey, oldValue, cookie));
    }

    /**
     * Find QlikSense certificates by specified path
     *
     * @param certFilePath path to certificate files
     * @return list of QlikSense certificates
     */
    private List<File> getCertsFiles(File certFilePath) {
        List<File> certsFiles = new ArrayList<>();
        // Any path that is not a file is listed as a directory; listFiles returns null for a
        // missing path, and the loop then throws NullPointerException.
        if (certFilePath.isFile()) {
            certsFiles.add(certFilePath);
        } else {
            for (File file : certFilePath.listFiles()) {
                // The suffix check is case-sensitive, so ".PFX" files are skipped; a path naming a
                // single file is accepted whatever its name.
                if (file.isFile() && file.getName().endsWith(".pfx")) {
                    certsFiles.add(file);
                }
            }
        }
        logger.info("Found {} cert files", certsFiles.size());
        return certsFiles;
    }

    /**
     * Get QlikSense ticket response
     *
     * @param keyStore
     * @param certPass
     * @param ticketReq
     * @return
     * @throws UnrecoverableKeyException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws KeyManagementException
     * @throws IOException
     */
    private CloseableHttpResponse getQlikSenseTicketResponse(KeyStore keyStore,
                                                             String certPass, HttpPost ticketReq)
            throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // Returns true for any chain, so every server certificate is accepted.
        TrustStrategy ts = new TrustStrategy() {
            @Override
            public boolean isTrusted(X509Certificate[] x509Certificates, String s)
                    throws CertificateException {
                return true;
            }
        };

        // The one-alias store serves as both trust and key material, and certPass must match the
        // password set on the key entry in getQlikTicket.
        SSLContext sslcontext = SSLContexts.custom()
                .loadTrustMaterial(keyStore, ts)
                .loadKeyMaterial(keyStore, certPass.toCharArray()).build();
        // The null protocol and cipher arguments leave the defaults in place.
        SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(
                sslcontext, null, null, SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);

        CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(factory).build();
        try {
            CloseableHttpResponse response = httpClient.execute(ticketReq);
            if (response.getEntity() != null) {
                // The entity is buffered into memory before the finally block closes the client,
                // so the caller can still read the body afterwards.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            return response;
        } finally {
            httpClient.close();
        }
    }

    /**
     * Get required QlikSense credential resource necessary to have a
     * positive response with generated cookies.
     *
     * @param url
     * @param cookieStore
     * @return
     * @throws IOException
     */
    private HttpResponse getCredentialResource(String url, CookieStore cookieStore) throws IOException {
        // The context routes cookies sent and received through the caller's store, which is how
        // getQlikSessionCookies collects the session cookies.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);

        CloseableHttpClient httpClient = null;
        SSLContextBuilder builder = new SSLContextBuilder();
        try {
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            SSLConnectionSocketFactory factory =
                    new SSLConnectionSocketFactory(
                            builder.build(),
                            SSLConnectionSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            httpClient = HttpClients.custom().setSSLSocketFactory(factory).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            // If SSL setup fails, httpClient stays null and the try-with-resources below throws
            // NullPointerException on execute.
            e.printStackTrace();
        }

        logger.debug("Font Url: " + url);
        HttpGet getReq = new HttpGet(url);
        // Both client and response are closed on exit, so the returned object is only useful for
        // its status and headers; the callers here ignore it.
        try (CloseableHttpClient client = httpClient;
             CloseableHttpResponse getResp = client.execute(getReq, context)) {
            // When the entity has no content type, getOrDefault gives text/plain, which fails the
            // check below.
            String mimeType = ContentType.getOrDefault(getResp.getEntity()).getMimeType();
            // Both conditions are required; for example, a 200 response with text/html is
            // rejected.
            if (getResp.getStatusLine().getStatusCode() == 200 && mimeType.equalsIgnoreCase(MIME_TYPE)) {
                return getResp;
            } else {
                String msg = String.format("Error while getting cookies. Status code: %s. " +
                        "Actual mimeType is '%s' instead '%s'", getResp.getStatusLine().getStatusCode(), mimeType, MIME_TYPE);
                logger.error(msg);

                throw new IOException(msg);
            }
        }
    }

    // XrfKey should be alphanumeric and 16 characters in length
    private static String generateXrfKey() {
        // A UUID without dashes is 32 lowercase hex characters, and the first 16 are kept.
        return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
    }

    private static HttpCookie convertCookie(Cookie cookie) {
        HttpCookie newCookie = new HttpCookie(cookie.getName(), cookie.getValue());
        newCookie.setDomain(cookie.getDomain());
        newCookie.setPath(cookie.getPath());
        newCookie.setSecure(cookie.isSecure());
        // A port array such as {80, 443} becomes "80,443"; null stays null.
        newCookie.setPortlist(cookie.getPorts() == null ? null
                : Arrays.stream(cookie.getPorts()).mapToObj(String::valueOf).collect(Collectors.joining(",")));
        // HttpOnly is always false and the expiry date is not carried over, so the converted
        // cookie has no max age set from the source.
        newCookie.setHttpOnly(false);
        newCookie.setVersion(cookie.getVersion());
        return newCookie;
    }

    private static org.openqa.selenium.Cookie convertToSeleniumCookie(Cookie cookie) {
        // Name, value, domain, path, expiry and secure flag are copied, while ports and version
        // are dropped.
        return new org.openqa.selenium.Cookie(cookie.getName(), cookie.getValue(), cookie.getDomain(), cookie.getPath(), cookie.getExpiryDate(), cookie.isSecure());
    }
}
