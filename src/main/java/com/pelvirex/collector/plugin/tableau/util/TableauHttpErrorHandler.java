/*
 * Turns Tableau HTTP responses and client failures into the collector's exception types.
 * checkResponse inspects each response's status and, for anything but 200, reads the body so the
 * server's detail message is preferred over the bare status. catchException maps thrown exceptions
 * and singles out circular redirects. The report id set beforehand is carried into status-based
 * errors.
 */
package com.pelvirex.collector.plugin.tableau.util;

import com.pelvirex.collector.exception.HttpErrorHandlerException;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.tableau.exceptions.MITableauHttpRuntimeException;
import com.pelvirex.collector.plugin.tableau.exceptions.MITableauRestAPIRuntimeException;
import com.pelvirex.collector.plugin.tableau.exceptions.TableauCircularRedirectException;
import com.pelvirex.collector.plugin.tableau.rest.RestAPIClient;
import com.pelvirex.util.http.errorhandler.DefaultHttpErrorHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.boris.winrun4j.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableauHttpErrorHandler extends DefaultHttpErrorHandler {

    /**
     * Report id attached to status-based exceptions; it stays empty until setExternalReportId is
     * called, so it has to be set before the responses it describes are checked.
     */
    private String externalReportId = "";

    private static final Logger log = LoggerFactory.getLogger(RestAPIClient.class);

    public void setExternalReportId(String externalReportId) {
        this.externalReportId = externalReportId;
    }

    @Override
    public void checkResponse(CloseableHttpResponse resp) throws HttpErrorHandlerException {
        int respCode = resp.getStatusLine().getStatusCode();
        String reason = resp.getStatusLine().getReasonPhrase();
        log.debug("Response code: {} - {}", respCode, reason);
        // Every status other than 200, including other 2xx codes such as 201 or 204, is treated as
        // an error.
        if (respCode != HttpStatus.SC_OK) {
            try {
                InputStream responseBody = resp.getEntity().getContent();
                // The greedy group runs to the last </detail> on the line and '.' does not cross
                // line breaks, so only a detail held on one line matches; for a body containing
                // <detail>Site not found</detail> the message becomes Site not found.
                Matcher m = Pattern.compile("<detail>(.*)</detail>")
                        .matcher(IOUtils.toString(responseBody));
                if (m.find()) {
                    throw new MITableauRestAPIRuntimeException(m.group(1));
                } else {
                    throw new MITableauHttpRuntimeException(respCode, reason, externalReportId);
                }

            } catch (IOException e) {
                // A failed body read is logged and the non-200 response is still raised from its
                // status code, reason phrase and current report id.
                Log.error(e.getMessage());
                throw new MITableauHttpRuntimeException(respCode, reason, externalReportId);
            }
        }
    }

    @Override
    public void catchException(Exception e) throws MIException {
        try {
            // Rethrowing the argument lets the catch clauses below sort it by its runtime type.
            throw e;
        } catch (ClientProtocolException cpe) {
            Throwable cause = cpe.getCause();
            // A redirect loop surfaces as a ClientProtocolException wrapping a
            // CircularRedirectException, so the cause is unwrapped to raise the dedicated Tableau
            // exception with the loop's message.
            if (cause != null && cause instanceof CircularRedirectException) {
                throw new TableauCircularRedirectException(cause.getMessage());
            }
            throw new MIException(cpe.getMessage());
        } catch (Exception ex) {
            throw new MIException(ex.getMessage());
        }
    }
}
