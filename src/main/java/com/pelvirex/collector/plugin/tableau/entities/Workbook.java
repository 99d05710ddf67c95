package com.pelvirex.collector.plugin.tableau.entities;

import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;

import java.util.Collections;

/**
 * A workbook: its id is its content URL (the first part of a view's "workbook/sheet" id), its guid
 * the REST API's id; it is the parent of its views in the object hierarchy.
 */
public class Workbook {
    private static final String TITLE = "Tableau Dashboard";

    private final String name;
    private final String contentUrl;
    private final String projectName;
    private String guid;
    private String updateTime;

    public Workbook(String name, String contentUrl, String projectName) {
        this.name = name;
        this.contentUrl = contentUrl;
        this.projectName = projectName;
    }

    public Workbook setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return contentUrl;
    }

    public String getName() {
        return name;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * A level-1 node without capabilities of its own; its views hang under it.
     */
    public ExternalReport toExternalReport() {
        ExternalReport report = new ExternalReport(getId(), name, Collections.emptyList());
        report.setTitle(TITLE);
        report.setDataLastUpdateTime(updateTime);
        return report;
    }
}
