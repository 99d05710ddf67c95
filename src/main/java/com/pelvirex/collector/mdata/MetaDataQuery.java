/*
 * Metadata plugin that opens a JDBC connection from the request's URI and credentials and returns
 * the metadata container's XML as bytes. A test request stops right after a successful connection
 * and returns the shared success response. Failures become a QueryResponse built from the error.
 */
package com.pelvirex.collector.mdata;

import com.adbs.ast.MetadataContainer;
import com.adbs.querybuilder.QueryBuilder;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("metadata")
public class MetaDataQuery extends QueryPlugin {
	
    private static final Logger LOGGER = LoggerFactory.getLogger(MetaDataQuery.class);   
    
    
    @Override
	public QueryPlugin getInstance(String jobType) {
		return null;
	}
    
    @Override
	public ServiceResponse executeQuery(QueryRequest request) {
		QueryBuilder queryBuilder = null;
		MetadataResponse metadataResponse = new MetadataResponse();
		String query = null;
		
		final String uri = request.getUri();
		LOGGER.debug("Initializing JDBC query execution");
		
		// Try-with-resources closes the connection after the XML has been captured, both on
		// success and on every error path.
		try (Connection conn = DriverManager.getConnection(uri, request.getUsername(), request.getPassword())){
			LOGGER.debug("Successfully connected to {}.", request.getUri());
			if (request.isTest()) return QueryResponse.SUCCESS;

			queryBuilder = MDService.getQueryBuilder(conn,
					request.getPluginProperty("syntaxProviderClassName"));

			MetadataContainer metadataContainer = queryBuilder.getMetadataContainer();
			// getBytes uses the platform default charset.
			metadataResponse.setXmlData(metadataContainer.getXML().getBytes());
			
			
		} catch (final SQLException sqle) {
			LOGGER.error("SQLException: {}", sqle.getMessage());
			// The SQLException's cause is reported when one exists; otherwise the exception itself
			// is reported.
			return new QueryResponse(sqle.getCause() != null ? sqle.getCause() : sqle);
		} catch (final Exception e) {
			LOGGER.error("Exception: {}", e.getMessage());
			return new QueryResponse(e);
		}

		return metadataResponse;
	}

	@Override
	public void validate(QueryRequest request) throws IllegalArgumentException {
		
	}
}
