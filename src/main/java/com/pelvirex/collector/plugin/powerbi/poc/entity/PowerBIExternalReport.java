/*
 * Wraps an ExternalReport with Power BI specific metadata, and the entity classes'
 * toExternalReport methods build these reports. Each constructor installs a fresh
 * PowerBIReportMetadata. Every setter and getter here casts getMetadata() back to that type, so
 * they rely on that metadata object still being in place. The setters return this, so a report can
 * be configured in one chain. Field sources from tiles are turned into string filters, which are
 * kept in a set on the metadata.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.entity.CommonExternalReportMetadata;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.PowerBIEntity;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerBIExternalReport extends ExternalReport {
    public static final Logger log = LoggerFactory.getLogger(PowerBIExternalReport.class);

    /**
     * Holds the embed URL, object type and guid alongside the common metadata; the outer class's
     * setters write these fields through the cast metadata.
     */
    public static class PowerBIReportMetadata extends CommonExternalReportMetadata {
        protected String embedUrl;
        protected PowerBIObjectReference.ObjectType type;
        protected String guid;

        /**
         * Serialized under the name externalFilters. It stays null until the first filter is
         * added, so a report without field sources carries no set at all.
         */
        @SerializedName("externalFilters")
        private Set<Filter> filters;

        /**
         * Filter compares by name, so a duplicate name collapses into the existing entry. Returns
         * the metadata so calls can chain.
         */
        protected PowerBIReportMetadata addFilter(String filter) {
            if (this.filters == null) {
                this.filters = new HashSet<>();
            }
            this.filters.add(new Filter(filter));
            return this;
        }
    }

    /**
     * Value wrapper for one filter string. Its equality and hash depend only on name, and two null
     * names count as equal, which lets the HashSet drop repeats.
     */
    @Deprecated
    public static class Filter {
        String name;

        public Filter(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Filter filter = (Filter) o;

            return name != null ? name.equals(filter.name) : filter.name == null;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }


    public PowerBIExternalReport(String id, String name) {
        super(id, name);
        setMetadata(new PowerBIReportMetadata());
    }

    public PowerBIExternalReport(String id, String name, List<ReportCapability> capabilities) {
        super(id, name, capabilities);
        setMetadata(new PowerBIReportMetadata());
    }

    public PowerBIExternalReport setEmbedUrl(String embedUrl) {
        ((PowerBIReportMetadata) getMetadata()).embedUrl = embedUrl;
        return this;
    }

    public PowerBIExternalReport setType(PowerBIObjectReference.ObjectType type) {
        ((PowerBIReportMetadata) getMetadata()).type = type;
        return this;
    }

    public PowerBIObjectReference.ObjectType getType() {
        return ((PowerBIReportMetadata) getMetadata()).type;
    }

    public PowerBIExternalReport setGuid(String guid) {
        ((PowerBIReportMetadata) getMetadata()).guid = guid;
        return this;
    }
    /**
     * A null source is ignored. A source with a null or blank table is logged and skipped.
     * Otherwise its asString() form becomes a filter. For example, a list holding null, a
     * tableless source and a valid one adds exactly one filter.
     */
    public PowerBIExternalReport addFieldSource(TileData.FieldSource fieldSource) {

        // field sources without a table are skipped
        if (fieldSource != null && StringUtils.isNullOrWhitespace(fieldSource.getTable())) {
            log.warn("FieldSource has no table. Field name {}", fieldSource.getField());
            return this;
        }

        if (fieldSource != null) {
            ((PowerBIReportMetadata) getMetadata()).addFilter(fieldSource.asString());
        }

        return this;
    }

    /**
     * A null list is a no-op. Each element goes through addFieldSource, so its skipping rules
     * apply per entry.
     */
    public PowerBIExternalReport addFieldSources(List<TileData.FieldSource> fieldSources) {

        if (fieldSources != null) {
            for (TileData.FieldSource s : fieldSources)
                addFieldSource(s);
        }

        return this;
    }
    /**
     * Only delegates. It returns ExternalReport, so callers that keep chaining after setLevel must
     * cast back, as Report.PARENT does.
     */
    @Override
    public ExternalReport setLevel(Integer level) {
        return super.setLevel(level);
    }

    /**
     * Converts each entity in order via toExternalReport. The input list must be non-null; an
     * empty list gives an empty result.
     */
    public static List<PowerBIExternalReport> toPowerBIExternalReports(List<? extends PowerBIEntity> entities ){
        List<PowerBIExternalReport> res = new ArrayList<>();
        for (PowerBIEntity e : entities){
            res.add(e.toExternalReport());
        }
        return res;
    }

}
