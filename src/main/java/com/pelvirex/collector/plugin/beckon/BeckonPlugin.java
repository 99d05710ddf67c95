/*
 * Adapts a remote charting service to the collector's plugin contract. The constructor binds
 * settings from the request and builds two clients: a REST client that authenticates each request
 * with the API key, and a web client that logs in with a cookie session. Object listing merges
 * charts from the REST API with dashboards and their Chart and Embeddable cards fetched through
 * the session. Schema and data both parse a CSV stream whose source depends on the configured
 * object type; only the data path runs the calculator. Failures come back as a StatusResponse
 * instead of propagating.
 */
package com.pelvirex.collector.plugin.beckon;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.beckon.entity.BeckonCardType;
import com.pelvirex.collector.plugin.beckon.entity.BeckonChart;
import com.pelvirex.collector.plugin.beckon.entity.BeckonDashboard;
import com.pelvirex.collector.plugin.beckon.entity.BeckonObject;
import com.pelvirex.collector.plugin.beckon.entity.BeckonObjectType;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("beckon")
public class BeckonPlugin extends MIPlugin {
	
	private static final Logger logger = LoggerFactory.getLogger(BeckonPlugin.class);

	/**
	 * Set once in the constructor and shared by every operation. The web client keeps session
	 * cookies between calls, so its login must run before its other requests.
	 */
	private BeckonSettings settings;
	private BeckonRestClient restClient;
	private BeckonWebClient webClient;


	/**
	 * Any failure while binding settings is rethrown unchecked, so no partly built plugin is
	 * returned.
	 */
	public BeckonPlugin(QueryRequest request) {
		super(request);

		try {
			settings = createSettings(BeckonSettings.class);
		} catch (Exception e) {
			logger.error("Could not instantiate settings for Business Objects Plugin.");
			throw new MIRuntimeException(e);
		}
		
		restClient = new BeckonRestClient(settings);
		webClient = new BeckonWebClient(settings);
	}

	@Override
	public DataCollectorResponse testConnection() {
		try {
			StatusResponse successfulResponse = new StatusResponse();
			// login(true) also scrapes a version string from the account selection page, which
			// stays null if the page lacks it. The REST check throws on any status other than 200,
			// and an empty XSRF cookie also counts as a failed test.
			String version = webClient.login(true);
			restClient.testConnection();
			String xsrf = webClient.getXSRF();
			if (StringUtils.isNullOrWhitespace(xsrf))
				throw new MIRuntimeException ("Connection test failed. XSRF cookie not found");

			BIServerInfo biServerInfo = new BIServerInfo();
			biServerInfo.setVersion(version);
			successfulResponse.setServerInfo(biServerInfo);
			return successfulResponse;
		} catch (MIException | MIRuntimeException e) {
			logger.error("Could not set connection. Message: {}", e.getMessage());
			return new StatusResponse(e);
		}
	}

	@Override
	public DataCollectorResponse getObjectList() {
		try {
			// Login fills the cookie store that the dashboard and card requests read their XSRF
			// token from.
			webClient.login(false);
			List<BeckonChart> charts = restClient.getCharts();
			List<BeckonDashboard> emptyDashboards = webClient.getDashboardsList();
			List<BeckonDashboard> dashboardsWithCards = new ArrayList<BeckonDashboard>();
			// Each listed dashboard is fetched again through getCards, one request per dashboard.
			// Each call returns a newly parsed object whose cards have the listed dashboard as
			// parent.
			for (BeckonDashboard dashboard : emptyDashboards) {
				BeckonDashboard tmp = webClient.getCards(dashboard);
				dashboardsWithCards.add(tmp);
			}
			// Result order is charts, then dashboards, then each dashboard's Chart and Embeddable
			// cards. For example, 2 charts and 1 dashboard holding 3 such cards give 6 objects.
			List<BeckonObject> beckonObjects = new ArrayList<>(charts);
			beckonObjects.addAll(dashboardsWithCards);
			for (BeckonDashboard dashboard : dashboardsWithCards) {
				beckonObjects.addAll(dashboard.getCardsByTypes(BeckonCardType.Chart, BeckonCardType.Embeddable));
			}
			ExternalReportListResponse response = new ExternalReportListResponse();
			response.setReports(BeckonChart.toExternalReports(beckonObjects));
			return response;
		} catch (MIException e) {
			logger.error("Could not get objects. Message: {}", e.getMessage());
			return new StatusResponse(e);
		}
	}

	/**
	 * The hierarchy is the same flat list as getObjectList.
	 */
	@Override
	public DataCollectorResponse getObjectHierarchy() {
		return getObjectList();
	}

	@Override
	public DataCollectorResponse getSchema() {
		try {
			ExternalReportResponse response = new ExternalReportResponse();
			ExternalReport report = new ExternalReport();
			response.setReport(report);
			// The parse is schema-only, and only its header is used, as the report's columns.
			QueryResponse parsedResponse = getData(true);
			report.setColumns(parsedResponse.getHeader());
			return response;
		} catch (Exception e) {
			logger.error("Could not get object schema. Message: {}", e.getMessage());
			return new StatusResponse(e);
		}
	}

	@Override
	public DataCollectorResponse getDataFromSource() {
		try {
			QueryResponse response = getData(false);
			// The calculator runs only on full data, never on the schema path.
			QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
			response = calculator.calculate(response);
			return response;
		} catch (Exception e) {
			logger.error("Could not get object data. Message: {}", e.getMessage());
			return new StatusResponse(e);
		}
	}

	@Override
	public DataCollectorResponse getImage() {
		try {
			webClient.login(false);
			// This runs after login so that the screenshot can reuse the session cookies.
			BufferedImage image = webClient.getImage();
			return new MediaResponse(image);
		} catch (Exception e) {
			logger.error("Could not get image. Message: {}", e.getMessage());
			return new StatusResponse(e);
		}
	}

	/**
	 * Chart data comes from the REST API and card data from the session export endpoint. Any other
	 * object type leaves the stream null, and the method then returns null.
	 */
	private QueryResponse getData(boolean schemaOnly) throws Exception {
		QueryResponse response = null;
		webClient.login(false);
		
		InputStream data = null;
		if (settings.getObjectType().equals(BeckonObjectType.Chart)) {
			data = restClient.getChartCSV();
		} else if (settings.getObjectType().equals(BeckonObjectType.Card)) {
			data = webClient.getData();
		}
		
		if (data != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(data));
			// One character is peeked, which waits for data to arrive, so only an empty stream
			// is rejected here.
			reader.mark(1);
			int first = reader.read();
			// Rewinding to the mark puts the peeked character back, so the CSV parser still reads
			// from the first byte.
			reader.reset();
			if (first == -1) {
				throw new MIRuntimeException("No data to read. Empty reader object.");
			}	
			MIReader csvReader = new CsvMIReader(reader);
			// The schema-only flag is set on the CSV options taken from settings before they reach
			// the parser.
			QueryResponseParser parser = new QueryResponseParser(csvReader, settings.getCsvOptions().setGetSchemaOnly(schemaOnly));
			response = parser.parse();
		}
		
		return response;
	}
}
