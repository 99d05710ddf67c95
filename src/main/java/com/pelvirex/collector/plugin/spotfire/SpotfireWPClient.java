/*
 * Wraps a single PJSClient that the constructor creates from the settings, and forwards connection
 * tests, object listing, schema, data and image calls to it. getSchema turns the header of the
 * returned QueryResponse into the columns of a new ExternalReport. addParentsReports derives
 * folder entries from report names and appends them to the list it is given.
 */
package com.pelvirex.collector.plugin.spotfire;

import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.spotfire.exception.CredentialsException;
import com.pelvirex.collector.plugin.spotfire.phantom.PJSClient;
import com.pelvirex.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotfireWPClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SpotfireWPClient.class);
    private PJSClient pjsClient;

    public SpotfireWPClient(SpotfireSettings settings) throws CredentialsException, IOException {
        this.pjsClient = new PJSClient(settings);
    }

    public void testConnection() throws Exception {
        this.pjsClient.testConnection();
    }

    public List<ExternalReport> getViews() throws Exception {
        List<ExternalReport> parsedObjects = this.pjsClient.parseObjects();
        return parsedObjects;
    }

    /**
     * Sets a parent folder id on each report and adds the parent folders to the list.
     */
    private void addParentsReports(List<ExternalReport> parsedObjecs) {
        // Parents are gathered in a HashSet before they are appended, so whether repeated folders
        // collapse depends on how ExternalReport defines equality.
        Set<ExternalReport> parents = new HashSet<>();
        for (ExternalReport externalReport : parsedObjecs) {
            // Each name must be non-null, or split throws NullPointerException.
            String[] partsOfReportName = externalReport.getName().split("/");
            String parentId = "";
            // The last two segments are dropped: "/a/b/c" splits to ["", "a", "b", "c"], and the
            // loop builds "/" and then "/a/". With three or fewer parts, for example "/a/b", the
            // result is "/" or empty.
            for (int i = 0; i < partsOfReportName.length - 2; i++) {
                parentId = parentId.concat(partsOfReportName[i] + "/");
            }
            // A name with no folder part, such as "report", leaves parentId empty, so it falls
            // back to the root "/".
            if (StringUtils.isNullOrWhitespace(parentId)) {
                parentId = "/";
            }
            externalReport.setParentId(parentId);
            externalReport.setLevel(0);
            // The folder entry uses its path as both arguments and has an empty list. It is given
            // level 1, while the reports themselves are given level 0.
            ExternalReport parentReport = new ExternalReport(parentId, parentId, new ArrayList<>());
            parentReport.setLevel(1);
            parents.add(parentReport);
        }
        // This mutates the caller's list in place, so the list must be modifiable.
        parsedObjecs.addAll(parents);
    }

    public MediaResponse getImage(List<RequestParameter> requestParameters) throws Exception {
        return this.pjsClient.getImage(requestParameters);
    }

    public ExternalReport getSchema() throws Exception {
        final ExternalReport report = new ExternalReport();
        final QueryResponse response = this.pjsClient.getSchema();
        // Only the header is used; any rows in the schema response are discarded.
        report.setColumns(response.getHeader());
        return report;
    }

    public QueryResponse getData(List<RequestParameter> requestParameters) throws Exception {
        return this.pjsClient.getData(requestParameters);
    }
}
