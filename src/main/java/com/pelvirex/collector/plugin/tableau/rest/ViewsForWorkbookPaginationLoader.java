/*
 * Lists the views of one workbook across all pages. The workbook's GUID builds the request path,
 * and the same Workbook object is attached to every View parsed, so each view keeps a reference to
 * its parent.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.View;
import com.pelvirex.collector.plugin.tableau.entities.Workbook;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;

public class ViewsForWorkbookPaginationLoader extends PaginationLoader<View> {
	
	private String siteId;

	/**
	 * Must be non-null before loadAll, since getFullPathToPage reads its GUID for every page.
	 */
	private Workbook workbook;

	public ViewsForWorkbookPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, Workbook workbook, int pageSize) {
		super(httpClient, xTableauAuthToken, serverUrl, pageSize);
		this.workbook = workbook;
		this.siteId = siteId;
	}

	public ViewsForWorkbookPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, Workbook workbook) {
		super(httpClient, xTableauAuthToken, serverUrl);
		this.workbook = workbook;
		this.siteId = siteId;
	}

	@Override
	protected String getFullPathToPage(int pageNum, int pageSize) {
		// The API version in the path is fixed per loader: 2.0 here, while the site-wide view
		// listing uses 2.2.
		return String.format("%s/api/2.0/sites/%s/workbooks/%s/views?pageSize=%s&pageNumber=%s", 
				this.getServerUrl(), this.siteId, this.workbook.getGuid(), pageSize, pageNum);
	}

	@Override
	protected String getElementSelector() {
		return "view";
	}

	@Override
	protected View parse(Element element) {
		return new View(element.attr("id"), element.attr("name"), element.attr("contentUrl"), this.workbook);
	}

}
