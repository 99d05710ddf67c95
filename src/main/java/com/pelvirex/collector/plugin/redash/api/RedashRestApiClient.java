/*
 * Talks to a Redash server over HTTP through one shared Apache client. Its standard cookie spec
 * keeps the session cookie set by the form login, so later requests are authenticated by cookie
 * unless the settings carry a non-blank API key, which is then added as an api_key query
 * parameter. HttpExecutor reads JSON replies to a string and the parser turns them into entities,
 * while CSV results come back as a stream. Once getRedashServerInfo has set the serverInfo field,
 * login sends nothing.
 */
package com.pelvirex.collector.plugin.redash.api;

import com.pelvirex.collector.plugin.redash.RedashSettings;
import com.pelvirex.collector.plugin.redash.client.RedashServerInfo;
import com.pelvirex.collector.plugin.redash.entity.RedashDashboard;
import com.pelvirex.collector.plugin.redash.entity.RedashVisualization;
import com.pelvirex.collector.plugin.redash.parser.JsonRedashEntityParser;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.HttpExecutor;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedashRestApiClient implements RedashApi {

  private static final Logger logger = LoggerFactory.getLogger(RedashRestApiClient.class);

  private static final String LOGIN_ENDPOINT = "/login";
  private static final String SESSION_ENDPOINT = "/api/session";
  private static final String LOGOUT_ENDPOINT = "/logout";
  private static final String DASHBOARDS_ENDPOINT = "/api/dashboards";
  private static final String DASHBOARD_BY_ALIAS_ENDPOINT = "/api/dashboards/%s";
  private static final String DATASET_BY_VISUALIZATION_ENDPOINT = "/api/queries/%s/results.csv";

  private final CloseableHttpClient httpClient;
  private final HttpExecutor executor;
  private final JsonRedashEntityParser parser;

  /**
   * Null until getRedashServerInfo succeeds. Logout does not reset it, so once it is set, login
   * returns without a request for the rest of this instance's life.
   */
  private RedashServerInfo serverInfo;

  public RedashRestApiClient() {
    // The standard cookie spec lets the client store the cookie returned by /login and send it on
    // the later GETs that carry no API key.
    httpClient = HttpClients.custom().setDefaultRequestConfig(
        RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()).build();
    executor = new HttpExecutor();
    parser = new JsonRedashEntityParser();
  }

  @Override
  public void login(RedashSettings settings) throws Exception {
    // A session already exists once the server info has been obtained
    if (serverInfo != null) return;

    String uri = settings.getServer() + LOGIN_ENDPOINT;
    logger.debug("Connecting to {}", uri);
    HttpPost post = new HttpPost(uri);
    String loginString = String.format(
        "email=%s&password=%s", encodeFormValue(settings.getUsername()),
        encodeFormValue(settings.getPassword()));
    HttpEntity postEntity = new StringEntity(loginString);
    post.setEntity(postEntity);
    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
    // The response is closed unread and unchecked, so a rejected login only shows up as a failure
    // on the next call.
    httpClient.execute(post).close();
  }

  @Override
  public RedashServerInfo getRedashServerInfo(RedashSettings settings) throws Exception {
    String uri;
    // With key "k1" and server S this gives "S/api/session?api_key=k1". The key is appended
    // without URL encoding.
    if (viaApiKey(settings.getApiKey()))
      uri = String.format("%s%s?api_key=%s", settings.getServer(), SESSION_ENDPOINT, settings
          .getApiKey());
    else uri = settings.getServer() + SESSION_ENDPOINT;
    logger.debug("Obtaining user session from {}", maskApiKey(uri, settings.getApiKey()));
    HttpGet get = new HttpGet(uri);
    String serverInfoJson = executor.execute(httpClient, get);
    // Storing the result here makes any later login call return early.
    serverInfo = parser.parseServerInfo(serverInfoJson);
    // Servers that report no version are logged as "undefined".
    logger.debug("Version of server - {}", serverInfo.getVersion() != null
        ? serverInfo.getVersion() : "undefined");
    logger.debug("Organization - {}", serverInfo.getOrganizationName());
    return serverInfo;
  }

  @Override
  public List<RedashDashboard> getRedashDashboards(RedashSettings settings) throws Exception {
    String uri;
    if (viaApiKey(settings.getApiKey()))
      uri = String.format("%s%s?api_key=%s", settings.getServer(), DASHBOARDS_ENDPOINT, settings
          .getApiKey());
    else uri = settings.getServer() + DASHBOARDS_ENDPOINT;
    logger.debug("Obtaining dashboards from {}", maskApiKey(uri, settings.getApiKey()));
    HttpGet get = new HttpGet(uri);
    String dashboardsJson = executor.execute(httpClient, get);
    return parser.parseRedashDashboards(dashboardsJson);
  }

  @Override
  public List<RedashVisualization> getRedashVisualizationsByDashboard(
      RedashSettings settings, RedashDashboard dashboard) throws Exception {
    String uri;
    // With key "k1" and alias "sales" this gives "S/api/dashboards/sales?api_key=k1". The alias
    // goes into the path unencoded.
    if (viaApiKey(settings.getApiKey())) {
      String endpoint = String.format(DASHBOARD_BY_ALIAS_ENDPOINT, dashboard.getAlias());
      uri = String.format("%s%s?api_key=%s", settings.getServer(), endpoint, settings.getApiKey());
    }
    else uri = String.format(settings.getServer() + DASHBOARD_BY_ALIAS_ENDPOINT,
        dashboard.getAlias());
    logger.debug("Obtaining visualizations from {}", maskApiKey(uri, settings.getApiKey()));
    HttpGet get = new HttpGet(uri);
    String visualizationsJson = executor.execute(httpClient, get);
    return parser.parseVisualizations(visualizationsJson);
  }

  @Override
  public InputStream getCsvDataForVisualization(RedashSettings settings) throws Exception {
    String uri;
    if (viaApiKey(settings.getApiKey())) {
      // The query id, not the visualization id, fills the path. For example, queryId "34" gives
      // "S/api/queries/34/results.csv".
      String endpoint = String.format(DATASET_BY_VISUALIZATION_ENDPOINT, settings.getQueryId());
      uri = String.format("%s%s?api_key=%s", settings.getServer(), endpoint, settings.getApiKey());
    }
    else uri = String.format(settings.getServer() + DATASET_BY_VISUALIZATION_ENDPOINT,
        settings.getQueryId());
    logger.debug("Obtaining csv stream from {}", maskApiKey(uri, settings.getApiKey()));
    HttpGet get = new HttpGet(uri);
    // The body is returned as a stream instead of being read into a string like the JSON calls.
    return executor.executeForStream(httpClient, get);
  }

  @Override
  public void logout(RedashSettings settings) throws Exception {
    // No API key is added here, so the request relies only on the cookie session.
    String url = settings.getServer() + LOGOUT_ENDPOINT;
    logger.debug("Disconnecting from {}", url);
    HttpGet get = new HttpGet(url);
    // The response is closed unread and unchecked.
    httpClient.execute(get).close();
  }

  private boolean viaApiKey(String apiKey) {
    // A null, empty or whitespace-only key counts as absent, which selects cookie authentication.
    return !StringUtils.isNullOrWhitespace(apiKey);
  }

  // Hides the API key when a request URI is written to the log
  private String maskApiKey(String uri, String apiKey) {
    // Every occurrence of the key is replaced. For example, "S/api/session?api_key=k1" becomes
    // "S/api/session?api_key=***".
    return viaApiKey(apiKey) ? uri.replace(apiKey, "***") : uri;
  }

  private String encodeFormValue(String value) throws Exception {
    // Null passes through unchanged. The "UTF-8" charset name makes URLEncoder percent-encode
    // non-ASCII characters as UTF-8 bytes.
    return value == null ? null : URLEncoder.encode(value, "UTF-8");
  }
}
