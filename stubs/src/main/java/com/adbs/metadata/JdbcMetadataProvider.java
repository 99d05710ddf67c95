package com.adbs.metadata;

import com.adbs.ast.MetadataContainer;
import com.adbs.syntax.BaseSyntaxProvider;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Replacement of the outside query-builder library's JDBC metadata provider (the library is served by no
 * registry): reads the tables and views of a connection, and their columns, from JDBC {@link DatabaseMetaData},
 * within the catalog and schema that the syntax provider names.
 */
public class JdbcMetadataProvider {
	private Connection connection;

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public MetadataContainer loadMetadata(BaseSyntaxProvider syntax) throws SQLException {
		String catalog = syntax.getCatalog(connection);
		String schema = syntax.getSchema(connection);
		MetadataContainer container = new MetadataContainer(catalog, schema);
		DatabaseMetaData metaData = connection.getMetaData();
		try (ResultSet tables = metaData.getTables(catalog, schema, "%", new String[] { "TABLE", "VIEW" })) {
			while (tables.next()) {
				String table = tables.getString("TABLE_NAME");
				container.addTable(table, tables.getString("TABLE_TYPE"));
				try (ResultSet columns = metaData.getColumns(catalog, tables.getString("TABLE_SCHEM"), table, "%")) {
					while (columns.next()) {
						container.addField(columns.getString("COLUMN_NAME"), columns.getString("TYPE_NAME"),
								columns.getInt("COLUMN_SIZE"), columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
					}
				}
			}
		}
		return container;
	}
}
