package com.adbs.syntax;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Replacement of the outside query-builder library's automatic syntax (see {@link BaseSyntaxProvider}): the
 * MySQL syntax for a MySQL or MariaDB server, the standard one for any other database.
 */
public class AutoSyntaxProvider extends BaseSyntaxProvider {
	@Override
	public String getSchema(Connection connection) throws SQLException {
		String product = connection.getMetaData().getDatabaseProductName();
		return product.matches("(?i)mysql|mariadb") ? new MySQLSyntaxProvider().getSchema(connection)
				: super.getSchema(connection);
	}
}
