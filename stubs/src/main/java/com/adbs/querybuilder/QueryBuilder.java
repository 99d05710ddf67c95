package com.adbs.querybuilder;

import com.adbs.ast.MetadataContainer;
import com.adbs.metadata.JdbcMetadataProvider;
import com.adbs.syntax.AutoSyntaxProvider;
import com.adbs.syntax.BaseSyntaxProvider;

import java.sql.SQLException;

/**
 * Replacement of the outside query-builder library's builder (the library is served by no registry), with the
 * members the project calls: it loads a database's metadata through a metadata provider, in the catalog and
 * schema of its syntax provider (automatic until one is set).
 */
public class QueryBuilder {
	private JdbcMetadataProvider metadataProvider;
	private BaseSyntaxProvider syntaxProvider = new AutoSyntaxProvider();
	private MetadataContainer metadataContainer = new MetadataContainer(null, null);

	public void setMetadataProvider(JdbcMetadataProvider metadataProvider) {
		this.metadataProvider = metadataProvider;
	}

	public void setSyntaxProvider(BaseSyntaxProvider syntaxProvider) {
		this.syntaxProvider = syntaxProvider;
	}

	public void refreshMetadata() {
		try {
			metadataContainer = metadataProvider.loadMetadata(syntaxProvider);
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the metadata: " + e.getMessage(), e);
		}
	}

	public MetadataContainer getMetadataContainer() {
		return metadataContainer;
	}
}
