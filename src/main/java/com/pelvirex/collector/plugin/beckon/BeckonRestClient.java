/*
 * Calls the service's REST API with the API key sent as a bearer token. It lists charts as JSON,
 * checks connectivity with that same listing request, and streams one chart's data as CSV. Each
 * URL is built from the account path in settings, and one HTTP client and executor serve every
 * call on an instance.
 */
package com.pelvirex.collector.plugin.beckon;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.beckon.entity.BeckonChart;
import com.pelvirex.util.WebClients;
import com.pelvirex.util.http.HttpExecutor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeckonRestClient {
	private static final Logger log = LoggerFactory.getLogger(BeckonRestClient.class);

	private HttpExecutor httpExecutor;
	private BeckonSettings settings;
	private CloseableHttpClient httpClient;

	/**
	 * Both templates take the account path first. The data template also takes the chart id parsed
	 * from the external report id.
	 */
	private static final String GET_CHARTS_TEMPLATE = "https://api.beckon.com/%s/charts";
	private static final String GET_CHART_DATA_TEMPLATE = "https://api.beckon.com/%s/charts/%s/data";

	/**
	 * The vendor media type selects the versioned JSON format for the chart list.
	 */
	private static final Header ACCEPT_BECKON_JSON = new BasicHeader("Accept",
			"application/vnd.beckon.v1+json");
	private static final Header ACCEPT_JSON = new BasicHeader("Accept",
			"application/json");
	private static final Header ACCEPT_CSV = new BasicHeader("Accept",
			"text/csv");

	public BeckonRestClient(BeckonSettings settings) {
		this.settings = settings;
		this.httpClient = WebClients.getDefault();
		this.httpExecutor = new HttpExecutor();
	}

	/**
	 * Only status 200 counts as success. Any other code throws an unchecked exception, so this
	 * method never returns false.
	 */
	public boolean testConnection() throws MIException {
		String getChartsUrl = String.format(GET_CHARTS_TEMPLATE, settings.getAccountUrl());
		HttpGet getCharts = new HttpGet(getChartsUrl);
		getCharts.addHeader(settings.getAuthHeader());
		getCharts.addHeader(ACCEPT_BECKON_JSON);

		int responseCode = httpExecutor.executeForResponseCode(httpClient, getCharts);
		if (responseCode == 200)
			return true;
		else
			throw new MIRuntimeException(String.format("Connection test failed. Response code %s", responseCode));
	}

	public List<BeckonChart> getCharts() throws MIException {
		String getChartsUrl = String.format(GET_CHARTS_TEMPLATE, settings.getAccountUrl());
		HttpGet getCharts = new HttpGet(getChartsUrl);
		getCharts.addHeader(settings.getAuthHeader());
		getCharts.addHeader(ACCEPT_BECKON_JSON);
		String respStr = httpExecutor.execute(httpClient, getCharts);
		// A TypeToken is needed because a generic list type cannot be given as a plain class; Gson
		// then builds chart objects from the JSON array.
		List<BeckonChart> charts = new Gson().fromJson(respStr, new TypeToken<ArrayList<BeckonChart>>() {}.getType());
		log.debug("Parsed {} Beckon Chart(s)", charts.size());
		return charts;
	}

	/**
	 * The chart id comes from the settings, not a parameter. The returned stream is the response
	 * body that the plugin's CSV parser reads.
	 */
	public InputStream getChartCSV() throws MIException {
		String getChartDataUrl = String.format(GET_CHART_DATA_TEMPLATE, settings.getAccountUrl(), settings.getExternalReportId());
		HttpGet getData = new HttpGet(getChartDataUrl);
		getData.addHeader(settings.getAuthHeader());
		getData.addHeader(ACCEPT_CSV);

		return httpExecutor.executeForStream(httpClient, getData);
	}
}
