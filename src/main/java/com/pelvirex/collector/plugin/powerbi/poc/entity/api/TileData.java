/*
 * Holds one tile's query result: column headers, rows of string values, the source fields, and an
 * int type fixed at construction. Headers, data and field sources stay null until their setters
 * run, and each setter returns the same instance so calls chain. Each header turns itself into a
 * QueryResponse.HeaderEntry by choosing a display name and mapping its numeric type code to a
 * ParameterType. Gson SerializedName annotations fill the nested classes from the JSON keys
 * "Entity", "Property", "Restatement", "Name" and "Type".
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.util.StringUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileData {

    /**
     * Reference to a source column; Gson reads table from "Entity" and field from "Property".
     */
    public static class FieldSource {
        @SerializedName("Entity")
        protected String table;

        @SerializedName("Property")
        protected String field;

        @Override
        public String toString() {
            return "FieldSource{" +
                    "table='" + table + '\'' +
                    ", field='" + field + '\'' +
                    '}';
        }

        /**
         * Joins table and field with a dot, so table Sales and field Amount give "Sales.Amount"; a
         * part that is not set prints as "null".
         */
        public String asString() {
            return String.format("%s.%s", table, field);
        }

        public String getTable() {
            return table;
        }

        public String getField() {
            return field;
        }
    }

    /**
     * Public and static so the nested header class can log through it too.
     */
    public static final Logger log = LoggerFactory.getLogger(TileData.class);

    private List<TileDataHeader> header;
    private List<List<String>> data;
    private List<FieldSource> fieldSources;
    private int type;

    public TileData(int type) {
        this.type = type;
    }

    public List<TileDataHeader> getHeader() {
        return header;
    }

    public List<List<String>> getData() {
        return data;
    }

    /**
     * Returns this so setters chain, as in new TileData(t).setHeader(h).setData(d).
     */
    public TileData setHeader(List<TileDataHeader> header) {
        this.header = header;
        return this;
    }

    public TileData setData(List<List<String>> data) {
        this.data = data;
        return this;
    }

    public TileData setFieldSources(List<FieldSource> fieldSources) {
        this.fieldSources = fieldSources;
        return this;
    }

    public int getType() {
        return type;
    }

    public List<FieldSource> getFieldSources() {
        return fieldSources;
    }

    public static class TileDataHeader {
        @SerializedName("Restatement")
        private String restatement;
        @SerializedName("Name")
        private String name;
        @SerializedName("Type")
        private int type;

        public TileDataHeader setRestatement(String restatement) {
            this.restatement = restatement;
            return this;
        }

        public TileDataHeader setName(String name) {
            this.name = name;
            return this;
        }

        public TileDataHeader setType(int type) {
            this.type = type;
            return this;
        }

        @Override
        public String toString() {
            return "TileDataHeader{" +
                    "restatement='" + restatement + '\'' +
                    ", name='" + name + '\'' +
                    ", type=" + type +
                    '}';
        }

        /**
         * Code 1 maps to DECIMAL, 3 to INTEGER and 2048 to TEXT; any other code logs a warning and
         * falls back to TEXT, including 0 when "Type" was absent from the JSON.
         */
        public ParameterType getParameterType() {
            switch (type) {
                case 1: {
                    return ParameterType.DECIMAL;
                }
                case 3: {
                    return ParameterType.INTEGER;
                }
                case 2048: {
                    return ParameterType.TEXT;
                }
                default: {
                    log.warn("Unknown data type: {}", type);
                    return ParameterType.TEXT;
                }
            }

        }

        /**
         * Uses name unless it is null or whitespace, so a name of " " with restatement "Total"
         * yields "Total".
         */
        private String getHeaderName() {
            return !StringUtils.isNullOrWhitespace(name) ? name : restatement;
        }

        /**
         * Builds a new entry on each call from the chosen name and the mapped type.
         */
        public QueryResponse.HeaderEntry toHeaderEntry() {
            log.debug("Converting header {}", this);
            final QueryResponse.HeaderEntry header = new QueryResponse.HeaderEntry();
            header.setName(getHeaderName());
            header.setType(getParameterType());
            return header;
        }
    }
}
