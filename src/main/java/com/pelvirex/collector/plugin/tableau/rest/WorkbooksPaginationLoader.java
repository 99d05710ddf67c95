/*
 * Builds the request URL for each page of one user's workbook list on one site, and turns each
 * workbook element of a response into a Workbook. The paging itself is handled by the
 * PaginationLoader base class. The two constructors differ only in whether a page size is passed
 * to that base.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.plugin.tableau.entities.Workbook;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.nodes.Element;

public class WorkbooksPaginationLoader extends PaginationLoader<Workbook> {

    /**
     * Set once by either constructor and placed into every page URL.
     */
    private String siteId;
    private String userId;

    public WorkbooksPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
                                     String siteId, String userId, int pageSize) {
        super(httpClient, xTableauAuthToken, serverUrl,pageSize);
        this.siteId = siteId;
        this.userId = userId;
    }

    public WorkbooksPaginationLoader(CloseableHttpClient httpClient, String xTableauAuthToken, String serverUrl,
                                     String siteId, String userId) {
        super(httpClient, xTableauAuthToken, serverUrl);
        this.siteId = siteId;
        this.userId = userId;
    }

    /**
     * Builds the URL for one page from the server URL, site id, user id, page size and page
     * number. For example, page 3 with size 100 ends in "/workbooks?pageSize=100&pageNumber=3".
     */
    @Override
    protected String getFullPathToPage(int pageNum, int pageSize) {
        return String.format("%s/api/2.0/sites/%s/users/%s/workbooks?pageSize=%s&pageNumber=%s",
                getServerUrl(),
                siteId,
                userId,
                pageSize,
                pageNum);
    }

    @Override
    protected String getElementSelector() {
        return "workbook";
    }

    /**
     * Reads the name and contentUrl attributes, the name of the first nested project element, and
     * the id attribute, which is stored as the guid.
     */
    @Override
    protected Workbook parse(Element element) {
        return new Workbook(
                element.attr("name"),
                element.attr("contentUrl"),
                element.select("project").first().attr("name")).setGuid(element.attr("id"));
    }

}
