/*
 * Runs requests through a caller-supplied Apache HttpClient and returns the body as a string or a
 * buffered stream, or just the status code. The string path goes through the stream path, which
 * re-sends the same request while the server answers 406, up to a fixed count. Other responses go
 * to a pluggable error handler before the body is read. Failures reach the handler's
 * catchException and are then wrapped in MIRuntimeException.
 */
package com.pelvirex.util.http;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.util.http.errorhandler.DefaultHttpErrorHandler;
import com.pelvirex.util.http.errorhandler.HttpErrorHandler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpExecutor {

    private static final Logger log = LoggerFactory.getLogger(HttpExecutor.class);
    /**
     * Total sends allowed for repeated 406 answers, counting the first.
     */
    private static final int MAX_ATTEMPTS = 5;

    private HttpErrorHandler httpErrorHandler;

    public HttpExecutor() {
        this.httpErrorHandler = new DefaultHttpErrorHandler();
    }

    public HttpExecutor(HttpErrorHandler httpErrorHandler) {
        this.httpErrorHandler = httpErrorHandler;
    }

    public String execute(CloseableHttpClient client, HttpUriRequest req) throws MIException {
        log.debug("Executing {} to '{}'", req.getMethod(), req.getURI());

        try {
            // An IOException while reading the body becomes an MIException carrying only its
            // message.
            return IOUtils.toString(executeForStream(client, req));
        } catch (IOException ex) {
            throw new MIException(ex.getMessage());
        }
    }

    public InputStream executeForStream(CloseableHttpClient client, HttpUriRequest req) throws MIException {
        return executeForStream(client, req, MAX_ATTEMPTS);
    }

    /**
     * attempts counts the sends still allowed: from 5, four 406 answers recurse with 4, 3, 2 and
     * 1, and a fifth 406 at 1 throws, so the request goes out five times.
     */
    private InputStream executeForStream(CloseableHttpClient client, HttpUriRequest req, int attempts) throws MIException {
        log.debug("Executing {} to '{}'", req.getMethod(), req.getURI());

        // Declared outside the try so the last status survives into the exhaustion message after
        // the response is closed.
        String responseReason = "";
        int responseCode = 0;

        try (CloseableHttpResponse response = client.execute(req)) {
            responseReason = response.getStatusLine().getReasonPhrase();
            responseCode = getHttpResponseCode(response);

            // a 406 response falls through to the retry below
            if (!checkRetryCondition(response)) {
                httpErrorHandler.checkResponse(response);
                // The body is copied into memory because try-with-resources closes the response
                // and its stream on return.
                return IOUtils.toBufferedInputStream(response.getEntity().getContent());
            }
        } catch (Exception e) {
            httpErrorHandler.catchException(e);
            throw new MIRuntimeException(e);
        }

        if (attempts <= 1) {
            throw new MIRuntimeException(String.format(
                    "Could not get response from server (too many attempts - %d), HTTP response code - %s (%s)",
                    MAX_ATTEMPTS, responseCode, responseReason));
        } else {
            attempts--;
            return executeForStream(client, req, attempts);
        }
    }

    /**
     * Returns any status without checkResponse or 406 retries; only IOException goes to the
     * handler.
     */
    public int executeForResponseCode(CloseableHttpClient client, HttpUriRequest req) throws MIException {
        log.debug("Executing {} to '{}'", req.getMethod(), req.getURI());

        try (CloseableHttpResponse response = client.execute(req)) {
            int responseCode = getHttpResponseCode(response);
            log.debug("Response code: {}", responseCode);

            return responseCode;
        } catch (IOException e) {
            httpErrorHandler.catchException(e);
            throw new MIRuntimeException(e);
        }
    }

    private boolean checkRetryCondition(HttpResponse response) {
        return getHttpResponseCode(response) == 406;
    }

    private int getHttpResponseCode(HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }

}
