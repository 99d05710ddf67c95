/*
 * Lists every view on a site across all pages. For each view it records the id of the workbook it
 * belongs to, read from the workbook element inside the view element.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.View;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ViewsForSitePaginationLoader extends PaginationLoader<View> {
	
	private String siteId;

	public ViewsForSitePaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, int pageSize) {
		super(httpClient, xTableauAuthToken, serverUrl, pageSize);
		this.siteId = siteId;
	}

	public ViewsForSitePaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId) {
		super(httpClient, xTableauAuthToken, serverUrl);
		this.siteId = siteId;
	}

	@Override
	protected String getFullPathToPage(int pageNum, int pageSize) {
		return String.format("%s/api/2.2/sites/%s/views?pageSize=%s&pageNumber=%s", 
				this.getServerUrl(), this.siteId, pageSize, pageNum);
	}

	@Override
	protected String getElementSelector() {
		return "view";
	}

	@Override
	protected View parse(Element element) {
		// Elements.attr returns the attribute of the first element in the set that has it, so only
		// the first nested workbook element's id is used.
		Elements workbook = element.getElementsByTag("workbook");
		View view = new View(element.attr("id"), element.attr("name"), element.attr("contentUrl"));
		view.setParentGuid(workbook.attr("id"));
		return view;
	}

}
