/*
 * Reads delimited text with opencsv, taking separator, quote, header, empty-row and trimming
 * settings from the inherited options, which must be a CsvOptions. One CSVReader is built on first
 * use and shared by all read paths, so each call continues where the last stopped. parseHeader
 * takes the next row as column labels. nextRow skips and trims as configured, while readAll
 * returns the remaining rows as parsed.
 */
package com.pelvirex.collector.plugin.pluginterface2.reader;

import au.com.bytecode.opencsv.CSVReader;

import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseHeaderHandler;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsvMIReader extends MIReader {

    private static final Logger logger = LoggerFactory.getLogger(CsvMIReader.class);

    /**
     * Built once by getCsvReader and reused, so every read method continues from the same position
     * in the stream.
     */
    private CSVReader csvReader;

    private Reader reader;
    /**
     * Cached header; parseHeader rebuilds it only while it is null or empty.
     */
    private List<QueryResponse.HeaderEntry> header;

    public CsvMIReader(String data) {
        // getBytes and InputStreamReader both use the platform default charset.
        this(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data.getBytes()))));
    }

    public CsvMIReader(Reader reader) {
        this.reader = reader;

        if(options instanceof CsvOptions && ((CsvOptions) options).isHeaderLabelsExists()) {
            header = parseHeader();
        }
    }

    @Override
    public List<Object> nextRow() {
        csvReader = getCsvReader(reader);

        try {
            String[] row = checkCsvRow(csvReader.readNext());
            // A row whose first cell is null or whitespace counts as the end: for the row ", x"
            // this returns null although the second cell is filled.
            if (row == null || StringUtils.isNullOrWhitespace(row[0])) {
                return null;
            }
            return Arrays.asList((Object[]) row);
        } catch (IOException e) {
            logger.error("Could not read following row. Error message - {}", e.getMessage());
            // IO failures are rethrown unchecked here, unlike readAll, which logs and returns
            // null.
            throw new RuntimeException("Could not read following row", e);
        }

    }

    @Override
    public List<List<Object>> readAll() {
        csvReader = getCsvReader(reader);

        try {
            List<List<Object>> data = new ArrayList<>();

            // Returns the remaining rows exactly as parsed, without the empty-row skipping,
            // trimming or first-cell check that nextRow applies.
            List<String[]> rows = csvReader.readAll();
            for (String[] row : rows) {
                data.add(Arrays.asList((Object[]) row));
            }

            return data;
        } catch (IOException e) {
            logger.error("Could not read following row. Error message - {}", e.getMessage());
            return null;
        }
    }

    @Override
    public List<QueryResponse.HeaderEntry> parseHeader() {
        if (CollectionUtils.isEmpty(header)) {
            header = new ArrayList<>();

            QueryResponseHeaderHandler headerHandler = new QueryResponseHeaderHandler(header);

            // The first row not yet read becomes the header, so this must run before any data row
            // is read; each label is passed with a null second argument.
            if (((CsvOptions) options).isHeaderLabelsExists()) {
                List<Object> csvHeaders = nextRow();

                // With no row left, null is returned and header stays empty, so a later call tries
                // again.
                if(csvHeaders == null)
                    return null;

                for (Object csvHeader : csvHeaders) {
                    headerHandler.insertHeaderColumn((String) csvHeader, null);
                }
            }
        }

        return header;
    }

    private String[] checkCsvRow(String[] row) throws IOException {
    	csvReader = getCsvReader(reader);
        CsvOptions csvOptions = (CsvOptions) options;

        //skip empty rows
        if (csvOptions.isSkipEmptyRows()) {
            // Keeps reading while every value in the row is empty; trimming is applied only
            // afterwards.
            while (StringUtils.isAllValuesEmpty(row)) {
                row = csvReader.readNext();
            }
        }

        //trim spaces
        if (csvOptions.isTrimSpaceChars()) {
            row = StringUtils.trim(row);
        }

        return row;
    }

    private CSVReader getCsvReader(Reader reader) {
        CsvOptions csvOptions = (CsvOptions) options;
        if (csvReader == null) {
            // Separator and quote character are read from options only here, on first use; later
            // changes to options do not affect this reader.
            csvReader = new CSVReader(reader, csvOptions.getSeparator(), csvOptions.getQuoteChar());
        }

        return csvReader;
    }

    @Override
    public void close() throws Exception {
        // Closes the underlying reader directly if no row was ever read.
        if (csvReader != null) {
            csvReader.close();
        } else {
            reader.close();
        }
    }

}
