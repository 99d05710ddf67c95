/*
 * Reshapes a tabular query response according to plugin settings: it overrides column types,
 * filters rows, aggregates, sorts, projects onto the final column order and cuts the row count to
 * a limit. Before each stage, the private calculate rebuilds the table with the columns that stage
 * needs, adding derived variable columns and a now() column on demand. It then hands the table to
 * ResponseFilter, ResponseAggregator or ResponseSort. Variables are looked up by alias in a map
 * built once in the constructor and shared by every call. A second public entry point converts the
 * pluginterface2 response shape to the older one, runs the same pipeline and converts the result
 * back.
 */
package com.pelvirex.collector.plugin.dimensions;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ResponseAggregator;
import com.pelvirex.collector.plugin.ResponseFilter;
import com.pelvirex.collector.plugin.ResponseSort;
import com.pelvirex.collector.plugin.aggregates.Aggregate;
import com.pelvirex.collector.plugin.filter.FilterCriteria;
import com.pelvirex.collector.plugin.filter.SortCriteria;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.types.DataField;
import com.pelvirex.collector.plugin.types.DataFieldFactory;
import com.pelvirex.collector.plugin.types.DateField;

import de.congrace.exp4j.UnknownFunctionException;
import de.congrace.exp4j.UnparsableExpressionException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.exec.util.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryResponseCalculator {
    private static Logger logger = LoggerFactory.getLogger(QueryResponseCalculator.class);

    /**
     * Keyed by alias; if two configured variables share an alias, the later one replaces the
     * earlier here, while settings.getVariables() still yields both where it is iterated directly
     * in calculate.
     */
    private Map<String, AbstractVariable> variables;
    private PluginSettings settings;

    public QueryResponseCalculator(PluginSettings settings) {
        this.settings = settings;
        variables = new HashMap<>();
        for (AbstractVariable var : settings.getVariables()) {
            variables.put(var.getAlias(), var);
        }
    }

    /**
     * Prepares each variable against this response before its values are computed, skipping
     * aliases that already exist as real columns; a null requiredVariables prepares every
     * variable. HashMap key order is unspecified, so variables are prepared in no fixed order.
     */
    private void buildVariables(QueryResponse response, Collection<String> requiredVariables) throws UnknownFunctionException, UnparsableExpressionException {
        Set<String> existingColumns = new HashSet<>();
        for (QueryResponse.HeaderEntry headerEntry : response.getHeader()) {
            existingColumns.add(headerEntry.getName());
        }

        for (String key : variables.keySet()) {
            if (existingColumns.contains(key)) {
                continue;
            }
            if (requiredVariables == null || requiredVariables.contains(key)) {
                AbstractVariable variable = variables.get(key);
                variable.buildVariable(response, settings);
            }
        }
    }

    /**
     * Builds the header for the requested names in request order: a real column reuses the
     * existing entry object, now() gets a new DATE entry, and a variable supplies its own entry.
     * Any other name throws IllegalArgumentException. A real column wins over a variable with the
     * same alias.
     */
    private List<QueryResponse.HeaderEntry> getNewHeader(QueryResponse response, List<String> dimensions) {
        logger.debug("Calculate new header: {}", dimensions.size());
        List<QueryResponse.HeaderEntry> res = new ArrayList<>();
        for (String dimension : dimensions) {
            QueryResponse.HeaderEntry headerEntry = response.getHeader(dimension);

            if (headerEntry != null) {
                res.add(headerEntry);
            } else if ("now()".equalsIgnoreCase(dimension)) {
                logger.debug("Use now() column header");
                headerEntry = new QueryResponse.HeaderEntry(dimension, ParameterType.DATE);
                res.add(headerEntry);
            } else if ((headerEntry == null) && variables.containsKey(dimension)) {
                logger.debug("Get header for variable: {}", dimension);
                headerEntry = variables.get(dimension).generateNewHeaderEntry();
                res.add(headerEntry);
            } else {
                throw new IllegalArgumentException(String.format("No such column or variable: %s", dimension));
            }
        }

        return res;
    }

    /**
     * Defaults to the order-insensitive skip check, so a response with the right set of columns is
     * returned unchanged, even in a different order.
     */
    private QueryResponse calculate(QueryResponse response, Collection<String> newColumns) throws UnknownFunctionException, UnparsableExpressionException {
        return calculate(response, newColumns, false);
    }

    /**
     * Returns the input untouched when it already has the requested columns (exact order if
     * orderColumns, else the same set). Otherwise it returns a new response whose rows follow
     * reqColumns. Example: with orig [a,b] and req [b,a], the unordered check returns the
     * original, while the ordered one rebuilds it as [b,a].
     */
    private QueryResponse calculate(QueryResponse response, Collection<String> newColumns, boolean orderColumns) throws UnknownFunctionException, UnparsableExpressionException {
        List<String> origColumns = new ArrayList<>();
        for (QueryResponse.HeaderEntry headerEntry : response.getHeader()) {
            origColumns.add(headerEntry.getName());
        }
        // Copying fixes one order for header and rows alike; when newColumns is a HashSet, that
        // order is the set's iteration order.
        List<String> reqColumns = new ArrayList<>(newColumns);
        logger.debug("Original columns({}): {}", origColumns.size(), StringUtils.toString(origColumns.toArray(new String[]{}), ","));
        logger.debug("Required columns({}): {}", reqColumns.size(), StringUtils.toString(reqColumns.toArray(new String[]{}), ","));
        if (orderColumns) {
            if (isSameOrder(origColumns, reqColumns)) {
                logger.debug("Request columns same as presented. Skip calculation");
                return response;
            }
        } else {
            if (isSameColumns(origColumns, reqColumns)) {
                logger.debug("Request columns same as presented. Skip calculation");
                return response;
            }
        }

        // Must run before getNewHeader and the row loop, because variable headers and values are
        // produced from variables prepared against this response.
        buildVariables(response, newColumns);

        List<QueryResponse.HeaderEntry> newHeader = getNewHeader(response, reqColumns);

        List<List<Object>> newData = new ArrayList<>(response.getData().size());

        logger.debug("Calculate new data");

        // Formatted once per call, so every row of one pass gets the identical timestamp string.
        String callTimeNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        // Maps names to positions in the incoming rows; with duplicate names, the last position
        // wins.
        Map<String, Integer> headerLinks = new HashMap<>();
        for (int i = 0; i < response.getHeader().size(); i++) {
            headerLinks.put(response.getHeader(i).getName(), i);
        }

        for (List<Object> oldDataRow : response.getData()) {
            List<Object> newDataRow = new ArrayList<>(reqColumns.size());

            for (int i = 0; i < reqColumns.size(); i++) {
                String dimension = reqColumns.get(i);
                if (headerLinks.containsKey(dimension)) {
                    int index = headerLinks.get(dimension);
                    // A row shorter than the header gets null for the missing cell and a warning,
                    // instead of an exception.
                    if (index < oldDataRow.size()) {
                        newDataRow.add(oldDataRow.get(index));
                    } else {
                        logger.warn("Column index of " + index + " for column " + dimension + " not found in data row with only " + oldDataRow.size() + " columns");
                        newDataRow.add(null);
                    }
                } else if (variables.containsKey(dimension)) {
                    AbstractVariable variable = variables.get(dimension);
                    // The variable sees the whole original row together with its own header entry,
                    // which sits at the same index i in newHeader.
                    Object resultObj = variable.calculate(oldDataRow, newHeader.get(i));
                    newDataRow.add(resultObj);
                } else if ("now()".equalsIgnoreCase(dimension)) {
                    newDataRow.add(callTimeNow);
                } else {
                    throw new IllegalArgumentException(String.format("No such column or variable: %s", dimension));
                }
            }
            newData.add(newDataRow);
        }

        return new QueryResponse(newHeader, newData);
    }

    /**
     * Changes the given response in place, both header types and cell values, and returns the same
     * object. Only override names present in the header are touched. Rows must be mutable lists
     * because cells are replaced with set. Example: with an override {price: DECIMAL}, "3.5" in
     * the price cell of each row becomes 3.5.
     */
    private QueryResponse overrideTypes(QueryResponse response, Map<String, ParameterType> overrides) {
        logger.debug("Override types");

        logger.debug("Before overriding: {}", response.getHeaderStringForLog());

        Map<String, Integer> headerLinks = new HashMap<>();
        for (int i = 0; i < response.getHeader().size(); i++) {
            headerLinks.put(response.getHeader(i).getName(), i);
        }

        List<String> fieldsForOverriding = new ArrayList<>();

        for (String key : overrides.keySet()) {
            if (headerLinks.keySet().contains(key)) {
                fieldsForOverriding.add(key);
            }
        }

        // Returning early avoids a pass over every row when no override applies.
        if (fieldsForOverriding.isEmpty()) {
            logger.debug("Nothing to override");
            return response;
        }

        for (String field : fieldsForOverriding) {
            int index = headerLinks.get(field);
            ParameterType type = overrides.get(field);
            QueryResponse.HeaderEntry header = response.getHeader(index);
            header.setType(type);
        }

        for (int i = 0; i < response.getData().size(); i++) {
            List<Object> row = response.getData().get(i);
            for (String field : fieldsForOverriding) {
                int index = headerLinks.get(field);
                ParameterType type = overrides.get(field);
                row.set(index, getAs(row.get(index), type, settings));
            }
        }
        logger.debug("After overriding: {}", response.getHeaderStringForLog());
        return response;
    }

    /**
     * Converts one cell to the target type. Null passes through. A NumberFormatException or
     * ParseException gives null, so an unconvertible value becomes an empty cell instead of
     * failing the whole response.
     */
    private static Object getAs(Object obj, ParameterType type, PluginSettings settings) {
        if (obj == null) {
            return obj;
        }
        try {
            switch (type) {
                case TEXT:
                    if (obj instanceof Date) {
                        // Dates become text in the same yyyy-MM-dd HH:mm:ss pattern used for the
                        // now() column.
                        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) obj);
                    } else {
                        return obj.toString();
                    }
                case DATE:
                    if (obj instanceof Date) {
                        return obj;
                    } else {
                        Date date = null;
                        // Configured Joda patterns are tried in list order; the first that parses
                        // wins, and each failure is swallowed so that the next pattern can be
                        // tried.
                        if (settings.getPrimaryDateFormat() != null) {
                            if (!settings.getPrimaryDateFormat().isEmpty()) {
                                for (String dateFormat : settings.getPrimaryDateFormat()) {
                                    try {
                                        DateTimeFormatter formatter = DateTimeFormat.forPattern(dateFormat);

                                        DateTime dateTime = formatter.parseDateTime(obj.toString());
                                        date = dateTime.toDate();
                                        break;
                                    } catch (Exception e) {
                                        // try the next format
                                    }
                                }
                            }
                        }
                        if (date == null) {
                            // Fallback when no primary format matched; a ParseException from it is
                            // caught below and yields null.
                            date = (Date) new DateField(obj.toString()).getObject();
                        }
                        return date;
                    }
                case INTEGER:
                    if (obj instanceof Number) {
                        // longValue truncates, so 12.9 becomes 12; the string path also ends in a
                        // double parse followed by truncation.
                        return ((Number) obj).longValue();
                    } else {
                        try {
                            DataField res = DataFieldFactory.getDataField(obj.toString(), type, null);
                            return Double.valueOf(Double.parseDouble(res.getObject().toString())).longValue();
                        } catch (Exception e) {
                            // fall back to plain parsing
                            return Double.valueOf(Double.parseDouble(obj.toString())).longValue();
                        }
                    }
                case DECIMAL:
                    if (obj instanceof Number) {
                        return ((Number) obj).doubleValue();
                    } else {
                        try {
                            DataField res = DataFieldFactory.getDataField(obj, type, null);
                            return Double.valueOf(Double.parseDouble(res.getObject().toString())).doubleValue();
                        } catch (Exception e) {
                            // fall back to plain parsing
                            return Double.parseDouble(obj.toString());
                        }
                    }
                // Any other type makes the cell null, with an error log.
                default:
                    logger.error("Unknown or deprecated type {}. Return NULL", type);
                    return null;
            }
        } catch (NumberFormatException nfe) {
            logger.debug("Cann't cast {} to {}. Return NULL", obj, type);
            return null;
        } catch (ParseException pe) {
            logger.debug("Cann't cast {} to {}. Return NULL", obj, type);
            return null;
        }
    }

    /**
     * True when both lists hold the same names, ignoring order and repeats; for example, [a,b] and
     * [b,a,a] count as the same.
     */
    private boolean isSameColumns(List<String> orig, List<String> req) {
        Set<String> union = new HashSet<>(orig);
        union.addAll(req);
        for (String column : union) {
            if (!orig.contains(column) || !req.contains(column)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Strict positional match, used before the final projection so that the output column order is
     * guaranteed.
     */
    private boolean isSameOrder(List<String> orig, List<String> req) {
        if (orig.size() != req.size()) {
            return false;
        }
        for (int i = 0; i < orig.size(); i++) {
            if (!orig.get(i).equals(req.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pipeline order matters: overrides feed the filter, filtering happens before aggregation so
     * dropped rows are not counted, sorting happens after aggregation so it orders grouped rows,
     * and the limit is applied last to the sorted rows.
     */
    public QueryResponse calculate(QueryResponse response) throws Exception {
        logger.debug("Dimensions calculation started");

        List<String> originalColumns = new ArrayList<>();
        for (QueryResponse.HeaderEntry headerEntry : response.getHeader()) {
            originalColumns.add(headerEntry.getName());
        }
        List<String> selectedDimensions = new ArrayList<>(settings.getDimensions());
        // With neither dimensions nor metrics configured, every original column is kept in its
        // original order.
        if (selectedDimensions.size() == 0 && settings.getMetrics().size() == 0) {
            logger.debug("No dimensions and metrics. Use original columns");
            selectedDimensions = originalColumns;
        }

        // Metric columns are named by Aggregate.toString(), the same names collected as
        // aggregation results below, and they follow the dimensions.
        List<String> finalColumns = new ArrayList<>(selectedDimensions);
        for (Aggregate aggregate : settings.getMetrics()) {
            finalColumns.add(aggregate.toString());
        }

        QueryResponse res = response;
        res = overrideTypes(response, settings.getTypeOverrides());

        if (settings.getFilter().getFilterCriterias().size() > 0) {
            logger.debug("Start filtering");
            List<String> filterReqColumns = new ArrayList<>();
            for (FilterCriteria filterCriteria : settings.getFilter().getFilterCriterias()) {
                filterReqColumns.add(filterCriteria.getField());
            }
            logger.debug("Columns, required: {}", filterReqColumns.size());
            // The filter stage keeps every original column and adds the filtered fields, so later
            // stages still find all source columns.
            Set<String> dimensionsForFilter = new HashSet<>(originalColumns);
            dimensionsForFilter.addAll(filterReqColumns);

            res = calculate(res, dimensionsForFilter);
            // Applied again because variable columns added for filtering may be override targets
            // too.
            res = overrideTypes(res, settings.getTypeOverrides());

            ResponseFilter filter = new ResponseFilter();
            // The return value is not used; the call is made for its effect on res.
            filter.filterResponse(res, settings.getFilter());
        }

        // Besides the configured metrics, this collects the aggregates inside each aggregation
        // variable whose alias is a selected dimension, so that those inputs get computed during
        // grouping.
        List<Aggregate> allAggs = new ArrayList<>(settings.getMetrics());
        for (AbstractVariable variable : settings.getVariables()) {
            if (variable instanceof ExpressionWithAggregationsVariable) {
                if (selectedDimensions.contains(variable.getAlias())) {
                    ExpressionWithAggregationsVariable tmpVariable = (ExpressionWithAggregationsVariable) variable;
                    allAggs.addAll(tmpVariable.getAggregates());
                }
            }
        }
        if (allAggs.size() > 0) {
            logger.debug("Start aggregation");
            List<String> aggReqColumns = new ArrayList<>();
            List<String> aggResultColumns = new ArrayList<>();
            for (Aggregate aggregate : allAggs) {
                aggResultColumns.add(aggregate.toString());
                // An aggregate with no field adds no input column.
                if (aggregate.getField() != null) {
                    aggReqColumns.add(aggregate.getField());
                }
            }
            logger.debug("Columns, required: {}", aggReqColumns.size());
            // Aggregation variables are removed from the group keys because they are computed from
            // aggregated values in the final projection. Example: with dimensions [region, ratio]
            // where ratio is such a variable, a metric over sales and a sort on month, the rows
            // are grouped by [region, month].
            List<String> selectedDimensionsWithoutAggVars = new ArrayList<>(selectedDimensions);
            for (AbstractVariable variable : settings.getVariables()) {
                if (variable instanceof ExpressionWithAggregationsVariable) {
                    selectedDimensionsWithoutAggVars.remove(variable.getAlias());
                }
            }
            Set<String> dimensionsForAggregation = new HashSet<>(selectedDimensionsWithoutAggVars);
            dimensionsForAggregation.addAll(aggReqColumns);

            for (SortCriteria criteria : settings.getSort()) {
                String fieldStr = criteria.getField();
                // A sort field that is itself an aggregate result must not become a group key;
                // other sort fields must, or they would be lost by grouping.
                if (!aggResultColumns.contains(fieldStr)) {
                    dimensionsForAggregation.add(criteria.getField());
                    selectedDimensionsWithoutAggVars.add(criteria.getField());
                }
            }

            res = calculate(res, dimensionsForAggregation);

            ResponseAggregator responseAggregator = new ResponseAggregator();
            responseAggregator.calculateAggregates(res, allAggs, new ArrayList<>(selectedDimensionsWithoutAggVars));
        }

        if (settings.getSort().size() > 0) {
            logger.debug("Start sorting");
            // Without metrics no grouping has happened, so sort fields such as variables may still
            // be missing and are computed here next to the current columns; with metrics, the
            // aggregation step already added them.
            if (settings.getMetrics().size() == 0) {
                logger.debug("Calc additional variables for sorting");
                Set<String> dimensionsForSort = new HashSet<>();
                for (SortCriteria criteria : settings.getSort()) {
                    dimensionsForSort.add(criteria.getField());
                }
                for (QueryResponse.HeaderEntry headerEntry : res.getHeader()) {
                    dimensionsForSort.add(headerEntry.getName());
                }
                res = calculate(res, dimensionsForSort);
            }
            ResponseSort responseSort = new ResponseSort();
            responseSort.sortResponse(res, settings.getSort());
        }

        // The ordered check forces a rebuild unless the columns already match exactly. This step
        // computes the aggregation variables and drops helper columns used only for filtering,
        // grouping or sorting.
        res = calculate(res, finalColumns, true);

        // Covers columns first created by the final projection.
        res = overrideTypes(res, settings.getTypeOverrides());

        logger.debug("Dimensions calculation finished");

        //Calculator needs to trim Column Data after calculation
        int limit = settings.getLimit();
        // A limit of zero or less means no limit. Arrays.asList yields a fixed-size list of the
        // first limit rows.
        if (limit > 0) {
            if (res.getData().size() > limit) {
                logger.debug("Size of data: " + res.getData().size() + ", limit: " + limit);
                List<List<Object>> data = res.getData();
                List<Object>[] dest = Arrays.copyOf(data.toArray(),limit, List[].class);
                List<List<Object>> newData = Arrays.asList(dest);
                res.setData(newData);
                logger.debug("Size of data after trimming: " + res.getData().size());
            }
        }

        return res;
    }

    /**
     * Header entries are copied by name and type into the older shape, and the data list is handed
     * over as is; the result is converted back the same way.
     */
    public com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse calculate(com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse response) throws Exception {
        QueryResponse oldResponse = new QueryResponse();
        oldResponse.setHeader(toDeprecatedHeader(response.getHeader()));
        oldResponse.setData(response.getData());

        QueryResponse calculatedOldResponse = calculate(oldResponse);

        com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse newQueryResponse = new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse();
        newQueryResponse.setHeader(fromDeprecatedHeader(calculatedOldResponse.getHeader()));
        newQueryResponse.setData(calculatedOldResponse.getData());
        return newQueryResponse;
    }

    /**
     * Copies only name and type for each entry, keeping the original order.
     */
    private List<QueryResponse.HeaderEntry> toDeprecatedHeader(List<com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry> header) {
        List<QueryResponse.HeaderEntry> deprecatedHeader = new ArrayList<>();
        for (com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry headerEntry : header) {
            deprecatedHeader.add(new QueryResponse.HeaderEntry(headerEntry.getName(), headerEntry.getType()));
        }
        return deprecatedHeader;
    }

    /**
     * Reverse of toDeprecatedHeader, again copying only name and type.
     */
    private List<com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry> fromDeprecatedHeader(List<QueryResponse.HeaderEntry> deprecatedHeader) {
        List<com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry> header = new ArrayList<>();
        for (QueryResponse.HeaderEntry headerEntry : deprecatedHeader) {
            header.add(new com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry(headerEntry.getName(), headerEntry.getType()));
        }
        return header;
    }

}
