/*
 * Signs in to the server's REST API, keeps the resulting token and the site and user ids, and
 * exposes queries for users, workbooks, views, data sources and sites. Every query goes through
 * getXTableauAuthToken, which signs in on first use and then returns the cached token. Site and
 * user ids are filled lazily, either from the sign-in response or by extra lookups. Listings are
 * delegated to PaginationLoader subclasses, which call back into execute on a separate instance of
 * this class; execute sends the request through HttpExecutor and parses the body as XML with
 * jsoup. removeXTableauAuthToken forces a new sign-in on the next call, and logOut closes the HTTP
 * client.
 */
package com.pelvirex.collector.plugin.tableau.rest;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.tableau.entities.DataSource;
import com.pelvirex.collector.plugin.tableau.entities.User;
import com.pelvirex.collector.plugin.tableau.entities.View;
import com.pelvirex.collector.plugin.tableau.entities.Workbook;
import com.pelvirex.collector.plugin.tableau.httpclient.HttpUrlConnectionClient;
import com.pelvirex.collector.plugin.tableau.pluginclient.TableauConnectionProfile;
import com.pelvirex.collector.plugin.tableau.settings.TableauHttpClientParameters;
import com.pelvirex.collector.plugin.tableau.settings.TableauQueryParameters;
import com.pelvirex.collector.plugin.tableau.util.TableauHttpErrorHandler;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.HttpExecutor;
import com.pelvirex.util.http.clientbuilder.MIHttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestAPIClient {

    // logger instance
    private final static Logger log = LoggerFactory.getLogger(RestAPIClient.class);
    // SignIn outcome
    public static final String TOKEN_HEADER = "X-Tableau-Auth";
    /**
     * Filled by sign-in; siteId and userId may also be filled later by getSiteId and getUserId.
     */
    private String xTableauAuthToken, siteId, siteContentUrl, userId;
    // httpClient
    private CloseableHttpClient httpClient;
    // http exec
    private HttpExecutor httpExecutor;
    // connection profile
    private TableauConnectionProfile connectionProfile;

    /**
     * Builds its own HTTP client from the given parameters; the error handler carries the external
     * report id.
     */
    public RestAPIClient(TableauConnectionProfile connectionProfile, TableauHttpClientParameters httpClientParameters, String externalReportId) {

        this.connectionProfile = connectionProfile;
        this.httpClient = MIHttpClients.createByHttpParams(httpClientParameters);
        TableauHttpErrorHandler errorHandler = new TableauHttpErrorHandler();
        errorHandler.setExternalReportId(externalReportId);
        this.httpExecutor = new HttpExecutor(errorHandler);

    }

    /**
     * Leaves the profile and HTTP client null, so only execute, executeRequest and
     * executeAndGetStream are usable, with the client passed in by the caller; PaginationLoader
     * creates instances this way.
     */
    public RestAPIClient() {
        this.httpExecutor = new HttpExecutor(new TableauHttpErrorHandler());
    }

    // Global signin method
    public void logIn() throws IOException, MIException {

        this.getXTableauAuthToken();
        log.debug("Authorization via REST API was successful");

    }

    /**
     * Closes only the HTTP client; the cached token and ids stay set, and a close failure is
     * logged rather than thrown.
     */
    public void logOut() {

        if (this.httpClient != null) {
            try {
                this.httpClient.close();
            } catch (IOException e) {
                log.warn("Could not close http client, {}", e.getMessage());
            }
        }

    }

    public String getXTableauAuthToken() throws IOException, MIException {

        // The site content URL is XML-escaped because it is inserted into the sign-in XML body.
        return getXTableauAuthToken(StringEscapeUtils.escapeXml(this.connectionProfile.getSite()));

    }

    public String getXTableauAuthToken(String currentSite) throws IOException, MIException {

        // Credentials are XML-escaped before going into the body, and are also URL-encoded when
        // the client is an HttpUrlConnectionClient.
        String useraname = StringEscapeUtils.escapeXml(this.connectionProfile.getUsername());
        String password = StringEscapeUtils.escapeXml(this.connectionProfile.getPassword());

        // Signs in only when no token is cached; a cached token is returned whatever currentSite
        // is passed, so switching sites needs removeXTableauAuthToken first.
        if (xTableauAuthToken == null) {

            // generate signin body
            String signInBody = "<tsRequest>"
                    + "<credentials name=\"%s\" password=\"%s\">"
                    + "<site contentUrl=\"%s\" /></credentials></tsRequest>";

            // encode url if it's url connection
            if (this.httpClient instanceof HttpUrlConnectionClient) {
                password = URLEncoder.encode(password, "UTF-8");
                useraname = URLEncoder.encode(useraname, "UTF-8");
            }

            // The site value is inserted as given, escaped only where the caller did so.
            signInBody = String.format(signInBody, useraname, password, currentSite);
            String url = String.format("%s/api/2.0/auth/signin",
                    connectionProfile.getServer());

            HttpPost post = new HttpPost(url);
            post.setEntity(new ByteArrayEntity(signInBody.getBytes("UTF-8")));

            // execute
            Document respDoc = execute(this.httpClient, post);

            // The site and user elements are optional here: when they are missing, siteId and
            // userId keep their old values and are looked up later by getSiteId and getUserId.
            Element site = respDoc.select("site").first();
            if (site != null) {
                siteContentUrl = site.attr("contentUrl");
                siteId = site.attr("id");
            }

            Element user = respDoc.select("user").first();
            if (user != null)
                userId = user.attr("id");

            // The token is stored last, so if any earlier step throws, the token stays null and
            // the next call signs in again. A response without a credentials element makes first()
            // return null, and this line then throws NullPointerException.
            xTableauAuthToken = respDoc.select("credentials").first().attr("token");
            log.debug("SignIn success. Info: userId='{}', siteId='{}'", userId, siteId);

        }

        return xTableauAuthToken;

    }

    public String getSiteId() throws IOException, MIException {

        // Sign-in usually sets siteId; the lookup by content URL runs only when it is null or
        // blank.
        if (StringUtils.isNullOrWhitespace(siteId))
            this.siteId = getSiteIdByContentUrl();

        return this.siteId;

    }

    private String getSiteIdByContentUrl() throws IOException, MIException {

        log.debug("Getting site id for '{}'", this.siteContentUrl);

        // Looks the site up by the content URL saved at sign-in.
        String url = String.format("%s/api/2.0/sites/%s?key=contentUrl",
                this.connectionProfile.getServer(), siteContentUrl);

        HttpGet get = new HttpGet(url);
        get.addHeader(TOKEN_HEADER, getXTableauAuthToken());

        Document respDoc = execute(this.httpClient, get);
        return respDoc.select("site").first().attr("id");

    }

    public String getUserId() throws IOException, MIException {

        // Resolved lazily by listing all users on the site and matching the profile's username.
        if (StringUtils.isNullOrWhitespace(this.userId))
            this.userId = getUserBySiteAndName().getId();

        return this.userId;

    }

    private User getUserBySiteAndName() throws IOException, MIException {

        log.debug("Getting user by name '{}'", this.connectionProfile.getUsername(), getSiteId());

        List<User> users = getUserBySite();

        for (User user : users) {

            // The first user whose name equals the profile username is returned; if none matches,
            // a RuntimeException follows.
            if (StringUtils.equals(user.getName(), this.connectionProfile.getUsername()))
                return user;

        }

        throw new RuntimeException(String.format("User '%s' not found on site '%s'. Check your credentials.",
                this.connectionProfile.getUsername(), this.connectionProfile.getSite()));

    }

    public List<User> getUserBySite() throws IOException, MIException {

        log.debug("Getting users from site '{}'", this.connectionProfile.getUsername(), getSiteId());

        // getSiteId may itself issue a request if the site id is not known yet.
        UsersPaginationLoader usersLoader = new UsersPaginationLoader(this.httpClient, getXTableauAuthToken(),
                this.connectionProfile.getServer(), getSiteId());
        List<User> users = usersLoader.loadAll();

        log.debug("Found users: {}", users.size());

        return users;

    }

    public List<Workbook> getWorkbooks(TableauQueryParameters queryParameters) throws IOException, MIException {

        // Arguments are evaluated left to right, so sign-in happens before getSiteId and
        // getUserId, which rely on its results and may each trigger their own lookup before any
        // workbook page is fetched.
        WorkbooksPaginationLoader workbooksLoader = new WorkbooksPaginationLoader(this.httpClient,
                getXTableauAuthToken(), this.connectionProfile.getServer(), getSiteId(), this.getUserId());

        List<Workbook> workbooks = workbooksLoader.loadAll();

        log.debug("Workbooks loaded: {}", workbooks.size());

        // Filter by projects
        if (queryParameters.getProjects() == null || queryParameters.getProjects().empty()) {
            log.debug("Workbooks found: {}", workbooks.size());
            return workbooks;
        }

        List<Workbook> filteredWorkbooks = new ArrayList<>();
        MultiPattern multiPattern = queryParameters.getProjects();
        for (Workbook workbook : workbooks) {
            if (multiPattern.matchesAny(workbook.getProjectName()))
                filteredWorkbooks.add(workbook);
        }

        log.debug("Workbooks found: {}", filteredWorkbooks.size());

        // Throws only when workbooks exist but none matched: 5 workbooks with none in a listed
        // project give a RuntimeException, while 0 workbooks give an empty list.
        if (!workbooks.isEmpty() && filteredWorkbooks.isEmpty())
            throw new RuntimeException("No workbook corresponds to specified projects. Check your project parameter");

        return filteredWorkbooks;

    }

    public List<View> getViewsByWorkbooks(List<Workbook> workbooks) throws IOException, MIException {

        log.debug("Loading views");

        List<View> views = new ArrayList<>();

        for (Workbook workbook : workbooks) {

            // Reads the siteId field directly, not getSiteId, so the site id must already be set
            // by sign-in or an earlier getSiteId call. Each workbook gets its own loader and its
            // own page requests.
            ViewsForWorkbookPaginationLoader viewsLoader = new ViewsForWorkbookPaginationLoader(this.httpClient,
                    getXTableauAuthToken(), this.connectionProfile.getServer(), this.siteId, workbook);
            views.addAll(viewsLoader.loadAll());

        }

        log.debug("Views loaded: {}", views.size());

        return views;

    }

    public List<View> getViewsBySite() throws IOException, MIException {

        log.debug("Loading views");

        // Also relies on the siteId field already being set.
        ViewsForSitePaginationLoader viewsLoader = new ViewsForSitePaginationLoader(this.httpClient,
                getXTableauAuthToken(), this.connectionProfile.getServer(), this.siteId);
        List<View> views = viewsLoader.loadAll();

        log.debug("Views loaded: {}", views.size());

        return views;

    }

    public List<DataSource> getDataSourcesByWorkbook(String workbookId) throws IOException, MIException {

        DataSourcesForWorkbookLoader dataSourcesLoader = new DataSourcesForWorkbookLoader(this.httpClient,
                getXTableauAuthToken(), this.connectionProfile.getServer(), this.siteId, workbookId);
        List<DataSource> dataSources = dataSourcesLoader.loadAll();

        log.debug("DataSources loaded: {}", dataSources.size());

        return dataSources;
    }

    public DataSource queryDataSource(String dataSourceId) throws IOException, MIException {
        DataSourceLoader dataSourceLoader = new DataSourceLoader(this.httpClient, getXTableauAuthToken(), this.connectionProfile.getServer(), this.siteId, dataSourceId);
        List<DataSource> dataSources = dataSourceLoader.loadAll();
        // If the response holds no datasource element, the list is empty and get(0) throws
        // IndexOutOfBoundsException; if it holds several, only the first is returned.
        return dataSources.get(0); // would be only one dataset selected by request
    }

    public org.jsoup.nodes.Document execute(CloseableHttpClient httpClient, HttpUriRequest req) throws IOException, MIException {

        String respBody = executeRequest(httpClient, req);
        // Parsed with jsoup's XML parser so the response keeps its XML structure rather than being
        // normalised as HTML; callers select elements such as site, user and credentials from it.
        org.jsoup.nodes.Document respDoc = Jsoup.parse(respBody, "", Parser.xmlParser());
        return respDoc;

    }

    public String executeRequest(CloseableHttpClient httpClient, HttpUriRequest req) throws IOException, MIException {

        log.debug("Execute {} request to {}", req.getMethod(), req.getURI());
        String out;
        try {
            // An MIException is logged and rethrown unchanged; the full body is logged only at
            // trace level.
            out = httpExecutor.execute(httpClient, req);
        } catch (MIException e) {
            log.error("Could not execute http request. Message - {}", e.getMessage());
            throw e;
        }
        log.trace("Full Response: {}", out);
        return out;

    }

    public InputStream executeAndGetStream(CloseableHttpClient httpClient, HttpUriRequest req)
            throws IOException, MIException {

        log.debug("Execute {} request for stream to {}", req.getMethod(), req.getURI());
        try {
            return httpExecutor.executeForStream(httpClient, req);
        } catch (MIException e) {
            // Unlike executeRequest, an MIException here is wrapped in the unchecked
            // MIRuntimeException.
            throw new MIRuntimeException(e);
        }

    }

    public Map<String, String> getSites() {
        Map<String, String> sitesNameIdPair = new HashMap<>();

        String xTableauAuthToken = null;

        try {
            // Signs in with an empty site string, but if a token is already cached it is reused
            // instead. Any failure, including IOException, becomes an MIRuntimeException.
            xTableauAuthToken = getXTableauAuthToken("");
        } catch (Exception e) {
            log.error("updating XTableauAuthToken failed, {}", e.getMessage());
            throw new MIRuntimeException("Unexpected login response. Check your credentials and site");
        }

        if (StringUtils.isNullOrWhitespace(xTableauAuthToken)) {
            throw new MIRuntimeException("Authorization token is incorrect");
        }

        log.debug("Getting site id for '{}'", this.siteContentUrl);

        String serverSitesUrl = String.format("%s/api/2.0/sites", this.connectionProfile.getServer());

        HttpGet get = new HttpGet(serverSitesUrl);
        get.addHeader(TOKEN_HEADER, xTableauAuthToken);

        Document respDoc = null;
        try {
            respDoc = execute(this.httpClient, get);
        } catch (Exception e) {
            log.error("getting list of sites failed, {}", e.getMessage());
            throw new MIRuntimeException("getting list of sites failed, " + e.getMessage());
        }
        Elements elements = respDoc.select("site");

        // Maps site name to content URL; when sites share a name, only the last one seen is kept.
        for (Element element : elements) {
            sitesNameIdPair.put(element.attr("name"), element.attr("contenturl"));
        }

        return sitesNameIdPair;
    }

    public void removeXTableauAuthToken() {
        // The next call to getXTableauAuthToken signs in again; siteId, siteContentUrl and userId
        // are not cleared.
        this.xTableauAuthToken = null;
    }
}
