/*
 * Holds the image plugin's settings and turns them into the string form posted to the render
 * service. Injected properties and parsed query-spec headers fill the fields. parseExtraFields
 * then takes the URL from the request and builds the authenticator JSON, and the getters expose
 * each render parameter as a string.
 */
package com.pelvirex.collector.plugin.image;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.util.Config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageSettings extends PluginSettings {

  private static Logger logger = LoggerFactory.getLogger(ImageSettings.class);

  static final String DEFAULT_PORT = "443";
  static final String DEFAULT_SERVICE = "https://localhost:" + DEFAULT_PORT;
  /**
   * For each entry, RenderClient looks up a getter declared directly on this class, named get plus
   * the capitalized entry, and casts its result to String, so each entry needs such a getter;
   * "height" maps to getHeight.
   */
  static final String[] renderParams = {"event", "selector", "uncached", "authenticators", "timeout", "height",
      "width", "source", "url"};

  @Property("endpoint")
  String endpoint = DEFAULT_SERVICE;

  @Property("authMethod")
  @Validate(regex="^(noauth|basic|header|oauth2)?")
  String authMethod = "noauth";

  @Property("timeout")
  @Validate(min=0)
  int timeout;

  @Property("event")
  String event;

  @Property("selector")
  String selector;

  @Property("uncached")
  boolean uncached;

  @Property("url")
  String url;

  @Property("source")
  boolean source;

  @Property("auth_token")
  String oauthToken;

  Map<String,String> headers = new HashMap<>();

  Map<String, Object> authenticator = new HashMap<>();

  /**
   * Stays this noauth JSON until parseAuthenticators replaces it.
   */
  private String authenticators = "{\"name\":\"noauth\",\"params\":\"\"}";

  public ImageSettings() {
    super(Arrays.asList(renderParams));
  }

  @Override
  public void parseExtraFields(QueryRequest request) throws Exception {
    logger.debug("Parsing extra fields");
    // The URL is set before the authenticators are built; parseAuthenticators reads authMethod,
    // oauthToken and headers, so those must already be filled.
    if (request.getUri() != null && !request.getUri().isEmpty()) {
      url = request.getUri();
      parseAuthenticators(request);
    } else {
      throw new IllegalArgumentException("A URI must be available.");
    }
  }

  /**
   * Splits "Name: value" at the first colon; for " X-Key : abc " the groups are "X-Key " and "abc ",
   * since the greedy groups keep trailing spaces, so they are trimmed before use.
   */
  private static Pattern header_re = Pattern.compile("^\\s*([^:]+)\\s*:\\s*(.*)\\s*$");
  @Override
  public void parseExtraQuerySpec(String... parts) {
    // Only names starting with auth_header, in any case, add a header: for ("AUTH_HEADER_1",
    // "X-Key: abc") headers gains X-Key=abc, a repeated name overwrites the earlier value, and
    // other names are ignored.
    String var = parts[0].toLowerCase();
    if (var.startsWith("auth_header")) {
      Matcher m = header_re.matcher(parts[1]);
      if (!m.matches()) {
        throw new IllegalArgumentException("Invalid header syntax: "+parts[1]);
      }
      headers.put(m.group(1).trim(), m.group(2).trim());
    }
  }

  private void parseAuthenticators(QueryRequest request) {
    Map<String, Object> params = new HashMap<>();
//  NoAuth is default
    switch(authMethod) {
      case "basic":
        params.put("username", request.getUsername());
        params.put("password", request.getPassword());
        break;
      case "oauth":
      case "oauth2":
        params.put("token", oauthToken);
        break;
      case "header":
      case "custom_header":
      case "headers":
        params.put("headers", headers);
        break;
      case "":
      case "noauth":
      default:
    }
    // With authMethod "oauth2" and token "t" this yields JSON such as
    // {"name":"oauth2","params":{"token":"t"}}; noauth gives an empty params object rather than
    // the default's empty string.
    authenticator = new HashMap<>();
    authenticator.put("name",authMethod);
    authenticator.put("params", params == null ? "" : params);
     authenticators = Config.gson.toJson(authenticator);
  }

  public String getUrl() {
    return url;
  }

  public URI getRenderEndpoint() {
    try {
      return new URI(endpoint+"/render");
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid render endpoint: "+endpoint);
    }
  }

  public String getHeight() {
    return Integer.toString(getImageHeight());
  }

  public String getWidth() {
    return Integer.toString(getImageWidth());
  }

  public String getSelector() {
    return selector;
  }

  public String getTimeout() {
    return Integer.toString(timeout);
  }

  /**
   * Booleans are sent as Y or N; getSource follows the same rule.
   */
  public String getUncached() {
    return uncached?"Y":"N";
  }

  public String getEvent() {
    return event;
  }

  public String getAuthenticators() {
    return authenticators;
  }

  public String getSource() {
    return source?"Y":"N";
  }
}
