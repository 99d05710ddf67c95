/*
 * Exposes a JDBC result set as a byte stream of a single JSON document, built one piece at a time.
 * The first piece is the column headers with a data array opened after them, each later piece is
 * one row as a JSON array, and a fixed end sequence follows the last row. read() returns bytes
 * from the current buffer and calls updateBuffer() for the next piece when it runs out. Reaching
 * the end of the result set, or any SQL error, closes the connection that was passed in.
 */
package com.pelvirex.collector.plugin.jdbc;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseHeaderHandler;
import com.pelvirex.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCInputStream extends InputStream {
	private static Logger logger = LoggerFactory
			.getLogger(JDBCInputStream.class);
	private ResultSet result;
	/**
	 * False until the header piece has been built, so the first updateBuffer() call takes the
	 * header branch.
	 */
	private boolean isHeaderReturned = false;
	private byte[] buffer;
	private int currentBytePosition = 0;
	/**
	 * Lets only rows after the first get a leading comma.
	 */
	private boolean isFirstDataReturned = false;
	private Connection conn;
	private int countOfRows = 0;

	public JDBCInputStream(ResultSet result, Connection conn) {
		logger.debug("creating JDBC input stream");
		this.result = result;
		this.conn = conn;
		try {
			// Builds the header bytes up front so the first read() has data, and closes the
			// connection before throwing if the metadata can't be read.
			updateBuffer();
		} catch (SQLException e) {
			logger.debug("getting medata from result set failed :{}", e.getMessage());
			close();
			throw new MIRuntimeException("getting data from result set failed " + e.getMessage());
		}
	}

	private void updateBuffer() throws SQLException {
		if (isHeaderReturned == false) {
			QueryResponseHeaderHandler headers = new QueryResponseHeaderHandler(
					new ArrayList<QueryResponse.HeaderEntry>());
			for (int i = 0; i < result.getMetaData().getColumnCount(); i++) {
				headers.insertHeaderColumn(new QueryResponse.HeaderEntry(result.getMetaData().getColumnLabel(i + 1),
						convertJdbcType(result.getMetaData().getColumnType(i + 1))));
			}
			String headersString = Config.gson.toJson(headers);
			// Drops the last two characters of the serialized headers and appends the opening of
			// the data array, which leaves the JSON open so row pieces can follow.
			headersString = headersString.substring(0, headersString.length() - 2);
			headersString += "],\"data\":[";
			buffer = headersString.getBytes();
			logger.debug("headers has got :{}",new String(buffer));			
			isHeaderReturned = true;
		} else {
			if (result.next()) {
				countOfRows++;
				if (countOfRows % 1000 == 0){
					logger.debug("plugin has collected {} rows", countOfRows);
				}
				List<Object> row = new ArrayList<Object>();
				for (int i = 0; i < result.getMetaData().getColumnCount(); i++) {
					// Non-null DATE, TIME and TIMESTAMP columns are read as timestamps and
					// formatted with Config.getDateFormat(), while nulls fall through and are
					// added as null.
					if (convertJdbcType(result.getMetaData().getColumnType(i + 1)) == ParameterType.DATE
							&& result.getObject(i + 1) != null) {
						row.add(Config.getDateFormat().format(result.getTimestamp(i + 1)));
					} else {
						Object o = result.getObject(i + 1);
						// Array values are cast to byte[] and decoded with the platform default
						// charset.
						if (o != null && o.getClass().isArray()) {
							row.add(new String((byte[]) o));
						} else {
							row.add(o);
						}
					}
				}

				// Example: rows [1,"a"] and [2,"b"] become the pieces [1,"a"] and ,[2,"b"], so the
				// stream holds a comma-separated list.
				String rowData = "," + Config.gson.toJson(row);
				if (isFirstDataReturned == false) {
					rowData = rowData.substring(1);
					isFirstDataReturned = true;
				}
				buffer = rowData.getBytes();
			} else {
				// just put end of data marker
				buffer = new byte[] { 93, 125, -1, -1 };
				// The connection is closed as soon as the last row has been read, while the end
				// sequence is still waiting to be read.
				logger.debug("end of reading from the stram");
				close();
			}
		}
	}

	@Override
	public int read() throws IOException {
		// Refills only after every byte of the current piece has been returned. A SQL failure
		// closes the connection and surfaces as MIRuntimeException.
		if (currentBytePosition == buffer.length) {
			try {
				updateBuffer();
			} catch (SQLException e) {
				logger.debug("getting medata from result set failed :{}", e.getMessage());
				close();
				throw new MIRuntimeException("getting data from result set failed " + e.getMessage());
			}
			currentBytePosition = 0;
		}
		return buffer[currentBytePosition++];
	}

	@Override
	public void close() {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.warn("closing connection failed :{}", e.getMessage());
		}
	}

	/**
	 * Maps a java.sql.Types code to the plugin's column type. Codes not listed fall to TEXT, so
	 * Types.TINYINT or Types.BOOLEAN map to TEXT and not INTEGER.
	 */
	public ParameterType convertJdbcType(int jdbcType) {
		switch (jdbcType) {
		case (Types.LONGNVARCHAR):
		case (Types.NVARCHAR):
		case (Types.LONGVARCHAR):
		case (Types.VARCHAR):
		case (Types.CLOB):
			return ParameterType.TEXT;
		case (Types.BIGINT):
		case (Types.INTEGER):
		case (Types.SMALLINT):
			return ParameterType.INTEGER;
		case (Types.NUMERIC):
		case (Types.DECIMAL):
		case (Types.FLOAT):
		case (Types.REAL):
		case (Types.DOUBLE):
		// vendor-specific numeric types
		case (SQLTypes.BINARY_FLOAT):
		case (SQLTypes.BINARY_DOUBLE):
			return ParameterType.DECIMAL;
		case (Types.DATE):
		case (Types.TIME):
		case (Types.TIMESTAMP):
			return ParameterType.DATE;
		default:
			return ParameterType.TEXT;
		}

	}
}
