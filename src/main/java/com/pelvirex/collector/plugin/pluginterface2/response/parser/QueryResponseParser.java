/*
 * Turns the rows of an MIReader into a QueryResponse with a typed header and converted data, and
 * closes the reader on success or failure. parse first gets the header entries; if there are none,
 * it takes the first row as data and names the columns ColumnN. Untyped columns are inferred from
 * up to contextLines sampled rows, user overrides are applied and kept out of inference, and
 * columns still untyped default to TEXT. Unless only the schema is wanted, the kept and sampled
 * rows are converted to the final types, then the remaining rows are read and converted. The
 * header field is shared state that each step reads and changes in place.
 */
package com.pelvirex.collector.plugin.pluginterface2.response.parser;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolator;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolatorImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser Flow
 *    <br>
 * <br>1. parseHeader
 * <br>1. checkIfNeedDataInferring
 * <br>1. determineHeaderTypes
 * <br>1. updateDataAccordingHeaderTypes
 * 
 */

@Data
public class QueryResponseParser {
	private static final Logger logger = LoggerFactory.getLogger(QueryResponseParser.class);

	private QueryResponseParsingOptions parserOptions;
	private DataTypeInterpolator dataTypeInterpolator;
	/**
	 * Starts null unless set through the Lombok setter; parseHeader renormalizes a preset list
	 * instead of reading one from the reader.
	 */
	private List<HeaderEntry> header;
	private MIReader reader;
	/**
	 * Maps a column name to a forced type; when this is null or empty, nothing is overridden.
	 */
	private Map<String, ParameterType> headerTypesOverrides;

	public QueryResponseParser(MIReader reader, QueryResponseParsingOptions options) {
		this.reader = reader;
		// The reader is given the same options before any row is read.
		reader.setOptions(options);
		this.parserOptions = options;
		this.dataTypeInterpolator = new DataTypeInterpolatorImpl(parserOptions);
	}

	public QueryResponseParser(MIReader reader, QueryResponseParsingOptions options,
			Map<String, ParameterType> headerTypesOverrides) {
		this(reader, options);
		this.headerTypesOverrides = headerTypesOverrides;
	}

	public QueryResponse parse() throws Exception {
		try {
			QueryResponse response = new QueryResponse();

			List<List<Object>> data = new ArrayList<>();

			// Read header from the reader
			header = parseHeader(reader);

			// Will need add data if header is a first row
			List<List<Object>> dataNeedToBeUpdated = new ArrayList<>();

			// If there are no headers, sign header names
			if (CollectionUtils.isEmpty(header)) {
				// Consumes the first row as data, so it must be kept and converted together with
				// the sampled rows.
				List<Object> firstRowOfData = signDefaultHeaderNames(reader);
				dataNeedToBeUpdated.add(firstRowOfData);
			}

			response.setHeader(header);
			response.setData(data);

			// check header columns which need have inferred types
			List<Integer> indices = checkIfNeedDataInferring();

			// When every column already has a type, no rows are sampled, but overrides must still
			// be applied, hence the else branch.
			if (!CollectionUtils.isEmpty(indices)) {
				// if necessary - infer type for rest of header columns
				List<List<Object>> dataFromHeaderDataTypeInferring = determineHeaderTypes(reader, indices);
				// rows kept before sampling take part in inference as well
				for (List<Object> keptRow : dataNeedToBeUpdated) {
					for (Integer index : indices) {
						// determineHeaderTypes has already pruned override columns from indices,
						// so this loop cannot change a type the user forced.
						inferDataType(keptRow.get(index), index);
					}
				}
				dataNeedToBeUpdated.addAll(dataFromHeaderDataTypeInferring);
			} else {
				// The return value is not needed; only the type changes made on the header matter
				// here.
				getHeaderEntryOverrideIndices();
			}

			// Header validation after inference
			validateHeader(header);

			// In schema-only mode, data stays empty and the sampled rows are dropped once they
			// have shaped the header.
			if (!parserOptions.isGetSchemaOnly()) {
				updateDataAccordingHeaderTypes(dataNeedToBeUpdated);
				data.addAll(dataNeedToBeUpdated);

				// Rows after the sample are converted directly with the now fixed header types.
				List<List<Object>> finalPartOfData = parseRestOfDataFromReader(reader);
				data.addAll(finalPartOfData);
			}

			return response;
		} finally {
			// Closing in finally releases the reader even when parsing throws.
			reader.close();
		}
	}

