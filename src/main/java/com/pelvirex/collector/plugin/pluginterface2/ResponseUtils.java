/*
 * Merges the QueryResponses of several fetches into one table. Empty responses are dropped, and
 * the rest must share the same parameter names and column names. insertColumn is called on each
 * response for every filter it was fetched with. Rows are then copied into one list, with columns
 * in the order of the first response, and the result uses the first response's header.
 */
package com.pelvirex.collector.plugin.pluginterface2;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseUtils {
    public static final Logger logger = LoggerFactory.getLogger(ResponseUtils.class);

    /**
     * Returns a new empty QueryResponse when every response is empty or has no header, and throws
     * MIRuntimeException when names differ. The input responses are changed, since filter columns
     * are inserted into them.
     */
    public static QueryResponse combine(List<QueryResponse> responses) {
        List<QueryResponse> notEmptyResponses = new ArrayList<>();
        for (QueryResponse response: responses) {
            if (response.isEmpty() || response.getHeader().isEmpty()) {
                logger.debug("No results for {}", response.getFilters());
                continue;
            }

            notEmptyResponses.add(response);
        }

        if (notEmptyResponses.isEmpty()) {
            logger.debug("All responses are empty.");
            return new QueryResponse();
        }

        // Names are compared as sets, ignoring order, duplicates and blank names; column order is
        // handled when rows are copied.
        Set<String> paramNames = getParameterNames(notEmptyResponses.get(0).getFilters());
        Set<String> headerNames = getHeadersNames(notEmptyResponses.get(0).getHeader());

        for (QueryResponse response: notEmptyResponses) {
            Set<String> tempParamNames = getParameterNames(response.getFilters());
            Set<String> tempHeaderNames = getHeadersNames(response.getHeader());

            if (!(paramNames.containsAll(tempParamNames) && tempParamNames.containsAll(paramNames))) {
                logger.error("Parameters mismatch. Cannot unite responses");
                throw new MIRuntimeException("Parameters mismatch. Cannot unite responses");
            }

            if (!(headerNames.containsAll(tempHeaderNames) && tempHeaderNames.containsAll(headerNames))) {
                logger.error("Columns mismatch. Cannot unite responses");
                throw new MIRuntimeException("Columns mismatch. Cannot unite responses");
            }
        }

        List<List<Object>> data = new ArrayList<>();
        List<String> targetNames = null;
        for (QueryResponse response: notEmptyResponses) {
            for (RequestParameter filter: response.getFilters()) {
                // Called with a header named after the filter and with the filter's first value,
                // so merged rows still show which combination produced them.
                response.insertColumn(new QueryResponse.HeaderEntry(filter.getFilterName(), null), filter.getFilterValues().get(0));
            }
            // Names are read after the inserts, so the filter columns take part in the reordering.
            List<String> names = getHeaderNameList(response.getHeader());
            if (targetNames == null) {
                targetNames = names;
            }
            // Rows are rearranged to follow the first response's column order.
            addInColumnOrder(data, targetNames, names, response.getData());
        }

        // The first response's header, which now includes its filter columns, describes every row
        // in data.
        return new QueryResponse(notEmptyResponses.get(0).getHeader(), data);
    }

    /**
     * Blank or null names are skipped, so they never cause a mismatch.
     */
    private static Set<String> getParameterNames(List<RequestParameter> requestParameters) {
        Set<String> parametersNames = new HashSet<>();
        for (RequestParameter parameter: requestParameters) {
            String filterName = parameter.getFilterName();
            if (!StringUtils.isNullOrWhitespace(filterName)) {
                parametersNames.add(filterName);
            }
        }

        return parametersNames;
    }

    /**
     * Unlike the set helpers, this keeps order, duplicates and null names, because the reordering
     * needs positions.
     */
    private static List<String> getHeaderNameList(List<QueryResponse.HeaderEntry> headerEntries) {
        List<String> names = new ArrayList<>();
        for (QueryResponse.HeaderEntry headerEntry: headerEntries) {
            names.add(headerEntry.getName());
        }
        return names;
    }

    /**
     * Adds the rows, whose columns are named by names, to data with their columns in the order of
     * target, which must hold the same names.
     */
    public static void addInColumnOrder(List<List<Object>> data, List<String> target, List<String> names, List<List<Object>> rows) {
        if (names.equals(target)) {
            data.addAll(rows);
            return;
        }
        int[] order = columnOrder(target, names);
        for (List<Object> row: rows) {
            List<Object> reordered = new ArrayList<>(order.length);
            for (int index: order) {
                reordered.add(row.get(index));
            }
            data.add(reordered);
        }
    }

    /**
     * order[i] is the index in names of target's i-th name, and used makes repeated names pair off
     * in turn. A target name with no unused match throws, while extra names are left out of the
     * reordered rows.
     */
    private static int[] columnOrder(List<String> target, List<String> names) {
        int[] order = new int[target.size()];
        boolean[] used = new boolean[names.size()];
        for (int i = 0; i < target.size(); i++) {
            order[i] = -1;
            for (int j = 0; j < names.size(); j++) {
                if (!used[j] && Objects.equals(target.get(i), names.get(j))) {
                    order[i] = j;
                    used[j] = true;
                    break;
                }
            }
            if (order[i] < 0) {
                logger.error("Columns mismatch. Cannot unite responses");
                throw new MIRuntimeException("Columns mismatch. Cannot unite responses");
            }
        }
        return order;
    }

    private static Set<String> getHeadersNames(List<QueryResponse.HeaderEntry> headerEntries) {
        Set<String> headerNames = new HashSet<>();
        for (QueryResponse.HeaderEntry headerEntry: headerEntries) {
            String headerName = headerEntry.getName();
            if (!StringUtils.isNullOrWhitespace(headerName)) {
                headerNames.add(headerName);
            }
        }

        return headerNames;
    }
}
