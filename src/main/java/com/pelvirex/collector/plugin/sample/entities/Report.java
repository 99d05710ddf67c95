/*
 * Models one sample report as a path, a name and an ordered list of typed fields, and turns it
 * into both a schema and rows of generated values. getHeaders maps each field to a header entry in
 * list order, and toExternalReport uses these as columns. getData builds one generator per field,
 * using a matching external filter's values when there is one, then asks every generator for one
 * value per row. Headers and generators follow the same field order, so each row lines up with the
 * columns. Equality and hashing use only path and name, not fields.
 */
package com.pelvirex.collector.plugin.sample.entities;

import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.sample.SampleSettings;
import com.pelvirex.collector.plugin.sample.generators.Generator;
import com.pelvirex.collector.plugin.sample.generators.GeneratorFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sample report domain entity
 */
public class Report {
    private static final Logger LOGGER = LoggerFactory.getLogger(Report.class);
    private String path;
    private String name;
    /**
     * Mutable and returned directly by getFields; setFields replaces it with the caller's own
     * list.
     */
    private List<ReportField> fields = new ArrayList<>();

    public Report(String path, String name) {
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ReportField> getFields() {
        return fields;
    }

    public List<QueryResponse.HeaderEntry> getHeaders() {
        List<QueryResponse.HeaderEntry> headers = new ArrayList<>();
        for (ReportField rf : fields) {
            // The header's type comes from the field type's parameter type, and the header's name
            // is the field name.
            QueryResponse.HeaderEntry headerEntry = new QueryResponse.HeaderEntry(rf.getName(), rf.getType().getParameterType());
            headers.add(headerEntry);
        }
        return headers;
    }

    /**
     * Generate data for report according to {@code Report}'s field types and the given settings.
     * Fields matching an external filter take their values from that filter.
     * @param settings {@link SampleSettings} for providing correct data
     * @return rows of generated values, one {@link List} of {@link Object} per row
     */
    public List<List<Object>> getData(SampleSettings settings) {
        int limit = settings.getLimit();

        // The two credential hashes are summed, and the sum may wrap around in int arithmetic.
        // SampleSettings returns empty strings in place of null, so neither hashCode call sees
        // null.
        int hash = settings.getUsername().hashCode() + settings.getPassword().hashCode();
        List<ExternalFilterCriteria> filters = settings.getExternalFilters();

        List<List<Object>> listOfData = new ArrayList<>();

        List<Generator> generators = new ArrayList<>();
        GeneratorFactory generatorFactory = GeneratorFactory.getInstance(settings);

        // The label lets a filter match jump straight to the next field, so that field's own type
        // generator is never added. Only the first filter whose name matches is used.
        l1:
        for (ReportField rf : fields) {
            for (ExternalFilterCriteria efc : filters) {
                if (rf.getName().equals(efc.getFilterName())) {
                    // Example: with fields id and country and a filter named country, the list
                    // becomes [id's type generator, a VALUEFROMFILTER generator given the country
                    // filter's values].
                    Generator g = generatorFactory.getGenerator(ReportField.Type.VALUEFROMFILTER, hash);
                    g.setValues(efc.getFilterValues());
                    generators.add(g);
                    LOGGER.debug("replacing values of with column name " + rf.getName() + " on values from filter");
                    continue l1;
                }
            }
            generators.add(generatorFactory.getGenerator(rf.getType(), hash));
        }

        // Generation of report data
        LOGGER.debug("start generation values by generators: " + generators);
        // Each row takes one value from each generator in order, so limit 3 with two generators
        // gives three lists of two values. A limit of zero or less gives an empty list, because
        // this method does not check the limit.
        for (int i = 0; i < limit; i++) {
            List<Object> data = new ArrayList<>();
            for (Generator g : generators) {
                data.add(g.getValue());
            }
            listOfData.add(data);
        }

        return listOfData;
    }

    /**
     * Appends in argument order, which becomes the column order for headers and generated rows.
     */
    public void addColumns(ReportField ... reportFields) {
        for (ReportField reportField : reportFields) {
            fields.add(reportField);
        }
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the getClass comparison is exact, a subclass instance never equals a Report.
        if (o == null || getClass() != o.getClass()) return false;

        Report report = (Report) o;

        // The hash comparison is only a shortcut: unequal sums of the same two strings already
        // rule out equality, and the path and name check decides the rest.
        if (hashCode() != report.hashCode()) return false;
        return path.equals(report.getPath()) && name.equals(report.getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode() + path.hashCode();
    }

    public ExternalReport toExternalReport() {
        ExternalReport externalReport = new ExternalReport();
        externalReport.setId(name);
        externalReport.setName(name);
        externalReport.setId(path);
        // Columns are rebuilt from the current fields on every call.
        externalReport.setColumns(getHeaders());
        return externalReport;
    }

    public void setFields(List<ReportField> fields) {
        this.fields = fields;
    }


    @Override
    public String toString() {
        return "Report(path=" + this.getPath() + ", name=" + this.getName() + ", fields=" + this.getFields() + ")";
    }
}
