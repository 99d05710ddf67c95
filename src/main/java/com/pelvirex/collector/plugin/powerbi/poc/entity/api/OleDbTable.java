/*
 * Describes one table of a dataset and converts it into a data-capable, level 0 external report
 * whose parent is that dataset. Its id, title and workspace all come from the parent Dataset, so
 * setParent must be called before toExternalReport or getWorkspace. The id it builds matches the
 * datasets/tables shape, which PowerBIObjectReferenceParser reads back into schema and table name.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleDbTable implements PowerBIEntity {

    private static final Logger log = LoggerFactory.getLogger(OleDbTable.class);

    private static final String OLEDB_TABLE_MI_TITLE = "PowerBI OLE-DB Table";

    private static final List<ReportCapability> OLE_DB_TABLE_CAPABILITIES = Arrays.asList(ReportCapability.DATA);

    private String schema;

    private String name;

    private String type;

    private Dataset parent;

    public OleDbTable() {
    }

    public String getSchema() {
        return schema;
    }

    public OleDbTable setSchema(String schema) {
        this.schema = schema;
        return this;
    }

    public String getName() {
        return name;
    }

    public OleDbTable setName(String name) {
        this.name = name;
        return this;
    }

    public String getType() {
        return type;
    }

    public OleDbTable setType(String type) {
        this.type = type;
        return this;
    }

    public Dataset getParent() {
        return parent;
    }

    /**
     * Without a parent this logs an error and returns an empty string, so the id degrades to
     * /tables/{schema}&{name}.
     */
    private String getParentId() {
        if (this.parent != null) {
            return this.parent.getId();
        } else {
            log.error("Table has no parent! {}", this);
        }
        return "";
    }

    public OleDbTable setParent(Dataset parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public String toString() {
        return "OleDbTable{" +
                "schema='" + schema + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", parent=" + parent +
                '}';
    }

    @Override
    public PowerBIExternalReport toExternalReport() {
        PowerBIExternalReport externalReport = (PowerBIExternalReport) new PowerBIExternalReport(getId(), getTitle(), OLE_DB_TABLE_CAPABILITIES)
                .setType(PowerBIObjectReference.ObjectType.TABLE);
        externalReport.setLevel(0);
        externalReport.setTitle(OLEDB_TABLE_MI_TITLE);
        externalReport.setParentId(getParentId());
        return externalReport;
    }

    @Override
    public Workspace getWorkspace() {
        // Delegates to the parent dataset.
        return getParent().getWorkspace();
    }

    private String getTitle(){
        // Needs a parent. Example: parent title "Sales (Dataset)", schema dbo and name Orders give
        // "Sales (Dataset) - dbo.Orders".
        return  String.format("%s - %s.%s", getParent().getTitle(), getSchema(), getName());
    }

    /**
     * Example: /groups/w1/datasets/d1/tables/dbo&Orders. The & separator is what getTableSchema
     * and getTableName split on.
     */
    private String getId() {
        return String.format("%s/tables/%s&%s", getParentId(), getSchema(), getName());
    }
}
