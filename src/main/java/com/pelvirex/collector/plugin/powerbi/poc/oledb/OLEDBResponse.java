/*
 * Receives the executable's JSON reply through Gson; the JSON error flag maps to isError, message
 * is read on error, tables after listTables, csv after a query.
 */
package com.pelvirex.collector.plugin.powerbi.poc.oledb;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.OleDbTable;

import java.util.List;

public class OLEDBResponse {

    private String message;

    @SerializedName("error")
    public boolean isError;

    private List<OleDbTable> tables;

    private String csv;

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return isError;
    }

    public List<OleDbTable> getTables() {
        return tables;
    }

    public String getCsv() {
        return csv;
    }
}
