/*
 * Lists all users of a site by paging through the site's users endpoint and turning each user
 * element into a User built from its name and id.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.User;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;

public class UsersPaginationLoader extends PaginationLoader<User> {

	private String siteId;

	public UsersPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId, int pageSize) {
		super(httpClient, xTableauAuthToken, serverUrl, pageSize);
		this.siteId = siteId;
	}

	public UsersPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
			String siteId) {
		super(httpClient, xTableauAuthToken, serverUrl);
		this.siteId = siteId;
	}

	@Override
	protected String getFullPathToPage(int pageNum, int pageSize) {
		return String.format("%s/api/2.0/sites/%s/users?pageSize=%s&pageNumber=%s",
				this.getServerUrl(), this.siteId,
				pageSize, pageNum);
	}

	@Override
	protected String getElementSelector() {
		return "user";
	}

	@Override
	protected User parse(Element element) {
		// User takes the name first and the id second, the reverse of the View and DataSource
		// constructors.
		return new User(element.attr("name"), element.attr("id"));
	}

}
