package com.pelvirex.collector.plugin.tableau.entities;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.Arrays;

/**
 * A view (sheet) of a workbook. The REST API gives its content URL as "workbook/sheets/sheet";
 * its id is "workbook/sheet", the path the views URL and the external report id take.
 */
public class View {
    private static final String TITLE = "Tableau Visualization";

    private final String guid;
    private final String name;
    private final String contentUrl;
    private String parentGuid;
    private Workbook parent;

    public View(String guid, String name, String contentUrl) {
        this.guid = guid;
        this.name = name;
        this.contentUrl = contentUrl;
    }

    public View(String guid, String name, String contentUrl, Workbook parent) {
        this(guid, name, contentUrl);
        setParent(parent);
    }

    public String getId() {
        return contentUrl.replace("/sheets/", "/");
    }

    public String getName() {
        return name;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public Workbook getParent() {
        return parent;
    }

    public void setParent(Workbook parent) {
        this.parent = parent;
        if (parent != null) {
            this.parentGuid = parent.getGuid();
        }
    }

    /**
     * A level-0 leaf under its workbook, giving data, images and PDFs.
     */
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(getId(), name,
                Arrays.asList(ReportCapability.DATA, ReportCapability.IMAGE, ReportCapability.PDF)).setLevel(0)
                .setParentId(parent.getId());
        report.setTitle(TITLE);
        return report;
    }
}
