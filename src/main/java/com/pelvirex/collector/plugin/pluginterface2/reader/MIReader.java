/*
 * Contract shared by the CSV and JSON readers, whose nextRow returns null at the end; @Data gives
 * options a setter, which CsvMIReader needs called before reading.
 */
package com.pelvirex.collector.plugin.pluginterface2.reader;

import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParsingOptions;

import java.util.List;

import lombok.Data;

@Data
public abstract class MIReader implements AutoCloseable {
    protected QueryResponseParsingOptions options;

    public abstract List<Object> nextRow();
    public abstract List<List<Object>> readAll();
    public abstract List<QueryResponse.HeaderEntry> parseHeader();

}
