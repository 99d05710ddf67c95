/*
 * Holds one JAQL element for Gson serialization: table, column, dimension, datatype, aggregation,
 * title, type, formula, context and an optional member filter. The parameter constructors build a
 * text element whose dimension is given, whose title is the parameter's filter name, and whose
 * filter members are the parameter's filter values.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.List;

public class SisenseJAQL {
    private String table;
    private String column;
    private String dim;
    private String datatype;
    private String agg;
    private String title;
    private String type;
    private String formula;
    private Object context;

    /**
     * Wrapper that nests a SisenseJAQL under a field named jaql, the form used by the request and
     * filter lists.
     */
    public static class JAQLItem {
        SisenseJAQL jaql;

        public JAQLItem(SisenseJAQL jaql) {
            this.jaql = jaql;
        }
    }

    public static class JAQLFilter {
        List<String> members;

        public JAQLFilter() {}
    }

    private JAQLFilter filter;

    public SisenseJAQL() {
    }

    @Deprecated
    public SisenseJAQL(RequestParameter parameter) {
        // Uses the filter name as the dimension as well as the title.
        this(parameter, parameter.getFilterName());
    }

    public SisenseJAQL(RequestParameter parameter, String dim) {
        this.dim = dim;
        this.title = parameter.getFilterName();
        this.datatype = "text";

        filter = new JAQLFilter();
        filter.members = parameter.getFilterValues();
    }

    public String getTitle() {
        return title;
    }
}
