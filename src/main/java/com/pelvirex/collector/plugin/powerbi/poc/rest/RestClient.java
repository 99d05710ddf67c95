/*
 * Wraps the Power BI REST API: it gets an OAuth2 access token with the password grant, then sends
 * authenticated GET requests that list workspaces, dashboards, tiles, reports and datasets, and
 * parses each JSON reply with Parser. Every public fetch method calls login first. login asks for
 * a token only once and keeps it in authHeader, which every later request reuses. Each request URL
 * is a relative path placed after the base chosen by getAPIBase. Dashboards and tiles are linked
 * back to their workspace or dashboard so that later calls can build their URLs.
 */
package com.pelvirex.collector.plugin.powerbi.poc.rest;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dashboard;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dataset;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.O2AuthResponse;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Report;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Response;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Tile;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Workspace;
import com.pelvirex.collector.plugin.powerbi.poc.parse.Parser;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.HttpExecutor;
import com.pelvirex.util.http.clientbuilder.MIHttpClients;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to perform API calls
 * 
 */
public class RestClient {
	public final static Logger log = LoggerFactory.getLogger(RestClient.class);

	public final static String LOGIN_ENDPOINT = "https://login.windows.net/common/oauth2/token";
	public final static String LIST_WORKSPACES_ENDPOINT = "https://api.powerbi.com/v1.0/myorg/groups";
	public final static String API_DEFAULT_ENDPOINT = "https://api.powerbi.com/v1.0/myorg";
	/**
	 * The %s takes a workspace GUID, so GUID "abc" gives API_DEFAULT_ENDPOINT + "/groups/abc".
	 */
	public final static String API_CUSTOM_WORKSPACE_ENDPOINT = API_DEFAULT_ENDPOINT + "/groups/%s";

	/**
	 * The first %s is the dashboard id and the second is the tile id; the result goes after
	 * getAPIBase.
	 */
	public final static String TILE_ENDPOINT = "/dashboards/%s/tiles/%s";
	public final static String DASHBOARD_ENDPOINT = "/dashboards/%s";
	public final static String LIST_DASHBOARDS_ENDPOINT = "/dashboards";
	public final static String LIST_TILES_ENDPOINT = "/dashboards/%s/tiles";
	public final static String LIST_REPORTS_ENDPOINT = "/reports";
	public final static String LIST_DATASETS_ENDPOINT = "/datasets";

	public final static String GRANT_TYPE = "password";
	public final static String REDIRECT_URL = "https://collector.example/powerbi/oauth2.php";
	public final static String DEFAULT_RESOURCE = "https://analysis.windows.net/powerbi/api";

	/**
	 * One HTTP client and one executor are created in the constructor and shared by the request
	 * methods.
	 */
	private CloseableHttpClient client;
	private HttpExecutor executor;
	private String user;
	private String password;
	private String clientId;
	/**
	 * Null until login succeeds; once it is set, this class never replaces or clears it, so every
	 * request sends the same bearer token.
	 */
	private Header authHeader;

	public RestClient(String user, String password, String clientId) {
		client = MIHttpClients.getDefault();
		executor = new HttpExecutor();

		this.user = user;
		this.password = password;
		this.clientId = clientId;
	}

	/**
	 * Can be called any number of times: once authHeader holds a value, it returns without
	 * contacting the token endpoint.
	 */
	public void login() throws MIException {
		if (authHeader != null) {
			return;
		}

		log.debug("Login to {} as {}", LOGIN_ENDPOINT, user);

		String token = getToken();
		// The header value has the form "Bearer <token>".
		authHeader = new BasicHeader(HttpHeaders.AUTHORIZATION, String.format("Bearer %s", token));

	}

