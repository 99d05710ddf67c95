/*
 * Builds a QueryBuilder over a live JDBC connection. It reads the database metadata through a JDBC
 * metadata provider, installs a syntax provider loaded by class name, and then reads the metadata
 * again once that provider is in place.
 */
package com.pelvirex.collector.mdata;

import com.adbs.metadata.JdbcMetadataProvider;
import com.adbs.querybuilder.QueryBuilder;
import com.adbs.syntax.BaseSyntaxProvider;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convenience class for obtaining {@link QueryBuilder}
 * 
 */
public class MDService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MDService.class);

    public static QueryBuilder getQueryBuilder(Connection conn, String syntaxProviderClassName) {
        QueryBuilder queryBuilder = new QueryBuilder();
        JdbcMetadataProvider metadataProvider = new JdbcMetadataProvider();
        metadataProvider.setConnection(conn);
        queryBuilder.setMetadataProvider(metadataProvider);
        queryBuilder.refreshMetadata();

        try {
            // A null class name falls back to the automatic syntax provider; a class that is not a
            // BaseSyntaxProvider fails the cast with an uncaught ClassCastException.
            queryBuilder
                    .setSyntaxProvider((BaseSyntaxProvider) Class.forName(
                            syntaxProviderClassName != null ? syntaxProviderClassName
                                    : "com.adbs.syntax.AutoSyntaxProvider")
                            .newInstance());
        } catch (InstantiationException e) {
            // Loading failures are only logged, so the builder is still returned, without the
            // requested syntax provider.
            LOGGER.error("InstantiationException");
        } catch (IllegalAccessException e) {
            LOGGER.error("IllegalAccessException");

        } catch (ClassNotFoundException e) {
            LOGGER.error("ClassNotFoundException");
        }

        queryBuilder.refreshMetadata();
        return queryBuilder;
    }

}
