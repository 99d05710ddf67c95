/*
 * Unchecked exception whose getMessage appends a fixed hint to refresh the object list after the
 * given message.
 */
package com.pelvirex.collector.exception;

public class IncorrectExternalReportId extends MIRuntimeException {
    private String refreshHint = " Refresh Object list to get valid list of objects.";

    public IncorrectExternalReportId(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        return super.getMessage() + refreshHint;
    }
}