	/**
	 * Posts the client id, resource, redirect URI, grant type and user credentials as a form to
	 * the token endpoint, and returns the access token from the parsed reply.
	 */
	private String getToken() throws MIException {
		HttpPost post = new HttpPost(LOGIN_ENDPOINT);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("resource", DEFAULT_RESOURCE));
		params.add(new BasicNameValuePair("redirect_uri", REDIRECT_URL));
		params.add(new BasicNameValuePair("grant_type", GRANT_TYPE));
		params.add(new BasicNameValuePair("username", user));
		params.add(new BasicNameValuePair("password", password));

		try {
			// The single-argument form entity uses its default charset, so the catch runs only if
			// that charset is unavailable.
			post.setEntity(new UrlEncodedFormEntity(params));
		} catch (UnsupportedEncodingException e) {
			log.error("Should never happen. {}", e);
			throw new MIRuntimeException(e);
		}

		String respJson = new HttpExecutor().execute(client, post);
		O2AuthResponse o2AuthResp = Parser.parse(respJson, O2AuthResponse.class);
		String token = o2AuthResp.getAccessToken();

		log.debug("Access token received");

		// A null or blank token fails here, before login can build a header from it.
		if (StringUtils.isNullOrWhitespace(token)) {
			throw new MIRuntimeException(String.format("Invalid auth token"));
		}

