/*
 * Holds one tabular query result, a list of named and typed header entries plus rows of cell
 * objects, or else an error message that turns the response into a failure. Instances are built
 * from CSV (row-wise or transposed), from JSON, from explicit lists, or around a streaming reader
 * whose rows are read only when needed. CSV loading first samples rows to infer each column's type
 * through inferDataType, then converts every cell with getObjectAsSpecified using the settled
 * type. The header, data and iterator fields are shared state: getData turns pending iterator rows
 * into lists, while JSON serialization of a reader-backed instance streams and consumes them
 * instead.
 */
package com.pelvirex.collector.plugin;

import au.com.bytecode.opencsv.CSVReader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.iterator.BufferedCsvQueryDataIterator;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.collector.plugin.settings.DataLocale;
import com.pelvirex.collector.plugin.types.DataField;
import com.pelvirex.collector.plugin.types.DataFieldFactory;
import com.pelvirex.collector.plugin.types.DateField;
import com.pelvirex.util.Config;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for representing a raw data query response:
 * a list of column headers and the rows of data, or an error message.
 * It can be built from CSV data or JSON and serialized to JSON.
 */
@Deprecated
public class QueryResponse extends ServiceResponse
{
	
	
	/**
	 * Messages for exceptions thrown inside fromCSV; the catch block turns them into the error
	 * string of the returned response.
	 */
	public static final String NO_CSV_DATA = "No CSV data to read";
	public static final String NO_COLUMN_HEADERS = "No column headers found in CSV data";
	public static final String NO_COLUMN_HEADER_INFO = "No column header and/or data found in CSV data";

    /**
     * Shared instance with empty header and data and a null error, so getResponseCode reports
     * SUCCESS for it.
     */
    public static final QueryResponse SUCCESS = new QueryResponse();

    static Logger logger =  LoggerFactory.getLogger(QueryResponse.class);
    
    
    /**
     * Runtime-visible marker placed on the headerChanged and error fields.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Optional {}
    
    /**
     * One column: a name and a ParameterType. Equality and hashing use only the trimmed name, so
     * header.contains and header.indexOf find a column by name whatever its type.
     */
    public static class HeaderEntry {
    	
    	private String name;
    	ParameterType type;
    	
    	/**
    	 * Goes through setName so the stored name is already trimmed and never null.
    	 */
    	public HeaderEntry(String name, ParameterType type) {
    		setName(name);
    		this.type = type;
		}
    	
    	public int hashCode() {
    		return name.hashCode();
    	}
    	
    	/**
    	 * Requires the exact class HeaderEntry, so an instance of a subclass is never equal to
    	 * one.
    	 */
    	public boolean equals(Object other) {
    		if (other != null && other.getClass().equals(HeaderEntry.class))
    			return equals( (HeaderEntry) other);
    		return false;
    	}
    	
    	/**
    	 * Compares names only; the argument must be non-null because its name is read directly.
    	 */
    	public boolean equals(HeaderEntry o) {
    		return this.name.equals(o.name);
    	}

		public void setName(String name) {
			// The regex removes leading and trailing whitespace, e.g. "  Price " is stored as
			// "Price"; null becomes "".
			this.name = (name == null) ? "" : name.replaceAll("^\\s*|\\s*$", "");
		}

		public String getName() {
			return name;
		}

		public void setType(ParameterType type) {
			this.type = type;
		}

		public ParameterType getType() {
			return type;
		}
    }
    
    //  This is not serialized 
    @Optional
    private transient ArrayList<Boolean> headerChanged = new ArrayList<Boolean>();

    /**
     * A non-null value marks this response as failed; getMessage and getResponseCode decide only
     * on this field.
     */
    @Optional
    private String error = null;
    /**
     * Column definitions in order; fromJson sets this to null for an error response.
     */
    private List<HeaderEntry> header;
    /**
     * Rows aligned by index with the header; stays null for reader-backed instances until getData
     * reads them.
     */
    private List<List<Object>> data;
    /**
     * Source of rows not yet read; cleared once getData or the streaming serializer has consumed
     * it.
     */
    private transient BufferedCsvQueryDataIterator iterator;
    
    /**
     * Matches suffixed names such as "Price_2", with group 1 "Price" and group 2 "2".
     */
    private static Pattern column_suffix = Pattern.compile("^(.+)_(\\d+)$");
    
    public QueryResponse() {
        header = new ArrayList<HeaderEntry>();
        data = new ArrayList<List<Object>>();
    }

    /**
     * Header starts empty and data stays null, so rows come only through the iterator.
     */
    public QueryResponse(BufferedReader reader) throws IOException {
    	header = new ArrayList<HeaderEntry>();
    	this.iterator = new BufferedCsvQueryDataIterator(reader);
    }
    
    public QueryResponse(List<HeaderEntry> header, BufferedReader reader) throws IOException {
    	this.header = header;
    	this.iterator = new BufferedCsvQueryDataIterator(reader);
    }
    
    /**
     * Both lists are stored as given, so later changes by the caller show through.
     */
    public QueryResponse(List<HeaderEntry> header, List<List<Object>> data) {
        this.header = header;
        this.data = data;
    }

    /**
     * Creates an error instance with the error message.
     * Used during serialization to return a meaningful error string to
     * calling peers. Note that the ServiceResponse.getResponseCode()
     * and getMessage() will report failure as well.
     * @param error the exception on the Collector side
     */
    public QueryResponse(Throwable error) {
        // Exceptions without a message fall back to toString, which for Throwable gives at least
        // the class name.
        this.error = 
        		( error.getLocalizedMessage() == null ) ? 
        		error.toString() : 
        		error.getLocalizedMessage();
        this.error = StringUtils.trimToSize(this.error, 5, 250);
    }
    
    /**
     * Appends a column while keeping names distinct. A blank name becomes "Column1" or, if that is
     * taken, one past the highest ColumnN: adding three blank names gives Column1, Column2,
     * Column3. A repeated name gets a numeric suffix: adding "Price" twice more after "Price"
     * gives "Price_1" then "Price_2".
     */
    public void addHeaderColumn(String name, ParameterType type) {
    	if (StringUtils.isNullOrWhitespace(name)) {
    		HeaderEntry h = new HeaderEntry("Column1",type);
    		if (header.contains(h)) {
    			String nameForEmptyColumn = getNameForEmptyColumn();
    			header.add(new HeaderEntry(nameForEmptyColumn, type));
    		} else {
    			header.add(h);
    		}
    	} else {
	    	HeaderEntry h = new HeaderEntry(name, type);
	    	if (header.contains(h)) {
	    		String headerName = getBaseName(name);
	    		header.add(new HeaderEntry(headerName, type));
	    	} else {
	    		header.add(h);
	    	}
    	}
    }
    
