/*
 * Lists the data sources used by one workbook by paging through the workbook's connections
 * endpoint. Each datasource element found in the responses becomes a DataSource holding only its
 * id and name.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.DataSource;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;

public class DataSourcesForWorkbookLoader extends PaginationLoader<DataSource> {

	private String siteId, workbookId;

	public DataSourcesForWorkbookLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, String workbookId, int pageSize) {
		super(httpClient, xTableauAuthToken, serverUrl, pageSize);
		this.siteId = siteId;
		this.workbookId = workbookId;
	}

	public DataSourcesForWorkbookLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, String workbookId) {
		super(httpClient, xTableauAuthToken, serverUrl);
		this.siteId = siteId;
		this.workbookId = workbookId;
	}

	@Override
	protected String getFullPathToPage(int pageNum, int pageSize) {
		// The path targets connections, not datasources; parsing still works because
		// getElementSelector matches datasource elements anywhere in the response document.
		return String.format("%s/api/2.3/sites/%s/workbooks/%s/connections?pageSize=%s&pageNumber=%s", 
				getServerUrl(), siteId, workbookId, pageSize, pageNum);
	}

	@Override
	protected String getElementSelector() {
		return "datasource";
	}

	@Override
	protected DataSource parse(Element element) {
		return new DataSource(element.attr("id"), element.attr("name"));
	}

}