		return token;
	}

	/**
	 * Get list of workspaces accessible to current user
	 */
	public List<Workspace> getWorkspaces() throws MIException {

		// login must come first because the next steps add authHeader, which is null until login
		// has run.
		login();

		log.debug("Getting list of workspaces");

		HttpGet get = new HttpGet(LIST_WORKSPACES_ENDPOINT);
		get.addHeader(authHeader);

		String workspacesJson = executor.execute(client, get);

		// Reply lists come wrapped in a Response, and getValue returns the items.
		Response<Workspace> resp = Parser.parse(workspacesJson, Parser.WORKSPACES_RESPONSE_TYPE);
		List<Workspace> workspaces = resp.getValue();
		log.debug("Workspaces parsed: {}", workspaces.size());

		return workspaces;

	}

	/**
	 * Get dashboards for workspace
	 */
	public List<Dashboard> getDashboards(Workspace workspace) throws MIException {

		login();

		log.debug("Getting list of dashboards");

		String endpoint = getAPIBase(workspace) + LIST_DASHBOARDS_ENDPOINT;

		HttpGet get = new HttpGet(endpoint);
		get.addHeader(authHeader);

		String dashboardsJson = executor.execute(client, get);
		Response<Dashboard> resp = Parser.parse(dashboardsJson, Parser.DASHBOARDS_RESPONSE_TYPE);
		List<Dashboard> dashboards = resp.getValue();
		// Each dashboard stores its workspace so that getTiles can later rebuild the
		// workspace-scoped URL from the dashboard alone.
		for (Dashboard dashboard : dashboards) {
			dashboard.setWorkspace(workspace);
		}
		log.debug("Dashboards parsed: {}", dashboards.size());

		return dashboards;
	}

	/**
	 * Get list of tiles on the dashboard
	 */
	public List<Tile> getTiles(Dashboard dashboard) throws MIException {

		login();

		log.debug("Getting list of tiles on dashboard '{}'", dashboard.getTitle());

		// With dashboard GUID "d1" in workspace "w1", the URL becomes
		// ".../myorg/groups/w1/dashboards/d1/tiles".
		String tilesEndpoint = String.format(LIST_TILES_ENDPOINT, dashboard.getGuid());
		tilesEndpoint = getAPIBase(dashboard.getWorkspace()) + tilesEndpoint;

		HttpGet get = new HttpGet(tilesEndpoint);
		get.addHeader(authHeader);

		String tilesJson = executor.execute(client, get);

		Response<Tile> resp = Parser.parse(tilesJson, Parser.TILES_RESPONSE_TYPE);
		List<Tile> tiles = resp.getValue();

		List<Tile> detailedTiles = new ArrayList<>();
		// Each tile from the list is fetched again one by one. A tile whose request or parse
		// throws is logged and left out, so the returned list can be shorter than the listed one.
		for (Tile t : tiles) {
			try {
				// The parent must be set before getTile, which reads the dashboard GUID through
				// it. The fresh copy is parsed without a parent, so it is linked again.
				Tile fullTile = getTile(t.setParent(dashboard));
				fullTile.setParent(dashboard);

				detailedTiles.add(fullTile);
			}
			catch (Exception e) {
				log.error("Cannot parse Tile. Tile skipped. Reason: {}", e.getMessage());
			}
		}

		log.debug("Tiles parsed: {}", detailedTiles.size());

		return detailedTiles;
	}

	/**
	 * Get single tile
	 */
	public Tile getTile(Tile tile) throws MIException {

		login();

		log.debug("Getting details of tile '{}'", tile.getTitle());

		// The workspace, dashboard GUID and tile GUID all come from the tile passed in, so its
		// parent must already be set.
		Tile resp = getTileByIds(tile.getWorkspace(), tile.getParent().getGuid(), tile.getGuid());

		log.debug("Tile info: {}", resp);

		return resp;
	}

	/**
	 * A null workspace, or one with a blank GUID, sends the request to the default root and not to
	 * a group URL.
	 */
	public Tile getTileByIds(Workspace workspace, String dashboardId, String tileId) throws MIException {

		login();

		log.debug("Getting tile with ID '{}'", tileId);
		String tileEndpoint = String.format(TILE_ENDPOINT, dashboardId, tileId);
		tileEndpoint = getAPIBase(workspace) + tileEndpoint;

		HttpGet get = new HttpGet(tileEndpoint);
		get.addHeader(authHeader);

		String tilesJson = executor.execute(client, get);

		Tile resp = Parser.parse(tilesJson, Tile.class);
		return resp;
	}

	public Dashboard getDashboardById(String dashboardId) throws MIException {
		login();

		log.debug("Getting dashboard by id {}", dashboardId);

		// Passing null always selects the default root, so this looks the id up without a
		// workspace group in the path.
		HttpGet get = new HttpGet(getAPIBase(null) + String.format(DASHBOARD_ENDPOINT, dashboardId));
		get.addHeader(authHeader);

		String dashboardJson = executor.execute(client, get);
		Dashboard dashboard = Parser.parse(dashboardJson, Dashboard.class);

		log.debug("Dashboard {} loaded", dashboard.getTitle());

		return dashboard;
	}

	public List<Report> getReports(Workspace workspace) throws MIException {
		login();

		log.debug("Getting list of reports");

		String endpoint = getAPIBase(workspace) + LIST_REPORTS_ENDPOINT;

		HttpGet get = new HttpGet(endpoint);
		get.addHeader(authHeader);

		String tilesJson = executor.execute(client, get);

		Response<Report> resp = Parser.parse(tilesJson, Parser.REPORTS_RESPONSE_TYPE);
		List<Report> reports = resp.getValue();

		log.debug("Reports parsed: {}", reports.size());

		return reports;
	}

	public List<Dataset> getDatasets(Workspace workspace) throws MIException {
		login();

		log.debug("Getting list of datasets");

		String endpoint = getAPIBase(workspace) + LIST_DATASETS_ENDPOINT;

		HttpGet get = new HttpGet(endpoint);
		get.addHeader(authHeader);

		String datasetsJson = executor.execute(client, get);

		Response<Dataset> resp = Parser.parse(datasetsJson, Parser.DATASETS_RESPONSE_TYPE);
		List<Dataset> datasets = resp.getValue();

		log.debug("Datasets parsed: {}", datasets.size());

		return datasets;
	}

	/**
	 * Returns the group URL only when the workspace exists and its GUID is not blank; otherwise it
	 * returns API_DEFAULT_ENDPOINT.
	 */
	private static String getAPIBase(Workspace workspace) {
		return (workspace != null && !StringUtils.isNullOrWhitespace(workspace.getGuid()))
			? String.format(API_CUSTOM_WORKSPACE_ENDPOINT, workspace.getGuid())
			: API_DEFAULT_ENDPOINT;
	}

}
