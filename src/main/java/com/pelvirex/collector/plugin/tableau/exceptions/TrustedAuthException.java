/*
 * An MIException for trusted authentication; the no-argument constructor uses the fixed message
 * about failing to get a trusted ticket, the other uses the caller's message.
 */
package com.pelvirex.collector.plugin.tableau.exceptions;

import com.pelvirex.collector.exception.MIException;

public class TrustedAuthException extends MIException {
    private static final String NO_TICKET_MSG = "Cannot get trusted ticket. Check whether this auth type tuned correct";

    public TrustedAuthException() {
        super(NO_TICKET_MSG);
    }

    public TrustedAuthException(String message) {
        super(message);
    }
}
