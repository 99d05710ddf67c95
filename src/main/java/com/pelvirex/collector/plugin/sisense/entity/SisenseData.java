/*
 * Mirrors a query result that Gson fills: an error flag from the key error, a database and details
 * used in the message, column headers, and row values. asQueryResponse pairs each header with a
 * null second argument and hands the rows over, or throws MIException with the formatted message
 * when the flag is set.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;

import java.util.ArrayList;
import java.util.List;

public class SisenseData {

    /**
     * Row storage, where each row is a list of cell objects and rows stay in the order added.
     */
    public static class DataValues {
        List<List<Object>> data;

        public DataValues() {
            this.data = new ArrayList<>();
        }

        public void addRow(List<Object> row) {
            data.add(row);
        }

        public List<List<Object>> getData() {
            return data;
        }
    }

    @SerializedName("error")
    private boolean isError = false;
    private String database;
    private String details;
    private List<String> headers;
    private DataValues values;

    public boolean isError() {
        return isError;
    }

    /**
     * For example, database sales and details timeout give "Database: sales. Error: timeout";
     * fields that are not set print as null.
     */
    public String getErrorMsg() {
        return String.format("Database: %s. Error: %s", database, details);
    }

    public QueryResponse asQueryResponse() throws MIException {
        if (isError) {
            throw new MIException(getErrorMsg());
        }
        // Reached only when isError is false, and both headers and values must be non-null here or
        // a NullPointerException follows.
        return new QueryResponse(getHeaderEntries(), values.getData());
    }

    private List<QueryResponse.HeaderEntry> getHeaderEntries() {
        List<QueryResponse.HeaderEntry> res = new ArrayList<>();
        for (String header : headers) {
            res.add(new QueryResponse.HeaderEntry(header, null));
        }
        return res;
    }
}
