package com.pelvirex.collector.plugin.web;

import com.pelvirex.collector.daemon.HttpManager;
import com.pelvirex.collector.plugin.PluginParameter;
import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.WebClients;

import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryPlugin which makes web service calls
 * as defined by a particular query.
 * Can be used as-is if your query/request
 * fully defines your request
 */
@Plugin("webservice")
public class WebQuery extends QueryPlugin {
	private static Logger logger = LoggerFactory.getLogger(WebQuery.class);
	public static final String pluginName = "webservice";
	public static final String pluginVersion = "CORE v0.3";
	/**
	 * Parameter descriptions reported by getPluginParameters; this array is shared by every
	 * instance because it is static.
	 */
	private static PluginParameter[] params = new PluginParameter[] {
					new PluginParameter("ssl_verify_cert", "Whether or not to verify SSL CA Certificates ('true' or 'false')", "Set this to 'true' when the remote host's peer certificate should be verified before connecting. See also ssl_ca_cert_file option when setting this to true."),
					new PluginParameter("ssl_ca_cert_file", "path to the SSL CA Certificate file that should be used.", "Set to a valid path of an SSL PEM formatted Certifiacte Authority file so that the remote host's SSL certificate can be properly verified."),
					new PluginParameter("method", "POST", true, "The HTTP method to use: POST, or GET", "The HTTP method to use: POST, or GET")
	};
	
	@Override
	public QueryResponse executeQuery(QueryRequest request) {
		// Certificate checking and trusting self-signed certificates are always opposite: with
		// ssl_verify_cert false, the client context trusts self-signed certificates and skips
		// verification.
		boolean verifyCert = request.getBooleanPluginProperty("ssl_verify_cert");
		boolean trustSelfSigned = !verifyCert;
		HttpClientBuilder builder = WebClients.defaultBuilder(
						WebClients.defaultContext(trustSelfSigned),
						verifyCert);
		// Basic credentials are offered for any host and realm (AuthScope.ANY), so the server may
		// challenge for them at any redirect target too.
		if (request.hasAuthParams()) {
			CredentialsProvider creds = new BasicCredentialsProvider();
			creds.setCredentials(AuthScope.ANY, 
								new UsernamePasswordCredentials(request.getUsername(), 
																request.getPassword()));
			builder.setDefaultCredentialsProvider(creds);
		}

		try (CloseableHttpClient client = builder.build()) {
			// The query text must be an absolute URL; a malformed one throws URISyntaxException,
			// which the general catch below turns into an error response.
			URI uri = new URI(request.getQuery());
			String queryString = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			if (uri.getRawQuery() != null && request.hasVariables()) {
				// replace bind variables in the query string, ala SQL
				Pattern p = request.getVariablePattern();
				Matcher m = p.matcher(uri.getRawQuery());
				logger.debug("Matching {} against {}", p, uri.getRawQuery());
				// Each ":name" token in the raw query string is replaced by the URL-encoded value
				// of the matching query parameter, and unknown names stay as they are. For
				// example, "?id=:id&x=1" with id = "a b" becomes "?id=a+b&x=1".
				while (m.find()) {
					String var = m.group(1);
					if (request.getQueryParams().containsKey(var)) {
						String val = request.getQueryParams().get(var).getStringValue();
						val = URLEncoder.encode(val, "UTF-8");
						queryString = queryString.replaceFirst(":" + var, val);
					}
				}
			}
			// Test requests get an extra test=1 parameter, appended with "&" only when a query
			// string already exists.
			if (request.isTest()) {
				queryString = queryString.isEmpty() ? "test=1" : queryString + "&test=1";
			}
			
			if (queryString != null && !queryString.equals("") && !queryString.equals(uri.getRawQuery())) {
				// replace the query string
				uri = URI.create(uri.getRawQuery() == null ? request.getQuery() + "?" + queryString
						: request.getQuery().replaceFirst("\\?.*$", "?" + queryString));
			}
			logger.debug("POSTING to {}", uri);
			HttpPost post = new HttpPost(uri);
			
			// create REST request
			List<NameValuePair> vars = new ArrayList<NameValuePair>(request.getQueryParams().size());
			// The same query parameters are also sent in the POST body, using each value's
			// toString form rather than the URL-encoded string value used above.
			if (request.hasVariables()) {
				for (String name : request.getQueryParams().keySet()) {
					vars.add(new BasicNameValuePair(name, request.getQueryParameterValue(name).toString()));
				}
			}
			// With authMethod "post", the username and password also travel as form fields named
			// by userVar and passVar, which validate defaults to "username" and "password".
			if (request.hasAuthParams() && request.getPluginProperty("authMethod").toLowerCase().equals("post")) {
				vars.add(new BasicNameValuePair(request.getPluginProperty("userVar"), request.getUsername()));
				vars.add(new BasicNameValuePair(request.getPluginProperty("passVar"), request.getPassword()));
			}
			logger.debug("Sending POST vars: {}", vars);
			post.setEntity(new UrlEncodedFormEntity(vars));
			HttpResponse httpResponse = client.execute(post);

			// check the http status code
			int status = httpResponse.getStatusLine().getStatusCode();
			logger.debug("server returned status {}\n", status);
			// Only 200 and 202 count as success; a test request stops here without reading the
			// body.
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_ACCEPTED) {
				if (request.isTest()) {
					return QueryResponse.SUCCESS;  // return success response for test requests
				}
				HttpEntity result = httpResponse.getEntity();
				String resultContent = HttpManager.consumeEntityContent(result);
				logger.debug("Successful return of '{}'", resultContent);

				// When consumeEntityContent yields null, an empty QueryResponse is returned
				// instead of parsing JSON.
				if (resultContent != null) {
					return QueryResponse.fromJson(resultContent);
				} else {
					return new QueryResponse();
				}
			} else {
				// treat any other HTTP status as a failure
				throw new Exception("Web query request failed with " + status + ": " + httpResponse.getStatusLine().getReasonPhrase());
			}
		} catch (ClientProtocolException cpe) {
			// Protocol failures are reported with the root cause's message appended, so the
			// underlying transport error is visible to the caller.
			return new QueryResponse(new Exception("Protocol issue while talking with server: " + cpe + " ,cause: " + ExceptionUtils.getRootCauseMessage(cpe)));
		} catch (Exception e) {
			// This also catches the exception thrown above for a status other than 200 or 202.
			return new QueryResponse(e);
		}
	}
	
	@Override
	public void validate(QueryRequest request) throws IllegalArgumentException {
		Validate.notEmpty(request.getQuery(), "Query must not be empty");
		if (!request.getQuery().startsWith("http")) {
			request.setQuery("http://" + request.getQuery());
		}
		if (request.getPluginProperty("userVar").isEmpty()) {
			request.setPluginProperty("userVar", "username");
		}
		if (request.getPluginProperty("passVar").isEmpty()) {
			request.setPluginProperty("passVar", "password");
		}
	}

	public List<PluginParameter> getPluginParameters() {
		// Arrays.asList returns a fixed-size view backed by the shared static array, so callers
		// cannot add or remove entries.
		return Arrays.asList(params);
	}

	@Override
	public QueryPlugin getInstance(String jobType) {
		// A new instance is returned only for this plugin's own job type; any other type yields
		// null.
		if (jobType.equals(getPluginName())) {
			return new WebQuery();
		} else {
			return null;
		}
	}

}
