/*
 * Uses the service's browser-facing endpoints through a cookie-keeping HTTP client. Login posts
 * the credentials and then loads the account selection page, which leaves session and XSRF cookies
 * in the store. Later requests read the XSRF token back from that store, so login must come first.
 * The token goes in a header for the dashboard list and card fetch, and in the URL query for the
 * data export. Image capture hands the same cookies to a screenshot maker and retries while the
 * browser is unreachable.
 */
package com.pelvirex.collector.plugin.beckon;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.beckon.entity.BeckonCard;
import com.pelvirex.collector.plugin.beckon.entity.BeckonDashboard;
import com.pelvirex.collector.plugin.beckon.phantomjs.ScreenshotMaker;
import com.pelvirex.util.http.HttpExecutor;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeckonWebClient {
	private static final Logger log = LoggerFactory.getLogger(BeckonWebClient.class);

	private HttpExecutor httpExecutor;
	private BeckonSettings settings;
	/**
	 * The client is built over this store, so cookies set by any response stay for later requests
	 * and for the screenshot maker.
	 */
	private CloseableHttpClient httpClient;
	private BasicCookieStore cookieStore;

	private static final String AUTH_URL = "https://app.beckon.com/rest/public/loginx/authenticate";
	private static final String GET_DASHBOARDS_TEMPLATE = "https://app.beckon.com/rest/a/%s/dashboard/list";
	private static final String GET_CARDS_TEMPLATE = "https://app.beckon.com/rest/a/%s/dashboard/%s/fetch";
	private static final String GET_DATA_AGG_TEMPLATE = "https://app.beckon.com/rest/a/%s/dashboard/%s/card/%s/export/aggregate?XSRF-TOKEN=%s";
	/**
	 * Credentials are filled in after JSON escaping, and staySignedIn is fixed to true.
	 */
	private static final String AUTH_TEMPLATE = "{\"credentials\":{\"userEmail\":\"%s\",\"password\":\"%s\"},\"reCaptchaResponseKey\":null,\"staySignedIn\":true}";

	public BeckonWebClient(BeckonSettings settings) {
		this.settings = settings;
		this.cookieStore = new BasicCookieStore();
		this.httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build();
		this.httpExecutor = new HttpExecutor();
	}

	public String login(boolean isTestConnection) throws MIException {
		String version = null;
		// The username and password come from the base settings class.
		String authBody = String.format(AUTH_TEMPLATE, escapeJson(settings.getUsername()), escapeJson(settings.getPassword()));
		HttpPost authPost = new HttpPost(AUTH_URL);

		try {
			authPost.setEntity(new StringEntity(authBody, "application/json","UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The body of the authentication reply is not used. Later calls depend only on the cookies
		// it leaves in the store.
		httpExecutor.execute(httpClient, authPost);

		HttpGet get = new HttpGet("https://app.beckon.com/login/accountselection");
		String resp = httpExecutor.execute(httpClient, get);

		if (isTestConnection) {
			// The pattern captures the text up to the last single quote on the line after
			// applicationVersion. If nothing matches, the result stays null.
			Pattern p = Pattern.compile(".*applicationVersion: '(.*)'.*");
			Matcher m = p.matcher(resp);
			if (m.find()) {
				version = m.group(1);
			}
		}

		return version;
	}

	// Escapes a value for use inside a quoted JSON string
	private static String escapeJson(String value) {
		if (value == null)
			return null;
		// Gson quotes and escapes the value, and the substring drops the surrounding quotes. For
		// example, a"b becomes a\"b.
		String quoted = new Gson().toJson(value);
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Scans every cookie and keeps the value of the last one named XSRF-TOKEN. Returns an empty
	 * string when there is none, and only cookie names are logged.
	 */
	public String getXSRF() {
		String xsrf = "";
		for (Cookie c : cookieStore.getCookies()) {
			log.debug("Cookie: {} =", c.getName());
			if (c.getName().equals("XSRF-TOKEN")) {
				xsrf = c.getValue();
			}
		}

		return xsrf;
	}
	
	public List<BeckonDashboard> getDashboardsList() throws MIException {
		String xsrf = getXSRF();
		HttpGet getDashboards = new HttpGet(String.format(GET_DASHBOARDS_TEMPLATE, settings.getAccountUrl()));
		getDashboards.addHeader("X-XSRF-TOKEN", xsrf);
		getDashboards.addHeader("Accept", "application/json, text/plain, */*");

		String resp = httpExecutor.execute(httpClient, getDashboards);
		List<BeckonDashboard> dashboards = new Gson().fromJson(resp, new TypeToken<ArrayList<BeckonDashboard>>() {}.getType());
		log.debug("Parsed {} Beckon Dashboard(s)", dashboards.size());
		return dashboards;
	}

	/**
	 * The returned dashboard is newly parsed. Each of its cards gets the dashboard passed in as
	 * parent, not the returned object.
	 */
	public BeckonDashboard getCards(BeckonDashboard dashboard) throws MIException {
		String xsrf = getXSRF();
		String getCardsUrl = String.format(GET_CARDS_TEMPLATE, settings.getAccountUrl(), dashboard.getId());
		HttpGet getDashboards = new HttpGet(getCardsUrl);
		getDashboards.addHeader("X-XSRF-TOKEN", xsrf);
		getDashboards.addHeader("Referer", "https://app.beckon.com/" + settings.getAccountUrl() + "/home");
		getDashboards.addHeader("Host", "app.beckon.com");
		getDashboards.addHeader("Accept", "application/json, text/plain, */*");
		String resp = httpExecutor.execute(httpClient, getDashboards);
		log.debug(resp);
		BeckonDashboard res = new Gson().fromJson(resp, BeckonDashboard.class);
		for(BeckonCard card : res.getCards()) {
			card.setParent(dashboard);
		}
		return res;
	}

	/**
	 * Posts an empty filter to the aggregate export endpoint for the configured dashboard and
	 * card, with the token in the query string.
	 */
	public InputStream getData() throws MIException {
		String xsrf = getXSRF();

		String getDataAggUrl = String.format(GET_DATA_AGG_TEMPLATE, settings.getAccountUrl(), settings.getDashboardId(), settings.getExternalReportId(), xsrf);
		HttpPost getDataAgg = new HttpPost(getDataAggUrl);
		getDataAgg.setEntity(getEmptyFilterEntity());
		InputStream resultStream = httpExecutor.executeForStream(httpClient, getDataAgg);

		return resultStream;
	}

	/**
	 * Makes up to retryAttempts tries, each with a new screenshot maker built from the current
	 * cookies. Only an unreachable browser is retried, after a 10 second pause, and any other
	 * exception aborts. With the default of 10, a browser that never answers costs ten tries and
	 * about 100 seconds, and null is returned. A count of zero or less also returns null.
	 */
	public BufferedImage getImage() {
		int attempts = settings.getRetryAttempts();
		BufferedImage image = null;
		while (attempts > 0) {
			ScreenshotMaker maker = new ScreenshotMaker(settings, cookieStore.getCookies());
			try {
				image = maker.pullImage();
				break; // We don't need to make more attempts if we were able to grab an image
			} catch (UnreachableBrowserException e) {
				// Attempt numbers start at 1: with 10 configured and attempts still at 10, this
				// logs 1.
				log.warn("Exception was caught ({}), retrying to collect image. Attempt - {}", e.getMessage(), settings.getRetryAttempts() - attempts + 1);
				attempts--;
				try {
					// wait 10 seconds between attempts
					Thread.sleep(10000);
				} catch (InterruptedException e1) {
					// Restoring the interrupt flag and leaving the loop stops retrying, so null is
					// returned.
					Thread.currentThread().interrupt();
					break;
				}
			} catch (Exception e) {
				throw new MIRuntimeException(e);
			}
		}

		return image;
	}

	/**
	 * Builds a form body with a single filter field that holds an empty JSON object.
	 */
	private static HttpEntity getEmptyFilterEntity() {
		List<NameValuePair> pairs = new ArrayList<>();
		pairs.add(new BasicNameValuePair("filter", "{}"));

		try {
			return new UrlEncodedFormEntity(pairs);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Something weird happen");
		}
	}

}
