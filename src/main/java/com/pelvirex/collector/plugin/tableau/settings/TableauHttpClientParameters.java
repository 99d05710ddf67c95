/*
 * Adds the HTTP client type to the generic HTTP client parameters.
 */
package com.pelvirex.collector.plugin.tableau.settings;

import com.pelvirex.util.http.clientbuilder.HttpClientParameters;

public interface TableauHttpClientParameters extends HttpClientParameters
{
	TableauSettings.HttpClientType getHttpClientType();
}
