/*
 * Holds one request parameter as a named filter criterion with its values. It also records how the
 * parameter is sent (BULK or ITERATE), a format string, a ParameterType and a list of preformatted
 * dates. combineRequestParams expands several multi-valued parameters into the cartesian product
 * of single-valued copies.
 */
package com.pelvirex.collector.plugin.request;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestParameter extends ExternalFilterCriteria {

    private RequestParameterType type;
    private String format;
    private ParameterType paramType;
    private List<String> formatted;

    /**
     * Starts with an empty, mutable value list and the BULK send type.
     */
    public RequestParameter(String parameterName) {
        this(parameterName, new ArrayList<String>(), RequestParameterType.BULK);
    }

    public RequestParameter(String parameterName, List<String> values, RequestParameterType type) {
        super(parameterName, values);
        this.type = type;
    }

    /**
     * Creates combinations of params values.
     * Original params list has 3 items: a = [a1, a2], b = [b1, b2], c = [c1, c2]
     * <p/>
     * Then result will be
     * [a1, b1, c1], [a1, b1, c2], [a1, b2, c1], [a1, b2, c2]
     * [a2, b1, c1], [a2, b1, c2], [a2, b2, c1], [a2, b2, c2]
     *
     * @param params
     * @return
     */
    public static List<List<RequestParameter>> combineRequestParams(List<RequestParameter> params) {
        // Seeding with one empty combination makes the first parameter yield one single-item list
        // per value. An empty params list therefore returns one empty combination.
        List<List<RequestParameter>> res = new ArrayList<List<RequestParameter>>();
        res.add(new ArrayList<RequestParameter>());
        for (RequestParameter p : params) {
            List<List<RequestParameter>> tmpRes = new ArrayList<List<RequestParameter>>();
            // Values are the outer loop, so the earliest parameter changes fastest: with a=[a1,a2]
            // and b=[b1,b2] the result is [a1,b1],[a2,b1],[a1,b2],[a2,b2]. A parameter with no
            // values leaves tmpRes empty, which makes the whole result empty.
            for (String val : p.getValues()) {
                for (List<RequestParameter> r : res) {
                    // Copying r stops combinations that share a prefix from sharing one list.
                    List<RequestParameter> t = new ArrayList<RequestParameter>(r);

                    // Each copy holds just one value and keeps the send type, ParameterType,
                    // format and the same formatted-dates list reference; filterType is not
                    // carried over.
                    RequestParameter parameter = new RequestParameter(p.getFilterName(), new ArrayList<String>(Collections.singletonList(val)), p.getType());
                    parameter.setParamType(p.getParamType());
                    parameter.setFormattedDates(p.getFormattedDates());
                    parameter.setFormat(p.getFormat());

                    t.add(parameter);
                    tmpRes.add(t);
                }
            }
            res = tmpRes;
        }
        return res;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public ParameterType getParamType() {
        return this.paramType;
    }

    public void setParamType(ParameterType paramType) {
        this.paramType = paramType;
    }

    public List<String> getFormattedDates() {
        return formatted;
    }

    public void setFormattedDates(List<String> formattedDate) {
        this.formatted = formattedDate;
    }

    /**
     * Deprecated alias of getFilterName.
     */
    @Deprecated
    public String getParameterName() {
        return getFilterName();
    }

    /**
     * Deprecated alias of getFilterValues; combineRequestParams still reads values through it.
     */
    @Deprecated
    public List<String> getValues() {
        return this.getFilterValues();
    }

    public RequestParameterType getType() {
        return type;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }

    public String getFilterType() {
        return this.filterType;
    }

    private String filterType;

    /**
     * Leaves every field of this class null, including the send type.
     */
    public RequestParameter() {
    }

    /**
     * Send mode stored in type; the name-only constructor defaults it to BULK.
     */
    public enum RequestParameterType {
        BULK,
        ITERATE
    }
}
