package com.adbs.syntax;

import java.sql.Connection;

/**
 * Replacement of the outside query-builder library's MySQL syntax (see {@link BaseSyntaxProvider}): a MySQL
 * database is a catalog without schemas.
 */
public class MySQLSyntaxProvider extends BaseSyntaxProvider {
	@Override
	public String getSchema(Connection connection) {
		return null;
	}
}
