/*
 * Wraps a query's ResultSet and Connection in a JDBCInputStream built at construction. That stream
 * is handed out either as a whole byte array from serialize or as-is from serializeToStream.
 * serialize drains the stream into a string and closes it afterwards while the connection is still
 * open. serializeToStream does no closing and leaves that to whoever reads the stream.
 */
package com.pelvirex.collector.plugin.pluginterface2.response;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.exception.SerializationException;
import com.pelvirex.collector.plugin.jdbc.JDBCInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBCQueryResponse extends DataCollectorResponse {
	private static Logger logger = LoggerFactory.getLogger(JDBCQueryResponse.class);
	
	private JDBCInputStream jdbcInputStream;
	private ResultSet result;
	private Connection conn;

	public JDBCQueryResponse(ResultSet result, Connection conn) {
		this.result = result;
		this.jdbcInputStream = new JDBCInputStream(result, conn);
		this.conn = conn;
	}
	
	@Override
	public byte[] serialize() throws SerializationException {
		try {
			logger.debug("serialization of JDBCQuryResponse");
			StringWriter writer = new StringWriter();
		    // IOUtils.copy here and String.getBytes below both use the platform default charset,
		    // not the explicit UTF-8 of the base JSON writer.
		    IOUtils.copy(jdbcInputStream, writer);
		    String text = writer.toString();
			return text.getBytes();
		} catch (IOException e) {
			logger.error("serialization of JDBSQueryResponse failed", e);
			throw new MIRuntimeException("serialization of JDBSQueryResponse failed" + e.getMessage());
		} finally {
			try {
				// The stream is closed only when the connection is known to be open. An
				// SQLException from isClosed is only logged, so serialize still returns its bytes.
				if (conn != null && !conn.isClosed()) {
					jdbcInputStream.close();
				}
			} catch (SQLException e) {
				logger.warn("can't get status of connection");
			}
		}
	}
	
	public InputStream serializeToStream() throws SerializationException {
		logger.debug("serialization to stream  JDBCQueryResponse");
		return jdbcInputStream;
	}
}
