/*
 * Fetches one data source by site and data-source id through the shared pagination flow and maps
 * each returned datasource element to a DataSource. PaginationLoader.loadAll calls
 * getFullPathToPage for each page, selects elements with getElementSelector and converts them with
 * parse. The request addresses a single item, so the result list is expected to hold one entry.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.DataSource;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;

public class DataSourceLoader extends PaginationLoader<DataSource> {
	
	private String siteId, dataSourceId;

	/**
	 * Unlike the other loaders, pageSize comes before the site and data-source ids in this
	 * constructor.
	 */
	public DataSourceLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl, int pageSize
							, String siteId, String dataSourceId) {
		super(httpClient, xTableauAuthToken, serverUrl, pageSize);
		this.siteId = siteId;
		this.dataSourceId = dataSourceId;
	}

	public DataSourceLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl
							, String siteId, String dataSourceId) {
		super(httpClient, xTableauAuthToken, serverUrl);
		this.siteId = siteId;
		this.dataSourceId = dataSourceId;
	}

	@Override
	protected String getFullPathToPage(int pageNum, int pageSize) {
		return String.format("%s/api/2.3/sites/%s/datasources/%s?pageSize=%s&pageNumber=%s"
							 , this.getServerUrl(), siteId, dataSourceId, pageSize, pageNum);
	}

	@Override
	protected String getElementSelector() {
		return "datasource";
	}

	@Override
	protected DataSource parse(Element element) {
		return new DataSource(element.attr("id"), element.attr("name"),
							  element.attr("contenturl"), element.attr("type"),
							  element.attr("createdat"), element.attr("updatedat"));
	}

}
