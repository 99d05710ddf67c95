/*
 * Holds one request to the external executable; Gson writes each field under its Java name except
 * mdxQuery, which becomes mdx_query.
 */
package com.pelvirex.collector.plugin.powerbi.poc.oledb;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OLEDBRequest {

    public String username;

    public String password;

    public String locationServer;

    public List<String> datasets;

    public String schema;

    public String table;

    public int rowsLimit;

    @SerializedName("mdx_query")
    public String mdxQuery;

    public OLEDBCommand command;

    public enum OLEDBCommand {
        testConnection, listTables, query, runMDX
    }
}
