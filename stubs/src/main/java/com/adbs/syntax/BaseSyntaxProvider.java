package com.adbs.syntax;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Replacement of the outside query-builder library's syntax provider base (the library is served by no
 * registry). A syntax provider tells the metadata reader which catalog and schema hold a connection's own
 * objects; this base follows the SQL standard: the connection's current catalog and schema.
 */
public abstract class BaseSyntaxProvider {
	public String getCatalog(Connection connection) throws SQLException {
		return connection.getCatalog();
	}

	public String getSchema(Connection connection) throws SQLException {
		return connection.getSchema();
	}
}