    /**
     * Scans every name of the form ColumnN and returns Column(max N + 1); with no such names it
     * returns "Column1".
     */
    private String getNameForEmptyColumn() {
    	int index = 0;
    	for (HeaderEntry entry : header) {
    		Matcher m = Pattern.compile("^(Column)(\\d+)$").matcher(entry.getName());
    		if (m.matches()) {
    			int parsedIndex = Integer.parseInt(m.group(2));
    			if (parsedIndex > index)
    				index = parsedIndex;
    		}
    	}
    	return String.format("Column%d", index + 1);
    }
    
    /**
     * Finds the highest N among names exactly of the form name_N and returns name_(N+1); the plain
     * name itself has no suffix, so the first duplicate gets _1. baseName only ever takes the
     * value of name.
     */
    private String getBaseName(String name) {
    	name = name.trim();
    	String baseName = name;
    	int index = 0;
    	for (HeaderEntry entry : header) {
    		Matcher m  = column_suffix.matcher(entry.getName());
    		if (m.matches() && m.group(1).equals(name)) {
    			baseName = m.group(1);
    			int parsedIndex = Integer.parseInt(m.group(2));
    			if (parsedIndex > index)
    				index = parsedIndex;
    		}
    	}
    	return String.format("%s_%d", baseName, index + 1);
    }

    
    public void setHeader(List<HeaderEntry> header) {
        this.header = header;
    }

    /**
     * Returns the raw List of column headers.
     * Please use ONLY when absolutely necessary.
     * @return the header
     */
    public List<HeaderEntry> getHeader()
    {
        return header;
    }
    
    /**
     * Throws IndexOutOfBoundsException for an index outside the list; returns null only when no
     * header list exists.
     */
    public HeaderEntry getHeader(int i) {
    	if (this.header != null)
    		return header.get(i);
    	else
    		return null;
    }
    
    /**
     * Lookup relies on HeaderEntry.equals, so it matches the trimmed name and ignores type;
     * returns -1 when no column has that name.
     */
    public int getHeaderIndex(String name) {
    	return header.indexOf(new HeaderEntry(name, null));
    }
    
    /**
     * Returns the first column with that name, or null when there is none or no header list.
     */
    public HeaderEntry getHeader(String name) {
    	if (this.header != null) {
    		int i = getHeaderIndex(name);
    		if (i > -1)
    			return header.get(i);
    	}
		return null;
    }
    
    public void insertColumn(HeaderEntry header, Object value) {
    	insertColumn(header, value, 0);
    }
    
    /**
     * Inserts the header and the same value object at the same index in every row so cells stay
     * aligned with their columns. It works on the data field, not getData.
     */
    public void insertColumn(HeaderEntry header, Object value, int position) {
    	this.header.add(position, header);
    	for (List<Object> row : data) {
    		row.add(position, value);
    	}
    }
    
    public void setData(List<List<Object>> data) {
        this.data = data;
    }
    
    /**
     * Each row is copied into a new ArrayList because Arrays.asList gives a fixed-size list that
     * insertColumn could not add to; a null array yields an empty data list.
     */
    public void setData(Object[][] data) {
    	int len = (data == null) ? 0 : data.length;
    	this.data = new ArrayList<List<Object>>(len);
    	if (data != null) {
	    	for (Object[] row : data) {
	    		this.data.add(new ArrayList<Object>( Arrays.asList(row) ) );
	    	}
    	}
    }

    /**
     * Returns the raw data 
     * DON'T CHANGE THE CONTENTS!!
     * @return the data rows
     */
    public List<List<Object>> getData()
    {
    	// On first call, reads every remaining row from the iterator into lists and drops the
    	// iterator, so later calls return the same list and serialization takes the Gson path.
    	if (data == null && iterator != null) {
    		logger.debug("Read all data from reader to List<List<Object>>");
    		data = iterator.getAllDataAsLists();
    		iterator = null;
    	}
    	return this.data;
    }
    
    public boolean isEmpty() {
    	// Reads the field directly, so a reader-backed instance whose rows have not been read yet
    	// counts as empty; a first row with no cells also counts as empty.
    	return (this.data == null || this.data.isEmpty() || this.data.get(0).isEmpty() );
    }

    void setError(String error)
    {
        this.error = error;
    }

    public String getError()
    {
        return error;
    }

    @Override /* {@inheritDoc} */
    public String toString(){
        try{
            // For a reader-backed instance this goes through the streaming serializer and
            // therefore consumes the iterator.
            return new String( serialize(ContentType.JSON), Charset.forName("utf-8") );
        }
        catch (com.pelvirex.collector.exception.SerializationException e) {
            return "Unserializeable: " + super.toString();
        }
    }

    @Override /* {@inheritDoc} */
    public ContentType getContentType(){
        return ContentType.JSON;
    }

    @Override /* {@inheritDoc} */
    public byte[] serialize() throws com.pelvirex.collector.exception.SerializationException{
        return serialize(getContentType());
    }
    
    /**
     * getData runs first so the row count is known; a result larger than limit is replaced by the
     * serialized error response, e.g. 1500 rows with limit 1000 yields the error JSON instead of
     * the data.
     */
    public byte[] serialize(int limit) throws com.pelvirex.collector.exception.SerializationException{
    	getData();
    	if (! isEmpty() && data.size() > limit)
    		return new QueryResponse(
    				new MIException(
    						String.format("The result set contains %d rows which is more than the %d maximum allowed by the DATASET_MAX_ROWS rows config variable. Modify your query to reduce the resultset or increase DATASET_MAX_ROWS.", 
    								data.size(), limit)
    						)
    				).serialize();
    	else
    		return serializeAsJson();
    	
    }

