/*
 * Wraps two Google Analytics API clients behind one service built from plugin settings. create
 * builds one HTTP transport, JSON factory and access-token credential and gives the same ones to
 * both clients. Connecting, listing objects, filters and segments go to the management client.
 * Data requests and non-segment filter values go to the reporting client, with the report id and
 * request parameters read from the settings on each call.
 */
package com.pelvirex.collector.plugin.googleanalytics.service;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.googleanalytics.GoogleAnalyticsSettings;
import com.pelvirex.collector.plugin.googleanalytics.entities.FieldsInfo;
import com.pelvirex.collector.plugin.googleanalytics.entities.GASegment;
import com.pelvirex.collector.plugin.googleanalytics.pluginClient.AnalyticsApiClient;
import com.pelvirex.collector.plugin.googleanalytics.pluginClient.AnalyticsReportingApiClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoogleAnalyticsService {
	
	private static final Logger logger = LoggerFactory.getLogger(GoogleAnalyticsService.class);
	
	AnalyticsReportingApiClient reportingApiClient;
	AnalyticsApiClient apiClient;
	GoogleAnalyticsSettings settings;
	
	public GoogleAnalyticsService(AnalyticsReportingApiClient reportingApiClient, AnalyticsApiClient apiClient, GoogleAnalyticsSettings settings) {
		this.reportingApiClient = reportingApiClient;
		this.apiClient = apiClient;
		this.settings = settings;
	}
	
	/**
	 * Failure to build the transport is rethrown as an unchecked MIRuntimeException carrying the
	 * cause's message, so callers get no service and no checked exception.
	 */
	public static GoogleAnalyticsService create (GoogleAnalyticsSettings settings) {

		NetHttpTransport httpTransport = null;
		JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

		try {
			httpTransport = GoogleNetHttpTransport.newTrustedTransport();
		} catch (Exception e) {
			logger.error("init GoogleAnalyticsService failed :{} ", e.getMessage());
			throw new MIRuntimeException("init GoogleAnalyticsService failed " + e.getMessage());
		}

		GoogleCredential credential = new GoogleCredential.Builder()
				.setTransport(httpTransport)
				.setJsonFactory(jsonFactory)
				.setClientSecrets(settings.getClientId(),
						settings.getClientSecret())
				.build();
		// Requests authenticate with the access token taken straight from the settings.
		credential.setAccessToken(settings.getAccessToken());

		AnalyticsReportingApiClient reportingApiClient = new AnalyticsReportingApiClient(
				httpTransport, jsonFactory, credential);
		AnalyticsApiClient apiClient = new AnalyticsApiClient(httpTransport,
				jsonFactory, credential);
		
		// The management client is handed to FieldsInfo through a static method, before the
		// service object itself exists.
		FieldsInfo.setApiClient(apiClient);
		
		return new GoogleAnalyticsService(reportingApiClient, apiClient, settings);
	}
	
	public BIServerInfo connect() {
		return apiClient.connect();
	}
	
	/**
	 * The hierarchy flag and the account pattern from the settings are passed on together.
	 */
	public List<ExternalReport> getObjects(boolean hierachy) {
		return apiClient.getObjects(hierachy, settings.getGaAccauntPattern());
	}
	
	/**
	 * Only the caller's parameters vary; the extra request parameters and the report id come from
	 * the settings.
	 */
	public DataCollectorResponse getData(List<RequestParameter> requestParameters)  {
		return reportingApiClient.getData(requestParameters, this.settings.getParametersForGARequest(), this.settings.getExternalReportId());
	}
	
	/**
	 * The returned report is new and carries only the filter list.
	 */
	public ExternalReport getFilters() {
		ExternalReport report = new ExternalReport();
		List<RequestParameter> filters = apiClient.getFilters();
		report.setFilters(filters);
		return report;
	}
	
	
	/**
	 * Builds a report with exactly one BULK filter holding every value of the filter named in the
	 * settings; that name must be set, since equals is called on it.
	 */
	public ExternalReport getFilterValues() {
		String fileterName = this.settings.getFilterName();
		ExternalReport report = new ExternalReport();
		List<RequestParameter> filters = new ArrayList<>();
		RequestParameter filter = null;
		new RequestParameter();
		// segments come from the management API, other filters from the reporting API
		if (fileterName.equals("ga:segment")) {
			// For segments the values are the keys of the management client's segment map, copied
			// into a new list.
			filter = new RequestParameter(fileterName, new ArrayList(apiClient.getSegmentsMap().keySet()), RequestParameter.RequestParameterType.BULK);
		} else {
			filter = new RequestParameter(fileterName, reportingApiClient.getFilterValues(fileterName, this.settings.getExternalReportId()), RequestParameter.RequestParameterType.BULK);
		}
		
		filters.add(filter );
		report.setFilters(filters);
		return report;
		
	}
	
	 /**
	  * The segment map's values are copied into a new list, so changes to the returned list do not
	  * alter the map.
	  */
	 public List<GASegment> getSegments() {
		return new ArrayList<GASegment>(apiClient.getSegmentsMap().values());
	} 
	
}
