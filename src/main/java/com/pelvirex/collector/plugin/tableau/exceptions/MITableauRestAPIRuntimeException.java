/*
 * Reports a failure in getting data from the Tableau REST API; the no-argument constructor
 * supplies a generic message, the other one takes the caller's message.
 */
package com.pelvirex.collector.plugin.tableau.exceptions;

import com.pelvirex.collector.exception.MIRuntimeException;

public class MITableauRestAPIRuntimeException extends MIRuntimeException {
    private static final String DEFAULT_ERROR_MESSAGE = "getting data from tableau Rest API failed";

    public MITableauRestAPIRuntimeException() {
        super(DEFAULT_ERROR_MESSAGE);
    }

    public MITableauRestAPIRuntimeException(String message) {
        super(message);
    }
}
