/*
 * Turns a failed Tableau HTTP call into a runtime exception whose message depends on the status
 * code. The constructor picks fixed text for 400, 401, 403 and 405, formats the report id into the
 * 404 text, and for any other code builds text from the code and reason; getMessage then adds that
 * text to the base message.
 */
package com.pelvirex.collector.plugin.tableau.exceptions;

import com.pelvirex.collector.exception.MIRuntimeException;

public class MITableauHttpRuntimeException extends MIRuntimeException {
    private static final String BAD_USER = "The content of the request body is missing or incomplete, or" +
            " contains malformed XML.";
    private static final String INVALID_CRED = "Unauthorized. Check your credentials";
    private static final String RESOURCE_NOT_FOUND = "Resource with id: %s not found, please check request data.";
    private static final String PERMISSION_ERROR = "A non-administrator user attempted to query workbooks for the " +
            "user, but the caller doesn't have Read permission.";
    private static final String GET_REQUEST = "Request type was not POST.";

    private String httpErrorMessage;

    public MITableauHttpRuntimeException(int httpStatusCode, String reason, String externalReportId) {
        switch (httpStatusCode) {
            case 400:
                httpErrorMessage = BAD_USER;
                break;

            case 401:
                httpErrorMessage = INVALID_CRED;
                break;

            case 403:
                httpErrorMessage = PERMISSION_ERROR;
                break;

            case 404:
                httpErrorMessage = String.format(RESOURCE_NOT_FOUND,externalReportId);
                break;

            case 405:
                httpErrorMessage = GET_REQUEST;
                break;

            default:
                // For example, status 500 with reason "Server Error" yields "Request failed. Http
                // error: 500 Reason: Server Error".
                httpErrorMessage = String.format("Request failed. Http error: %s Reason: %s", httpStatusCode, reason);
        }
    }

    @Override
    public String getMessage() {
        // The status-based text is appended to the base message with no separator; a null base
        // message counts as empty, leaving just the mapped text, such as "Request type was not
        // POST." for 405.
        return (super.getMessage() == null ? "" : super.getMessage()) + httpErrorMessage;
    }
}
