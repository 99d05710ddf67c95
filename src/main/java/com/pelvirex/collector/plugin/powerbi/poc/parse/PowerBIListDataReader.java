/*
 * Serves parsed tile data to the MIReader interface one row at a time, converting each cell
 * according to the header at the same position. parseHeader turns the same headers into header
 * entries with their type cleared. Every row is held in memory from construction.
 */
package com.pelvirex.collector.plugin.powerbi.poc.parse;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerBIListDataReader extends MIReader {

    private static final Logger log = LoggerFactory.getLogger(PowerBIListDataReader.class);

    private List<TileData.TileDataHeader> tileDataHeaders;
    private List<List<String>> data;

    public PowerBIListDataReader(List<TileData.TileDataHeader> tileDataHeaders, List<List<String>> data) {
        this.tileDataHeaders = tileDataHeaders;
        this.data = data;
    }

    /**
     * Index of the next row to return; it only moves forward, so the rows can be read once.
     */
    private int currRowIndex = 0;

    /**
     * Returns null once every row has been returned, and a row must not have more cells than there
     * are headers. Example: in an INTEGER column "42L" becomes "42", while cells of other types go
     * through removeNonAsciiPrintable.
     */
    public List<Object> nextRow() {
        if (currRowIndex >= data.size()) {
            return null;
        }

        List<String> row = data.get(currRowIndex++);

        List<Object> res = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            boolean isInteger =  tileDataHeaders.get(i).getParameterType().equals(ParameterType.INTEGER);
            String value = row.get(i);
            value = isInteger ? StringUtils.removeEnd(value, "L") : StringUtils.removeNonAsciiPrintable(value);
            res.add(value);
        }
        return res;
    }

    public List<List<Object>> readAll() {
        throw new RuntimeException("Not implemented");
    }

    public List<QueryResponse.HeaderEntry> parseHeader() {
        List<QueryResponse.HeaderEntry> res = new ArrayList<>();
        for (TileData.TileDataHeader tileDataHeader: tileDataHeaders) {
            QueryResponse.HeaderEntry headerEntry = tileDataHeader.toHeaderEntry();
            headerEntry.setType(null);
            res.add(headerEntry);
        }
        return res;
    }

    public void close() throws Exception {
        log.debug("Nothing to close");
    }
}
