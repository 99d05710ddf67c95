/*
 * Declares how column types are inferred from cell data: inferTypeOfHeaderEntriesByData works on a
 * whole table of rows against its header entries, while inferDataType and getObjectAsSpecified
 * handle one raw cell for a given ParameterType.
 */
package com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.types.DataField;

import java.util.List;

public interface DataTypeInterpolator {

    List<QueryResponse.HeaderEntry> inferTypeOfHeaderEntriesByData(List<QueryResponse.HeaderEntry> headerEntries,
                                                                   List<List<Object>> data);

    DataField inferDataType(Object rawObject, ParameterType type);

    Object getObjectAsSpecified(Object rawObject, ParameterType type);
}
