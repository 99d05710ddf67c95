/*
 * Base for loaders that read every page of a paginated XML listing from the REST API. loadAll
 * fetches page 1 and reads the total item count from its pagination element to work out how many
 * pages exist, then fetches the remaining pages in order. Each page's matching elements are turned
 * into objects by the subclass's parse. Subclasses supply only the page URL, the element selector
 * and the per-element mapping; the token and HTTP client are given at construction and sent
 * unchanged with every request.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.exception.MIException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PaginationLoader<T> {

	private static final Logger log = LoggerFactory.getLogger(PaginationLoader.class);

	// Default size of page in paginated response
	private static final int DEFAULT_PAGE_SIZE = 100;

	// Tableau RestAPI Client
	private RestAPIClient restAPIClient;

	private String serverUrl;

	// Size of page in paginated response
	private int pageSize;

	// The authentication token sent with requests when running against the Tableau
	// Server REST API
	private String xTableauAuthToken;

	// Http Client
	private CloseableHttpClient httpClient = null;

	public PaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl, int pageSize) {
		super();
		this.httpClient = httpClient;
		this.xTableauAuthToken = xTableauAuthToken;
		this.pageSize = pageSize;
		this.serverUrl = serverUrl;
		// A fresh no-argument RestAPIClient is used only for its execute method, which takes the
		// HTTP client as an argument, so it needs no connection profile.
		this.restAPIClient = new RestAPIClient();
	}

	public PaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl) {
		this(httpClient, xTableauAuthToken, serverUrl, DEFAULT_PAGE_SIZE);
	}

	// Loads all data objects and returns them
	public List<T> loadAll() throws IOException, MIException {

		List<T> result = new ArrayList<>();

		HttpGet get = new HttpGet(this.getFullPathToPage(1, pageSize));
		get.addHeader(RestAPIClient.TOKEN_HEADER, this.xTableauAuthToken);
		Document respDoc = restAPIClient.execute(this.httpClient, get);

		// Without a pagination element only the first page is read.
		int pagesNum = 1;

		Elements pagination = respDoc.select("pagination");
		if (pagination != null && !pagination.isEmpty()) {
			int elemsNumber = Integer.parseInt(pagination.first().attr("totalAvailable"));
			log.debug("Elements found: {}", elemsNumber);
			// Ceiling division: 250 items at page size 100 gives 2 + 1 = 3 pages, 200 gives
			// exactly 2, and 0 gives 0 so the loop never runs. A page size of 0 throws
			// ArithmeticException here, and a missing or non-numeric totalAvailable makes parseInt
			// throw NumberFormatException.
			pagesNum = elemsNumber / this.pageSize + (elemsNumber % this.pageSize == 0 ? 0 : 1);
			log.debug("Pages number: {}", pagesNum);
		}

		result.addAll(parseAll(respDoc));

		for (int pageIndex = 2; pageIndex <= pagesNum; pageIndex++) {

			log.debug("Loading page: {}", pageIndex);
			get = new HttpGet(this.getFullPathToPage(pageIndex, pageSize));
			get.addHeader(RestAPIClient.TOKEN_HEADER, this.xTableauAuthToken);
			respDoc = this.restAPIClient.execute(this.httpClient, get);
			result.addAll(parseAll(respDoc));

		}

		return result;

	}

	private List<T> parseAll(Document doc) {

		Elements elements = doc.select(getElementSelector());
		Iterator<Element> elementIterator = elements.iterator();

		List<T> result = new ArrayList<>();

		while (elementIterator.hasNext()) {
			Element currElement = elementIterator.next();
			T currObject = this.parse(currElement);
			result.add(currObject);
		}

		return result;

	}

	protected abstract String getFullPathToPage(int pageNum, int pageSize);

	protected abstract String getElementSelector();

	protected abstract T parse(Element element);

    public String getServerUrl() {
		return this.serverUrl;
	}

}
