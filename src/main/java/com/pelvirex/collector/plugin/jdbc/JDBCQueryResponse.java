/*
 * Turns a JDBC ResultSet into a QueryResponse by first recording one header column per result
 * column, typed through convertJdbcType, then reading every row into a list of values. Each row
 * reuses those header types, so non-null date columns become formatted strings and array values
 * become strings built from their bytes. The ResultSet is read to its end in the constructor.
 */
package com.pelvirex.collector.plugin.jdbc;

import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.util.Config;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCQueryResponse extends QueryResponse {
	private transient ResultSetMetaData metadata;
	private static transient Logger logger = LoggerFactory.getLogger(JDBCQueryResponse.class);
	
	public JDBCQueryResponse(ResultSet resultset) throws SQLException {
		logger.debug("Creating new query response from ResultSet");
		
		metadata = resultset.getMetaData();
		for (int i = 0; i < metadata.getColumnCount(); i++) {
			// JDBC columns are numbered from 1 and headers from 0, so header i describes column
			// i+1.
			this.addHeaderColumn(metadata.getColumnLabel(i+1), this.convertJdbcType(metadata.getColumnType(i + 1)));
		}

		List<List<Object>> data = new ArrayList<List<Object>>();
		while (resultset.next()) {
			List<Object> row = new ArrayList<Object>(metadata.getColumnCount());

			for (int i = 0; i < metadata.getColumnCount(); i++) {
				// A null value in a date column skips formatting and is stored as null by the else
				// branch.
				if (this.getHeader(i).getType() == ParameterType.DATE && resultset.getObject(i+1) != null) {
					row.add(Config.getDateFormat().format(resultset.getTimestamp(i+1)));
				}
				else {
					Object o = resultset.getObject(i+1);
					if (o != null && o.getClass().isArray()) {
						
						row.add(new String((byte[])o));
					}
					else{
						row.add(o);
					}
				}
			}

			data.add(row);
			// Progress is logged once per 1000 rows, for example after rows 1000 and 2000.
			if (data.size() % 1000 == 0) logger.debug("Rows parsed {}", data.size());
		}

		this.setData(data);
		logger.debug("Created a new QueryResult object with {} rows.", this.getData().size());
	}
	
	
	/**
	 * Types not listed fall to TEXT, so Types.CHAR or Types.BOOLEAN map to TEXT.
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
		default:return ParameterType.TEXT;
		}
	}
}
