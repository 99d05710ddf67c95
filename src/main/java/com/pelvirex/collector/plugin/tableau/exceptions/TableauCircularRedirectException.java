/*
 * An MIException for circular redirects; its message always begins with the permissions hint,
 * followed by a period, a newline, "Error: " and the caller's text.
 */
package com.pelvirex.collector.plugin.tableau.exceptions;

import com.pelvirex.collector.exception.MIException;

public class TableauCircularRedirectException extends MIException {
    public static final String CHECK_PERMISSIONS = "Check your permissions to access selected Workbook";

    public TableauCircularRedirectException(String message) {
        super(String.format("%s.\nError: %s", CHECK_PERMISSIONS, message));
    }
}
