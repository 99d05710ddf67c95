package com.pelvirex.collector.plugin.sisense.entity;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.Arrays;
import java.util.List;

/**
 * A dashboard as the server describes it: its oid, title and the datasource its widgets query.
 */
public class SisenseDashboard {
    private static final List<ReportCapability> DASHBOARD_CAPABILITIES = Arrays.asList(ReportCapability.IMAGE, ReportCapability.PDF);

    private String oid;
    private String title;
    private SisenseDatasource datasource;

    public String getId() {
        return oid;
    }

    public String getTitle() {
        return title;
    }

    public SisenseDatasource getDatasource() {
        return datasource;
    }

    /**
     * The id is "dashboards/<oid>", the parent of its widgets' ids; a dashboard is exported as an
     * image or a PDF, its widgets give the data.
     */
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(String.format("dashboards/%s", oid), title, DASHBOARD_CAPABILITIES);
        report.setTitle("Sisense Dashboard");
        return report;
    }
}