	private List<List<Object>> parseRestOfDataFromReader(MIReader reader) {
		List<List<Object>> data = new ArrayList<>();
		List<Object> row;
		while ((row = reader.nextRow()) != null) {
			List<Object> updatedRow = new ArrayList<>(row.size());
			for (int i = 0; i < row.size(); i++) {
				// Cells equal to the null symbol, or empty, become null; the null check comes
				// first so equals is never called on null. A row wider than the header makes
				// header.get(i) throw IndexOutOfBoundsException.
				if (row.get(i) != null && (row.get(i).equals(parserOptions.getNullSymbol()) || row.get(i).equals(""))) {
					updatedRow.add(null);
				} else {
					updatedRow.add(dataTypeInterpolator.getObjectAsSpecified(row.get(i), header.get(i).getType()));
				}
			}
			data.add(updatedRow);
		}
		return data;
	}

	private List<List<Object>> determineHeaderTypes(MIReader reader, List<Integer> indices) {
		List<List<Object>> dataFromHeaderDataTypeInferring = new ArrayList<>();
		List<Integer> indicesToOverride = getHeaderEntryOverrideIndices();
		// Removing override columns stops sampled values from replacing a type the user forced.
		indices.removeAll(indicesToOverride);

		int prevNumberOfColumns = -1; // for counting mismatches of previous and current row length

		// With the default contextLines of Integer.MAX_VALUE, every remaining row is sampled here
		// and none are left for parseRestOfDataFromReader.
		for (int i = 0; i < parserOptions.getContextLines(); i++) {
			// Logs every 100th row below 1000, then every 1000th.
			if ((i % 100 == 0) && (i < 1000) || (i % 1000 == 0)) {
				logger.debug("Inferring data type for row: {}", i);
			}
			List<Object> row = reader.nextRow();

			/** no more rows to parse */
			if (row == null) {
				break;
			}

			if (i == 0) {
				prevNumberOfColumns = row.size(); // if first row than just set the last rows length
			}

			// prevNumberOfColumns is set only from the first sampled row, so a row is dropped only
			// when its width differs from that row and is below 2. For example, if the first row
			// has 5 cells, a 1-cell row is dropped and a 3-cell row is kept; dropped rows never
			// reach the response data.
			if (row.size() != prevNumberOfColumns && row.size() < 2) {
				logger.debug("Skip row because number of columns changed from {} to {}", prevNumberOfColumns, row.size());
			} else {
				for (Integer index : indices) {
					try {
						inferDataType(row.get(index), index);
					} catch (IndexOutOfBoundsException e) {
						logger.warn("Unexpected number of columns at the row. Column -> {}", index);
						// A short row is padded with nulls up to the missing index, so later
						// conversion has a cell there; the padded copy is the row that is kept.
						List<Object> extendedRow = new ArrayList<>(row);
						while (extendedRow.size() <= index) {
							extendedRow.add(null);
						}
						row = extendedRow;
					}
				}
				dataFromHeaderDataTypeInferring.add(row);
			}
		}

		return dataFromHeaderDataTypeInferring;
	}

	private void inferDataType(Object object, int headerIndexOfObject) {
		/** skip null and empty values */
		if (object == null || (object.getClass() == String.class && object.equals(""))) {
			logger.debug("Column {}: skipping inference of null value", headerIndexOfObject);
			return;
		}

		ParameterType currentType = header.get(headerIndexOfObject).getType();
		// The current type is passed in so each sample can refine the type built up by earlier
		// samples.
		ParameterType inferredType = dataTypeInterpolator.inferDataType(object, currentType).getType();
		if (currentType != inferredType) {
			header.get(headerIndexOfObject).setType(inferredType);
		}
	}