    public byte[] serialize(ContentType type) throws com.pelvirex.collector.exception.SerializationException{
    	// Logged before serializing; getHeaderStringForLog does not read rows while an iterator is
    	// pending.
    	logger.debug(getHeaderStringForLog());
    	
        switch (type) {
            case JSON:
                return serializeAsJson();
            default:
                throw new com.pelvirex.collector.exception.SerializationException(type + " not implemented");
        }

    }
    
    /**
     * Builds text such as "Header: [ Name(TEXT) Price(DECIMAL) ] Data(2):[  a  1.5 ]", showing
     * only the first row's cells.
     */
    public String getHeaderStringForLog() {
    	if (getHeader() == null)
    		return "Header: NULL";
    	StringBuilder strBuilder = new StringBuilder("Header: [ ");
    	for (HeaderEntry headerEntry : getHeader() ) {
    		strBuilder.append(headerEntry.getName()).append("(").append(headerEntry.getType()).append(") ");
    	}
    	strBuilder.append("]");
    	
    	// Stops after the header when rows are still behind the iterator, since getData would read
    	// all of them into memory.
    	if (iterator != null)
    		return strBuilder.toString();
    	
    	strBuilder
	    	.append(" Data(")
	    	.append(getData().size())
	    	.append("):[");
    	
    	if (getData().size() > 0 ) {
    		for (Object obj : getData().get(0)) {
    			strBuilder
    				.append("  ")
    				.append(obj);
        	}
    	}
    	strBuilder.append(" ]");
    	return strBuilder.toString();
    }
    
    /**
     * Uses the streaming writer while an iterator is pending; otherwise Gson serializes the
     * object's fields through Config.gson.
     */
    private byte[] serializeAsJson(){
    	if (iterator != null)
    		return serializeAsJsonFromBufferedReader();
    	String out = Config.gson.toJson(this); 
    	logger.debug("Serialized output of length {}", out.length());
    	return out.getBytes(Charset.forName("utf-8"));
    }
    
    /**
     * Writes {"header":[...],"data":[[...],...]} row by row without building lists. Every cell
     * goes through String.valueOf before JSON encoding, so numbers become strings and a null cell
     * becomes "null"; e.g. rows [5, null] and [7, x] give [["5","null"],["7","x"]]. Commas are
     * added only when another cell or row follows. The error field is not written.
     */
    private byte[] serializeAsJsonFromBufferedReader() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("{\"header\":")
    		.append( Config.gson.toJson(header) )
    		.append(",\"data\":[");
    	
    	while (iterator.hasNext()) {
    		builder.append("[");
    		
    		Iterator<Object> rowIterator = iterator.next();
    		while (rowIterator.hasNext()) {
    			builder
    				.append( Config.gson.toJson( String.valueOf( rowIterator.next() ) ) )
    				.append( rowIterator.hasNext() ?  "," : "");
    		}
    		
    		builder.append( iterator.hasNext() ? "]," : "]" );
    	}
    	builder.append("]}");
    	
