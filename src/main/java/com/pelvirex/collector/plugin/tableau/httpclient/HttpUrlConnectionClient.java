/*
 * Sends GET and POST requests through java.net.HttpURLConnection while presenting the Apache
 * CloseableHttpClient interface. doExecute picks a path by request method. get and post each
 * attach the stored cookies and any X-Tableau-Auth header, send the request, store cookies from
 * 200 and 3xx responses, and follow 301, 302 and 303 by calling get on the Location value. Cookies
 * live in one CookieManager per client instance, so a session cookie received on one call is sent
 * on every later call. Results come back as CloseableBasicHttpResponse objects whose entity
 * streams the response or error body.
 */
package com.pelvirex.collector.plugin.tableau.httpclient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  HttpUrlConnectionClient is built on the HttpURLConnection present in core java.
 *
 */
public class HttpUrlConnectionClient extends CloseableHttpClient {
    private static final Logger log = LoggerFactory.getLogger(HttpUrlConnectionClient.class);

    /**
     * Serves only as a holder for its CookieStore. Cookies are added straight to the store with a
     * null URI, so no acceptance policy is consulted and every stored cookie is sent to every
     * host.
     */
    private CookieManager cookieManager = new CookieManager();

    /**
     * doExecute is meant to mimic the method used in CloseableHttpClient.
     * Only GET and POST are supported.
     */
    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {

        // The target host and context are not used; the request-line URI is passed to new URL, so
        // it must be absolute or MalformedURLException is thrown.
        switch (request.getRequestLine().getMethod()) {
            case "GET":
                return doGet(request);
            case "POST":
                return doPost(request);
            default:
                // java.net.ProtocolException is an IOException, so callers see unsupported methods
                // such as PUT through the same throws clause.
                throw new ProtocolException("Invalid HTTP method: " + request.getRequestLine().getMethod());
        }

    }

    private CloseableBasicHttpResponse doGet(HttpRequest request) throws IOException {
        return get(request.getRequestLine().getUri(), request.getAllHeaders());
    }

    /**
     *  Makes a get request through HttpURLConnection.
     *  Built for recursion, if http status is 30x redirect.
     *
     * @return A CloseableBasicHttpResponse.
     */
    private CloseableBasicHttpResponse get(String uri, Header[] headers) throws IOException {

        HttpURLConnection urlConnection = (HttpURLConnection)(new URL(uri).openConnection());
        // Redirects are handled by hand below, so that Set-Cookie headers on each 3xx response are
        // captured before the next hop.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setRequestMethod("GET");

        if (cookieManager.getCookieStore().getCookies().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                // Each cookie is appended in its HttpCookie.toString form plus ';'. For example,
                // version-0 cookies a=1 and b=2 give "a=1;b=2;".
                sb.append(cookie);
                sb.append(";");
            }
            urlConnection.setRequestProperty("Cookie", sb.toString());
        }
        // Of the caller's headers, only X-Tableau-Auth is copied onto the connection; all others
        // are dropped.
        for (Header h : headers) {
            if (h.getName().equals("X-Tableau-Auth")) {
                urlConnection.setRequestProperty("X-Tableau-Auth", h.getValue());
            }
        }
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();

        // Cases fall through: 200 and the three redirect codes store cookies, redirects then
        // return from the recursive call, and 200 continues past the empty default to build the
        // response. Any other status skips cookie capture.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                Map<String,List<String>> returnHeaders = urlConnection.getHeaderFields();

                List<String> cookies = returnHeaders.get("Set-Cookie");

                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Only the first cookie parsed from each header value is kept.
                        HttpCookie parsedCookie = HttpCookie.parse(cookie).get(0);
                        log.debug("Cookie: {}", parsedCookie.getName());
                        cookieManager.getCookieStore().add(null, parsedCookie);
                    }
                }

                if (responseCode != HttpURLConnection.HTTP_OK ) {
                    String location = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    // The redirect is re-issued as GET with the same headers, and the Location
                    // value is used as given, so it needs to be an absolute URL.
                    return get(location, headers);
                }
            default:
        }

        String reasonPhrase = urlConnection.getResponseMessage();
        // The status line always reports HTTP/1.1, whatever version the server used.
        CloseableBasicHttpResponse response = new CloseableBasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, responseCode, reasonPhrase));
        // For status 400 and above the body comes from the error stream, which can be null when
        // the server sent no body. An empty stream is then substituted, so the entity is never
        // null.
        InputStream body = responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
        response.setEntity(new InputStreamEntity(body != null ? body : new ByteArrayInputStream(new byte[0])));
        return response;

    }

    private CloseableBasicHttpResponse doPost(HttpRequest request) throws IOException {

        // The request must be an HttpPost, or the cast throws ClassCastException.
        HttpEntity postData = ((HttpPost)request).getEntity();
        return post(request.getRequestLine().getUri(), postData, request.getAllHeaders());

    }

    /**
     *  HttpURLConnection can't set entities, so copy them into the output stream.
     *  A redirect response is followed with a GET request.
     */
    private CloseableBasicHttpResponse post(String url, HttpEntity postData, Header[] headers) throws IOException {

        HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url).openConnection());
        urlConnection.setRequestMethod("POST");
        if (cookieManager.getCookieStore().getCookies().size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (HttpCookie cookie : cookieManager.getCookieStore().getCookies()) {
                sb.append(cookie);
                sb.append(";");
            }
            urlConnection.setRequestProperty("Cookie", sb.toString());
        }
        for (Header h : headers) {
            if (h.getName().equals("X-Tableau-Auth")) {
                urlConnection.setRequestProperty("X-Tableau-Auth", h.getValue());
            }
        }
        // Enables writing a request body; the output stream below can be opened only after this.
        urlConnection.setDoOutput(true);
        // the entity is read once only to log its length
        String postParams = IOUtils.toString(postData.getContent());
        log.debug("Post entity length {}", postParams.length());
        // Opening the output stream connects, so cookies and the auth header must already be set
        // above this line.
        postData.writeTo(urlConnection.getOutputStream());
        urlConnection.connect();

        int responseCode = urlConnection.getResponseCode();

        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
                Map<String,List<String>> returnHeaders = urlConnection.getHeaderFields();

                List<String> cookies = returnHeaders.get("Set-Cookie");

                if (cookies != null) {
                    for (String cookie : cookies) {
                        HttpCookie parsedCookie = HttpCookie.parse(cookie).get(0);
                        log.debug("Cookie: {}", parsedCookie.getName());
                        cookieManager.getCookieStore().add(null, parsedCookie);
                    }
                }

                if (responseCode != HttpURLConnection.HTTP_OK ) {
                    String location = urlConnection.getHeaderField("Location");
                    urlConnection.disconnect();
                    // Cookies from the POST response, such as a session set by a login, are
                    // already stored, so the follow-up GET sends them.
                    return get(location, headers);
                }

            default:
        }

        String reasonPhrase = urlConnection.getResponseMessage();
        CloseableBasicHttpResponse response = new CloseableBasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, responseCode, reasonPhrase));
        InputStream body = responseCode >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
        response.setEntity(new InputStreamEntity(body != null ? body : new ByteArrayInputStream(new byte[0])));

        return response;

    }

    /**
     *  HttpUrlConnection doesn't need to close.
     */
    @Override
    public void close() throws IOException {
    }

    @Override
    public HttpParams getParams() {
        // No HttpParams exist for this client; callers receive null.
        return null;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        // No connection manager backs this client; each request opens its own HttpURLConnection.
        return null;
    }
}