	private void updateDataAccordingHeaderTypes(List<List<Object>> data) {
		if (CollectionUtils.isEmpty(data)) {
			return;
		}
		for (int i = 0; i < data.size(); i++) {
			List<Object> row = data.get(i);
			List<Object> updatedRow = new ArrayList<>(row.size());
			for (int j = 0; j < row.size(); j++) {
				// Uses the same null-symbol rule as parseRestOfDataFromReader; each row is
				// replaced in place by a converted copy.
				if (row.get(j) != null && (row.get(j).equals(parserOptions.getNullSymbol()) || row.get(j).equals(""))) {
					updatedRow.add(j, null);
				} else {
					updatedRow.add(j, dataTypeInterpolator.getObjectAsSpecified(row.get(j), header.get(j).getType()));
				}
			}
			data.set(i, updatedRow);
		}
	}

	private List<HeaderEntry> parseHeader(MIReader reader) {
		// An already set header goes through QueryResponseHeaderHandler, so names are trimmed and
		// duplicates get suffixes such as name_1.
		if (CollectionUtils.isEmpty(header)) {
			return reader.parseHeader();
		}

		List<HeaderEntry> validatedHeader = new ArrayList<>();
		QueryResponseHeaderHandler headerHandler = new QueryResponseHeaderHandler(validatedHeader);

		for (HeaderEntry headerEntry : header) {
			headerHandler.insertHeaderColumn(headerEntry);
		}
		return validatedHeader;
	}

	/**
	 * Header validation and fields repair
	 */
	private void validateHeader(List<HeaderEntry> header) {
		for (HeaderEntry headerEntry : header) {
			// Columns still untyped, for example those whose sampled values were all null or
			// empty, fall back to TEXT.
			if (headerEntry.getType() == null) {
				headerEntry.setType(ParameterType.TEXT);
			}
		}
	}

	private List<Object> signDefaultHeaderNames(MIReader reader) throws Exception {
		List<Object> firstRowOfData = reader.nextRow();

		// A null or empty first row means the input has no data at all.
		if (!CollectionUtils.isEmpty(header) || CollectionUtils.isEmpty(firstRowOfData)) {
			throw new MIRuntimeException("Empty data set.");
		}

		header = new ArrayList<>(firstRowOfData.size());
		QueryResponseHeaderHandler headerHandler = new QueryResponseHeaderHandler(header);

		if (CollectionUtils.isEmpty(firstRowOfData)) {
			throw new Exception("No data to read");
		}

		for (int i = 0; i < firstRowOfData.size(); i++) {
			// Creates one generated name per cell of the first row, each with a null type so that
			// the column gets inferred.
			headerHandler.insertHeaderColumn();
		}

		return firstRowOfData;
	}

	/**
	 * @return list of indices of header entries which need to infer types
	 */
	private List<Integer> checkIfNeedDataInferring() {
		List<Integer> indicesOfHeaderEntries = new ArrayList<>();
		for (int i = 0; i < header.size(); i++) {
			// A null type is the marker that a column's type must be inferred.
			if (header.get(i).getType() == null) {
				indicesOfHeaderEntries.add(i);
			}
		}
		return indicesOfHeaderEntries;
	}

	/**
	 * Override user specific types and exclude columns with override types from index 
	 * list for inferring
	 *
	 * @return indices of header entries with override types 
	 */
	private List<Integer> getHeaderEntryOverrideIndices() {
		List<Integer> headerEntryOverrideIndices = new ArrayList<>();

		if (headerTypesOverrides != null && !headerTypesOverrides.isEmpty()) {

			/** set column order indices for header */
			Map<String, Integer> headerLinks = new HashMap<>();
			for (int i = 0; i < header.size(); i++) {
				// With duplicate names the later index wins, so only that column is overridden.
				headerLinks.put(header.get(i).getName(), i);
			}

			/** mark header type for overriding */
			List<String> fieldsForOverriding = new ArrayList<>();
			for (String key : headerTypesOverrides.keySet()) {
				// Override keys that match no header name are ignored.
				if (headerLinks.keySet().contains(key)) {
					fieldsForOverriding.add(key);
				}
			}

			/** set override types */
			for (String field : fieldsForOverriding) {
				int index = headerLinks.get(field);
				ParameterType type = headerTypesOverrides.get(field);
				header.get(index).setType(type);
				headerEntryOverrideIndices.add(index);
			}
		}
		return headerEntryOverrideIndices;
	}

}