    	// Don't serialize reader
    	iterator = null;
    	// The rows are gone after this point and data is still null, so a later serialize goes
    	// through the Gson path without them.
    	logger.debug("Serialized output of length {}", builder.length());
        return builder.toString().getBytes(Charset.forName("utf-8"));
    }
    
    private byte[] serializeAsAvro() {
        return "Implement GenericRecord Avro serialization here".getBytes();
    }

    @Override /* {@inheritDoc} */
    public String getMessage(){
        // The message comes only from the error field; any non-null error, even empty, replaces
        // "Success".
        if( this.error != null ){
            return this.error;
        }
        return "Success";
    }

    @Override /* {@inheritDoc} */
    public ResponseCode getResponseCode(){
        if( this.error != null ){
            return ResponseCode.FAILURE;
        }
        return ResponseCode.SUCCESS;
    }
    
    /**
     * Accepts either an object with both "header" and "data", or one with "error". Header entries
     * come from Gson; each row cell is converted by its column's type: DECIMAL to Double, INTEGER
     * to Long, everything else to String. Cells beyond the header's length are ignored, and a row
     * with fewer cells than the header makes jsonrow.get throw.
     */
    public static QueryResponse fromJson(String json) {
    	JsonParser parser = new JsonParser();
    	QueryResponse response = new QueryResponse();
    	JsonObject obj = parser.parse(json).getAsJsonObject();
    	
    	if (obj.has("header") && obj.has("data")) {
	    	JsonArray jdata = obj.get("data").getAsJsonArray();
	    	JsonArray jheader = obj.get("header").getAsJsonArray();
	    	List<HeaderEntry> header = Config.gson.fromJson(jheader, new TypeToken<List<HeaderEntry>>(){}.getType());
	    	response.setHeader(header);
	    	
	    	for(JsonElement jrow : jdata) {
	    		List<Object> row = new ArrayList<>();	    		
	    		JsonArray jsonrow = jrow.getAsJsonArray();
	    		int i = 0;
	    		for (HeaderEntry h : response.getHeader()) {
	    			logger.trace("parsing column {} as {}", i, h.getType());
	    			Class<?> c;
	    			// Switching on a null enum throws NullPointerException, so every parsed header
	    			// entry must carry a type.
	    			switch (h.type) {
	    			case DECIMAL:
	    				c = Double.class;
	    				break;
	    			case INTEGER:
	    				c = Long.class;
	    				break;
	    			default:
	    				c = String.class;
	    			}
	    			row.add( Config.gson.fromJson(jsonrow.get(i++), c) );
	    		}
	    		// Adds to the list created by the no-argument constructor, as no iterator is
	    		// involved.
	    		response.getData().add(row);
	    	}
    	} else if (obj.has("error")) {
    		// Header and data are cleared so only the error is carried, and getResponseCode
    		// reports FAILURE.
    		response.data = null;
    		response.setHeader(null);
    		response.setError(obj.get("error").getAsString());
    	} else {
    		// JSON with neither shape is rejected; input that is not a JSON object fails earlier
    		// in getAsJsonObject.
    		throw new IllegalArgumentException("Invalid QueryResponse JSON");
    	}
				
    	return response;
    }
    
    /**
     * Creates a QueryResponse with a subset of columns from this one.
     * The columns in the new data object will be in the order requested
     * and there may be duplicates if a column name is requested multiple 
     * times. This QueryResponse is not altered.
     * @param columns The column names to be included in the new one
     * @return a QueryResponse with a subset of columns 
     * @throws Exception 
     */
    @Deprecated
    public QueryResponse select(String... columns) throws Exception {
    	QueryResponse response = new QueryResponse();
    	List<Integer> index = new ArrayList<>();
    	
    	// No requested columns gives an empty response rather than a copy.
    	if (columns == null || columns.length == 0)
    		return response;
    	
    	for (String col : columns) {
    		int i = getHeaderIndex(col);
    		if (i < 0) {
    			logger.debug("Requested column '{}' not in headers: {}", col, Config.gson.toJson(header));
    			throw new Exception("Requested column " + col + " does not exist");
    		}
    		index.add(i);
    		// The same HeaderEntry objects are reused, so changing a type on the new response also
    		// changes it here.
    		response.getHeader().add( header.get(i) );
    	}
    	List<List<Object>> newData = new ArrayList<>(index.size());
    	
    	// getData reads any pending iterator rows of this response; cell objects are shared by
    	// reference.
    	for (List<Object> row : getData()) {
    		Object[] newRow = new Object[index.size()];
    		for (int i = 0; i < index.size(); i++) {
    			newRow[i] = row.get( index.get(i) );
    		}
    		// Wrapped in ArrayList so the new rows can be resized, e.g. by insertColumn.
    		newData.add( new ArrayList<>( Arrays.asList(newRow) ) );
    	}
    	response.setData(newData);
    	
    	return response;
    }
    
	/**
	 * Copies every header entry and every row list, while the cell objects themselves are shared.
	 * getData reads any pending iterator rows of this response first. The clone starts with an
	 * empty headerChanged list.
	 */
	public QueryResponse clone() {
		List<HeaderEntry> headers = new ArrayList<>(getHeader().size());
		List<List<Object>> dataRows = new ArrayList<>(getData().size());
		
		for (int k = 0; k < getHeader().size(); k++) {
			HeaderEntry h = getHeader(k);
			headers.add(k, new HeaderEntry(h.getName(), h.getType()) );
		}
		
		for (int k = 0; k < getData().size(); k++) {
			List<Object> row =  getData().get(k);
			List<Object> rowCopy = new ArrayList<>(row.size());
			dataRows.add(k, rowCopy);
			for (int i = 0; i < row.size(); i++) {
				rowCopy.add(i, row.get(i) );
			}
		}
		QueryResponse clone = new QueryResponse(headers, dataRows);
		clone.setError(getError());
		return clone;
	}

    /**
     * Infers the types of each column in the entire resultset.
     * @return This object with the types inferred from the data.
     */
    public QueryResponse inferTypes() {
    	// Sample size 0 means the default of 1000 rows inside inferTypes.
    	return inferTypes(false, 0);
    }
    
    public QueryResponse inferTypes(boolean clone) {
    	return inferTypes(clone, 0);
    }
    
    /**
     * Infers the types of each column based on a sample of the data.
     * @param contextLines the number of rows from the header to inspect for data type.
     * @return This object with the types inferred from the data.
     */
    public QueryResponse inferTypes(boolean clone, int contextLines) {
    	// With clone set, inference and conversion happen on a copy and this response keeps its
    	// current types.
    	QueryResponse that = null;
    	if (clone)
    		that = this.clone();
    	else
    		that = this;
    	
    	List<HeaderEntry> headers = that.getHeader();
    	List<List<Object>> dataRows = that.getData();
    	
    	// Types are reset so every column is inferred again from the sample alone.
    	for (HeaderEntry header : headers) {
    		header.setType(null);
    	}
    	
    	if (contextLines <= 0) {
    		// Zero or negative means 1000; a result with only 250 rows then samples all 250 after
    		// the next check.
    		contextLines = 1000;  // read 1000 rows by default to infer field types
    	}
    	if (dataRows.size() < contextLines) {
    		contextLines = dataRows.size();
    	}
    	
    	for(int i = 0; i < contextLines; i++ )
        {
            List<Object> row = dataRows.get(i);
            for( int col = 0; col < headers.size(); col++ )
            {
                // inferDataType grows headerChanged and the header as new column indexes appear.
                that.inferDataType( col, row.get(col) );
            }
           
        }
    	
    	// set inferred data type for every data row
    	for (List<Object> row : dataRows) 
        {
    		for(int i = 0; i < headers.size(); i++) 
			{
        		// Only columns whose type was set or changed during inference are re-parsed; cells
        		// that are null or "" become null, the others are coerced to the column type.
        		if (that.headerChanged.get(i)) {
        			Object cell = row.get(i);
        			row.set(i, (cell == null || "".equals(cell)) ? null : getObjectAsSpecified(cell, headers.get(i).getType()));
        		}
			}
        }
    	
    	return that;
    }

    @Deprecated 
	public static QueryResponse fromCSV(String dataFile, boolean headerLabels, boolean schemaOnly) {
    	try {
			return fromCSV(new BufferedReader(new FileReader(dataFile)), headerLabels, schemaOnly, null);
		} catch (Exception e) {
			return new QueryResponse(e);
		}
    }
    
    @Deprecated
	public static QueryResponse fromCSV(String dataFile, boolean headerLabels, boolean schemaOnly, Properties csvOptions) {
    	try {
			return fromCSV(new BufferedReader(new FileReader(dataFile)), headerLabels, schemaOnly, csvOptions);
		} catch (Exception e) {
			return new QueryResponse(e);
		}
    }
    
    @Deprecated
	public static QueryResponse fromCSV(String dataFile, boolean headerLabels, boolean schemaOnly, Properties csvOptions, char separator) {
    	try {
			return fromCSV(new BufferedReader(new FileReader(dataFile)), headerLabels, schemaOnly, csvOptions, separator);
		} catch (Exception e) {
			return new QueryResponse(e);
		}
    }
    
    @Deprecated
	public static QueryResponse fromCSV(BufferedReader buffer, boolean headerLabels, boolean schemaOnly, Properties csvOptions) {
    	// Default opencsv separator and quote character.
    	CSVReader reader = new CSVReader(buffer);
    	return fromCSV(reader, headerLabels, schemaOnly, csvOptions);
    	
    }
    
    @Deprecated
	public static QueryResponse fromCSV(BufferedReader buffer, boolean headerLabels, boolean schemaOnly, Properties csvOptions, char separator) {
    	CSVReader reader = new CSVReader(buffer, separator);
    	return fromCSV(reader, headerLabels, schemaOnly, csvOptions);
    	
    }
    
    @Deprecated
	public static QueryResponse fromCSV(BufferedReader buffer, boolean headerLabels, boolean schemaOnly, Properties csvOptions, char separator, char qoutechar) {
    	CSVReader reader = new CSVReader(buffer, separator, qoutechar);
    	return fromCSV(reader, headerLabels, schemaOnly, csvOptions);
    	
    }
    
    /**
     * Constructs a QueryResponse object from CSV data
     * 
     * @param reader reader for the CSV data
     * @param headerLabels true if CSV has header labels enabled
     * @param schemaOnly true if only CSV schema is required
     * @param csvOptions additioal options e.g. contextLines
     * @return QueryResponse object
     */
    @Deprecated
	public static QueryResponse fromCSV(CSVReader reader, boolean headerLabels, boolean schemaOnly, Properties csvOptions) {
    	// Legacy flags map onto CsvOptions; contextLines is the only entry read from the
    	// Properties.
    	CsvOptions options = new CsvOptions()
	    		.setHeaderLabelsExists(headerLabels)
	    		.setGetSchemaOnly(schemaOnly);
	    
    	if(null!=csvOptions && null!=csvOptions.getProperty("contextLines")){
	    	options.setContextLines(csvOptions.getProperty("contextLines"));
	    }
    	// No primary date formats or locale are applied on this path.
    	return fromCSV(reader, options, null, null);    	
    }
    
    
    /**
     * Only FileNotFoundException can escape opening the file; parsing errors are already turned
     * into error responses by the CSVReader overload.
     */
    public static QueryResponse fromCSV(String dataFile, CsvOptions csvOptions ){
    	try {
			return fromCSV(new BufferedReader(new FileReader(dataFile)), csvOptions);
		} catch (FileNotFoundException e) {
			return new QueryResponse(e);
		}
    }
    
    public static QueryResponse fromCSV(BufferedReader bufferedReader, CsvOptions csvOptions ){
    	CSVReader reader = new CSVReader(bufferedReader, csvOptions.getSeparator(), csvOptions.getQuoteChar());
    	return fromCSV(reader, csvOptions, null, null);    	
    }
    
    public static QueryResponse fromCSV(BufferedReader bufferedReader, CsvOptions csvOptions, List<String> primaryDateFormats ){
    	CSVReader reader = new CSVReader(bufferedReader, csvOptions.getSeparator(), csvOptions.getQuoteChar());
    	return fromCSV(reader, csvOptions, primaryDateFormats, null);    	
    }
    
    public static QueryResponse fromCSV(String dataFile, CsvOptions csvOptions, DataLocale dataLocale){
    	try {
			return fromCSV(new BufferedReader(new FileReader(dataFile)), csvOptions, null, dataLocale);
		} catch (FileNotFoundException e) {
			return new QueryResponse(e);
		}
    }
    
    public static QueryResponse fromCSV(BufferedReader bufferedReader, CsvOptions csvOptions, List<String> primaryDateFormats, DataLocale dataLocale){
    	CSVReader reader = new CSVReader(bufferedReader, csvOptions.getSeparator(), csvOptions.getQuoteChar());
    	return fromCSV(reader, csvOptions, primaryDateFormats, dataLocale);    	
    }
    
    /**
     * Constructs a QueryResponse object from CSV data
     * @param reader configured CSVReader
     * @param csvOptions additioal options e.g. contextLines
     * @param primaryDateFormats specified primary format(s) to use for Date coversion 
     * @param dataLocale for Date and Decimal
     * @return QueryResponse object
     */
    public static QueryResponse fromCSV(CSVReader reader, CsvOptions csvOptions, List<String> primaryDateFormats, DataLocale dataLocale)
	{
    	// Reads the first non-skipped row as header labels or as the first data row, samples up to
    	// contextLines rows to infer column types, converts the sampled rows, then converts all
    	// remaining rows with the settled types. Every exception ends in an error response, and
    	// the reader is closed on every path.
    	QueryResponse response = new QueryResponse();
		logger.debug("Parsing options: {}", csvOptions);
		
		// Number of rows sampled for type inference; there is no default substitution here as in
		// inferTypes, so 0 samples nothing and later rows are parsed with null types.
		int contextLines = csvOptions.getContextLines();        

		try
		{
			List<List<Object>> data = new ArrayList<List<Object>>();
			// The list is attached before filling, so rows added below land in the returned
			// response.
			response.setData( data );
			
			List<List<Object>> origData = new ArrayList<List<Object>>();
			String[] row = reader.readNext();
			
			//Skip empty rows
			if (csvOptions.isSkipEmptyRows()) {
				// isAllValuesEmpty returns false for null, so this loop also ends at end of input.
				while (isAllValuesEmpty(row) ) {
					row = reader.readNext();
				}
			}
			
			// Empty input becomes an error response carrying NO_CSV_DATA.
			if (row == null || row.length == 0) {
				throw new Exception(NO_CSV_DATA);
			}
			
			if (csvOptions.isTrimSpaceChars()) {
				row = trimAllStrings(row);
			}
			
			// Stays true only when every cell of the first row is blank; it is combined later with
			// isDataEmpty to detect input holding nothing at all.
			boolean areHeadersEmpty = true;
			for( int i = 0; i < row.length; i++ )
			{
				if (!StringUtils.isNullOrWhitespace(row[i])) {
					areHeadersEmpty = false;
				}
				
				// Without header labels, each column gets a generated name, Column1, Column2 and
				// so on, through the blank-name rule of addHeaderColumn.
				response.addHeaderColumn( (csvOptions.isHeaderLabelsExists()) ? row[i] : null, null);
			}

			int c = 0;
			int prevNumCols = -1;
			
			//infer types of the columns
			for (c = 0; c < contextLines; c++ )
			{
				// Logs progress every 100 sampled rows below 1000, then every 1000 rows.
				if ( ((c % 100 == 0) && (c < 1000) ) || (c % 1000 == 0) ) {
					logger.debug("inferring datatype for row: {}", c);
				}
				
				// only read next line if we have row headers
				if ((csvOptions.isHeaderLabelsExists()) || c > 0) {
					row = reader.readNext();
				}
				
				//Skip empty rows
				if (csvOptions.isSkipEmptyRows()) {
					while (isAllValuesEmpty(row) ) {
						row = reader.readNext();
					}
				}
				
				if( row == null ){
					break;
				}
				
				if (csvOptions.isTrimSpaceChars()) {
					row = trimAllStrings(row);
				}
				
				// The width of the first sampled row is the reference for every later sampled row.
				if (c == 0) {
					prevNumCols = row.length;
				}
				// A row is skipped only when its width differs from the first sampled row and it
				// has fewer than two cells; with a 5-cell first row, a 1-cell row is dropped but a
				// 3-cell row is kept. Skipped rows still count toward contextLines.
				if (row.length != prevNumCols && row.length < 2)  {
					logger.debug("Skip row because num cols changed from " + 
														prevNumCols + " to " + row.length);
					continue;
				}
				
				// Copied before null-symbol cells are replaced, so origData keeps the raw strings
				// and the null test is repeated during conversion.
				origData.add(new ArrayList<Object>(Arrays.asList((Object[]) row)));
				for (int i = 0; i < row.length; i++) {
					
					// Null-symbol cells are turned into null so they do not take part in
					// inference.
					if (row[i].equals(csvOptions.getNullSymbol())) {
						row[i] = null;
					}
					// A row wider than the header causes inferDataType to add generated header
					// columns.
					response.inferDataType(i, row[i], primaryDateFormats, dataLocale);
				}
			}
			
			if (csvOptions.isHeaderLabelsExists()) {
				List<HeaderEntry> header = response.getHeader();
				if (null == header || header.size() == 0) {
					throw new Exception(NO_COLUMN_HEADERS);
				}
			}
			
			// In schema-only mode, a column whose sampled values were all empty or null gets TEXT.
			// If no data rows were sampled at all (c == 0), an error names the column instead,
			// e.g. "Schema could not be determined from CSV for column 2. Column header name
			// 'Price'. No data rows found in CSV".
			if(csvOptions.isGetSchemaOnly()){
				List<HeaderEntry> header = response.getHeader();
				if (null == header || header.size() == 0) {
					throw new Exception(NO_COLUMN_HEADER_INFO);
				}
				for(int i = 0; i < header.size(); i++) {
					if (null == header.get(i).getType()) {
						String errorTypeNotFound = "Schema could not be determined from CSV for column " + (i + 1);
						String errorHeaderName = "No column header name";
						String errorDataRows = "No data type could be discerned from " + c + " rows of sampled data";
						
						String headerName = header.get(i).getName();
						if (null != headerName && !headerName.trim().isEmpty()) {
							errorHeaderName = "Column header name '"+headerName+"'";
						}
						if (c == 0) {
							errorDataRows = "No data rows found in CSV";
							throw new Exception(StringUtils.join(new Object[]{errorTypeNotFound, errorHeaderName, errorDataRows}, ". "));
						}
						
						logger.debug("Column {}, no datatype, set to {}", i + 1, ParameterType.TEXT);
						header.get(i).setType(ParameterType.TEXT);
					}
				}
			}
			// for get schema only
			if(csvOptions.isGetSchemaOnly()){
				// Schema-only responses return the header with an empty data list.
				return response;
			}

			c = 0;
			boolean isDataEmpty = true;
			//set data from infered context lines
			for (c = 0; c < origData.size(); c++) 
			{
				Object[] rec = new Object[origData.get(c).size()];
				for(int i = 0; i < rec.length; i++) 
				{
					// Null-symbol and empty cells become null; any other cell marks the data as
					// non-empty and is converted with the column's inferred type.
					if(origData.get(c).get(i).equals(csvOptions.getNullSymbol())||origData.get(c).get(i).equals("")){
						rec[i] = null;
					}
					else {
						isDataEmpty = false;
						rec[i] = getObjectAsSpecified(origData.get(c).get(i), response.getHeader(i).getType(), primaryDateFormats, dataLocale);	
					}
				}
				data.add(new ArrayList<Object>( Arrays.asList(rec) ) );			
			}
			
			// Input whose header cells and sampled values are all blank is reported as having no
			// data.
			if (isDataEmpty && areHeadersEmpty) {
				return new QueryResponse(new MIException("There is no data."));
			}
			

			//Updating row data which is not sampled by context lines
			while( (row = reader.readNext()) != null )
			{
				//Skip empty rows
				if (csvOptions.isSkipEmptyRows()) {
					while (isAllValuesEmpty(row) ) {
						row = reader.readNext();
					}
				}
				
				if( row == null ){
					break;
				}
				
				if (csvOptions.isTrimSpaceChars()) {
					row = trimAllStrings(row);
				}
				
				Object[] parsedRow = new Object[row.length];
				c++;
				for (int i = 0; i < row.length; i++)
				{
					if(row[i].equals(csvOptions.getNullSymbol())||row[i].equals("")) {
						parsedRow[i] = null;
					}
					else {
						// Cells beyond the header's width get a null type and are parsed without a
						// hint.
						parsedRow[i] = getObjectAsSpecified(row[i], (i < response.getHeader().size()) ? response.getHeader(i).getType() : null, primaryDateFormats, dataLocale);	
					}
				}
				data.add( new ArrayList<Object>( Arrays.asList(parsedRow) ) );
			}

			// c counts sampled rows plus every row read afterwards.
			logger.debug("Parsed {} lines, data has {} rows", c, data.size());
			return response;

		}
		catch (Exception e)
		{
			// Any failure becomes an error response whose message comes from the exception.
			logger.warn("Got exception: {}", e);
			return new QueryResponse(e);
		} 
		finally {
			// Runs on every path, including the early returns, so the reader is always closed;
			// errors while closing are ignored.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
	}
    
    /**
     * Constructs a QueryResponse object from horizontal CSV data. 
     * Horizontal Table is data where header is at the left of the table and the rest of the values are followed row wise
     * 
     * @param bufferedReader reader for the CSV data
     * @param csvOptions additional options e.g. contextLines
     * @param primaryDateFormats specified primary format(s) to use for Date coversion 
     * @return QueryResponse object
     */
    public static QueryResponse fromCSVHorizontalTable(BufferedReader bufferedReader, CsvOptions csvOptions, List<String> primaryDateFormats) {
		return fromCSVHorizontalTable(bufferedReader, csvOptions, primaryDateFormats, null); 
    }
    
    /**
     * Reads a transposed table: each input line is one column, optionally labelled by its first
     * cell, and its remaining cells are that column's values down the rows. For example, lines
     * "A,1,2" and "B,x,y" with labels give headers A and B and rows [1,x] and [2,y]. Type
     * inference and schema-only handling follow fromCSV.
     */
    public static QueryResponse fromCSVHorizontalTable(BufferedReader bufferedReader, CsvOptions csvOptions, List<String> primaryDateFormats, DataLocale dataLocale) {
    	CSVReader reader = new CSVReader(bufferedReader, csvOptions.getSeparator(), csvOptions.getQuoteChar());
    	QueryResponse response = new QueryResponse();
		logger.debug("Parsing options: {}", csvOptions);

		try
		{
			List<List<Object>> data = new ArrayList<List<Object>>();
			response.setData( data );
			
			String[] row;
			List<List<Object>> origData = new ArrayList<List<Object>>();

			int index = 0;
			int prevNumCols = -1;
			int significantValues = -1;
			// With labels, cell 0 of each line is the column name and values start at cell 1.
			int first = (csvOptions.isHeaderLabelsExists()) ? 1 : 0;
			while( (row = reader.readNext()) != null )
			{
				//Skip empty rows
				if (csvOptions.isSkipEmptyRows()) {
					while (isAllValuesEmpty(row) ) {
						row = reader.readNext();
					}
				}
				
				if( row == null ){
					break;
				}
				
				if (csvOptions.isTrimSpaceChars()) {
					row = trimAllStrings(row);
				}
				
				// The first line fixes the expected width, and significantValues caps how many
				// cells per line are sampled: width 50 with contextLines 20 samples cells up to
				// index 19.
				if (index == 0 ) {
					prevNumCols = row.length;
					significantValues = (prevNumCols > csvOptions.getContextLines()) ? csvOptions.getContextLines() : prevNumCols;
				}
				
				// A line of a different width is skipped entirely and adds no column.
				if (row.length != prevNumCols) {
					logger.debug("Skip row because num cols changed from " + prevNumCols + " to " + row.length);
					continue;
				}
				
				if (csvOptions.isHeaderLabelsExists() && row.length > 0) {
					response.addHeaderColumn(row[0], null);
				}
				else {
					response.addHeaderColumn(null, null);
				}
				
				// The line index is the column index, so each line's cells vote on one column's
				// type.
				for (int i = first; i < significantValues; i++) {
					response.inferDataType(index, row[i], primaryDateFormats, dataLocale);
				}
				
				// The first line creates one row list per value; each later line appends its value
				// to the matching row, transposing lines into rows.
				if(index == 0) {
					for (int i = first; i < row.length; i++) {
						List<Object> tmp = new ArrayList<Object>();
						tmp.add(row[i]);
						origData.add(tmp);
					}
				}
				else {
					for (int i = first; i < row.length; i++) {
						origData.get(i - first).add(row[i]);
					}
				}
				index++;
			}
			
			if (csvOptions.isHeaderLabelsExists()) {
				List<HeaderEntry> header = response.getHeader();
				if (null == header || header.size() == 0) {
					throw new Exception(NO_COLUMN_HEADERS);
				}
			}
			
			if(csvOptions.isGetSchemaOnly()){
				List<HeaderEntry> header = response.getHeader();
				if (null == header || header.size() == 0) {
					throw new Exception(NO_COLUMN_HEADER_INFO);
				}
				for(int i = 0; i < header.size(); i++) {
					if (null == header.get(i).getType()) {
						String errorTypeNotFound = "Schema could not be determined from CSV for column " + (i + 1);
						String errorHeaderName = "No column header name";
						
						String headerName = header.get(i).getName();
						if (null != headerName && !headerName.trim().isEmpty()) {
							errorHeaderName = "Column header name '"+headerName+"'";
						}
						// index == 0 means no usable line was read.
						if (index == 0) {
							String errorDataRows = "No data rows found in CSV";
							throw new Exception(StringUtils.join(new Object[]{errorTypeNotFound, errorHeaderName, errorDataRows}, ". "));
						}
						
						logger.debug("Column {}, no datatype, set to {}", i + 1, ParameterType.TEXT);
						header.get(i).setType(ParameterType.TEXT);
					}
				}
			}
			// for get schema only
			if(csvOptions.isGetSchemaOnly()){
				return response;
			}

			// Only empty strings become null here; the null symbol is not checked in this method.
			for (int j = 0; j < origData.size(); j++) 
			{
				Object[] rec = new Object[origData.get(j).size()];
				for(int i = 0; i < rec.length; i++) 
				{
					if("".equals(origData.get(j).get(i))) {
						rec[i] = null;
					}
					else {
						rec[i] = getObjectAsSpecified(origData.get(j).get(i), response.getHeader(i).getType(), primaryDateFormats, dataLocale);	
					}
				}
				data.add(new ArrayList<Object>( Arrays.asList(rec) ) );			
			}

			logger.debug("Parsed {} lines, data has {} rows", index, data.size());
			
			return response;

		}
		catch (Exception e)
		{
			logger.warn("Got exception: {}", e);
			return new QueryResponse(e);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}

    }

	/**
	 * Returns false for a null or zero-length row, so the skip loops stop at end of input. A cell
	 * holding only spaces is not empty, because trimming happens after this check.
	 */
	private static boolean isAllValuesEmpty(String[] row) {
		if (row == null || row.length == 0) {
			return false;
		}
		
		for (int i = 0; i < row.length; i++) {
			if (!row[i].isEmpty()) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Trims in place and returns the same array.
	 */
	private static String[] trimAllStrings(String[] row) {
		for (int i = 0; i < row.length; i++) {
			row[i] = row[i].trim();
		}
		return row;
	}

	
	/**
     * Infer the data type and set it on the column header.
     * @param col index of the column in the table
     * @param o Object from the query response data
     */
    private void inferDataType( int col, Object o )
    {
    	inferDataType(col, o, null, null);
    }
    
    /**
     * Infer the data type and set it on the column header.
     * @param col index of the column in the table
     * @param o Object from the query response data
     * @param primaryDateFormats specified primary format(s) to use for Date coversion 
     * @param dataLocale for Date and Decimal
     */
    private void inferDataType( int col, Object o, List<String> primaryDateFormats, DataLocale dataLocale )
    {
    	// headerChanged grows by one entry per new index, which matches callers that visit columns
    	// in ascending order starting at 0.
    	try { headerChanged.get(col); } 
        catch (IndexOutOfBoundsException e) { headerChanged.add(false); }
    	
    	// if there are more columns in the data than headers. create new header column
    	try { header.get(col); }
    	catch (IndexOutOfBoundsException e) {
    		// A data column beyond the header gets a generated name, e.g. col 4 gives "Column5",
    		// or "Column5_1" if that name is already taken.
    		addHeaderColumn("Column" + (col+1), null);
    	}
    	
        // Null and empty cells do not vote on the column type.
        if (o == null || (o.getClass() == String.class && o.equals("") ) ) {
        	logger.debug("column {}: skipping inference of null value", col );
            return;
        }
        ParameterType curType = header.get(col).getType();
        // The current type is passed as a hint, and the parsed field reports the type it actually
        // found.
        DataField f = parseDataField(o.toString(), curType, primaryDateFormats, dataLocale);
        ParameterType calcType = f.getType();

        // current type & calculated type are the same, do nothing, return
        if (curType == calcType) {
        	return;
        }
        
        // current type is not null && the calculated type does not override it
        if (curType != null && !(calcType.overrides(curType))) {
        	// if calculated type is a subtype of current type... keep current type, return
        	if (calcType.isSubTypeOf(curType)) {
        		return;
        	}
        	
        	// calcType is not a subtype of curType, set to TEXT
        	logger.debug("column {}: {} is not a subtype of {}, using TEXT\n", col, calcType, curType );
        	
        	// mark the entire column as requiring TEXT conversion
            headerChanged.set(col, true);
            header.get(col).setType(ParameterType.TEXT);
        } else {
        	// curType is null or the calcType overrides the curType
        	
        	// but only use the new inferred type if we have not already changed types in this column
        	// unless the previous inferred type is a subtype of this new inferred type
        	if (curType == null || !headerChanged.get(col) || curType.isSubTypeOf(calcType)) {
	        	logger.debug("column {}: {} overrides {}!\n", col, calcType, curType );
	            headerChanged.set(col, true);
	            header.get(col).setType(calcType);
        	}
        }

    }
    
    /**
     * Tries each caller-supplied Joda pattern in order and returns a DateField for the first that
     * parses. This applies only when the column is untyped or DATE. Both a bad pattern and an
     * unparseable value throw IllegalArgumentException, which is logged before the next pattern is
     * tried. Returns null when no pattern matched.
     */
    private static DataField parseByPrimaryDateFormat(String dataField, ParameterType type, List<String> primaryDateFormats ) {
    	DataField f = null;
        if ((type == ParameterType.DATE || type == null) && primaryDateFormats != null && !primaryDateFormats.isEmpty()) {		    	
	    	for (String format : primaryDateFormats) {
				try {
					DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
					DateTime dt = formatter.parseDateTime(dataField);
					f = new DateField(dt.toDate());
					logger.debug("{} successful parsed. Date format: {}", dataField, format);
					return f;
				} catch (IllegalArgumentException e) {
					logger.warn("Malformed primary date format {} Field: \'{}\'", format, dataField);
					// log and move to next format
				}
			}
        }
		return f;
    }
    
    /**
     * Primary date formats take precedence; otherwise DataFieldFactory parses the string using the
     * type hint and locale.
     */
    private static DataField parseDataField(String dataField, ParameterType type, List<String> primaryDateFormats, DataLocale dataLocale) {
    	DataField f = parseByPrimaryDateFormat(dataField, type, primaryDateFormats);
		if (f == null) {
			f = DataFieldFactory.getDataField(dataField, type, dataLocale);
		}
		return f;
    }
    
    /**
     * Same order as the String overload, but the non-date fallback passes the original object to
     * DataFieldFactory.
     */
    private static DataField parseDataField(Object dataField, ParameterType type, List<String> primaryDateFormats, DataLocale dataLocale) {
    	DataField f = parseByPrimaryDateFormat(dataField.toString(), type, primaryDateFormats);
		if (f == null) {
			f = DataFieldFactory.getDataField(dataField, type, dataLocale);
		}
		return f;
    }
    
    /**
     * Parses an Object using a specified ParameterType.
     * @param o the object to parse
     * @param type the parameter type to coerce the object to
     * @return an Object of the specified type
     */
    public static Object getObjectAsSpecified( Object o, ParameterType type )
    {
    	// No primary date formats or locale are applied.
    	return getObjectAsSpecified(o, type, null, null);
    }
    
    /**
     * Parses an Object using a specified ParameterType.
     * @param o the object to parse
     * @param type the parameter type to coerce the object to
     * @param primaryDateFormats specified primary format(s) to use for Date coversion
     * @param dataLocale for Date and Decimal
     * @return an Object of the specified type
     */
    public static Object getObjectAsSpecified( Object o, ParameterType type, List<String> primaryDateFormats, DataLocale dataLocale )
    {
    	// Any exception while coercing falls back to getInferredObject, which ignores the
    	// requested type.
    	Object res = null;
    	try 
    	{
    		DataField f = parseDataField(o, type, primaryDateFormats, dataLocale);
    		res = f.getObject();
    	} catch (Exception e) {
    		res = getInferredObject(o);
    	}

        return res;
    }
    
    /**
     * Converts a value with no type hint; null and "" give null, and strings and other objects go
     * to the matching DataFieldFactory overload.
     */
    static Object getInferredObject( Object o )
    {
        if (o == null || (o.getClass() == String.class && o.equals("") ) ) {
            return null;
        }
        
        DataField f;
        if (o.getClass() == String.class) {
        	f = DataFieldFactory.getDataField((String)o);
        } else {
        	f = DataFieldFactory.getDataField(o);
        }
        return f.getObject();
    }
}
