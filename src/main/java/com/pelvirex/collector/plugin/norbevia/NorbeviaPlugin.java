package com.pelvirex.collector.plugin.norbevia;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.norbevia.client.NorbeviaPluginClient;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is implementation of Norbevia Plugin and provide an ability to get report's data, schema from Norbevia BI Server.
 */
@Plugin("norbevia")
public class NorbeviaPlugin extends MIPlugin {

	/**
	 * Each public operation connects again before it runs, and turns any failure into a
	 * StatusResponse instead of throwing.
	 */
	private static final Logger logger = LoggerFactory.getLogger(NorbeviaPlugin.class);
	private NorbeviaSettings settings;
	private NorbeviaPluginClient client;
	

	public NorbeviaPlugin(QueryRequest request) {
		super(request);

		try {
			// If the settings cannot be created, the error is logged and thrown on with its cause.
			settings = (NorbeviaSettings) createSettings(NorbeviaSettings.class);
		} catch (Exception e) {
			logger.error("Could not instantiate settings for Norbevia Plugin.", e);
			throw new IllegalArgumentException("Could not instantiate settings for Norbevia Plugin. " + e.getMessage(), e);
		}
		client = (NorbeviaPluginClient) NorbeviaPluginClient.create(settings, NorbeviaPluginClient.class);
	}

	/**
	 * Test connection to the BI Server.
	 * 
	 * @return DataCollectorResponse containing server version if successful, Exception if not
	 */
	public DataCollectorResponse testConnection() {
		try {
			BIServerInfo biServerInfo = new BIServerInfo();
			// The version given back by connect is the value shown to the caller as the server's
			// version.
			biServerInfo.setVersion(client.connect(settings));
			StatusResponse response = new StatusResponse();
			response.setServerInfo(biServerInfo);
			return response;
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * Retrieves from the metadata and returns a simple list of information for various objects
	 * in the external system, along with their unique identifiers. Does not retrieve any
	 * information on structure, just a flat list.
	 * 
	 * For Norbevia - populates and retrieves list of reports from store.
	 * @return DataCollectorResponse
	 */
	@Override
	public DataCollectorResponse getObjectList() {
		try {
			ExternalReportListResponse response = new ExternalReportListResponse();
			client.connect(settings);
			// false requests a flat list: leaves only, with no folder entries and no parent ids or
			// levels.
			List<ExternalReport> reports = client.getReports(settings, false);
			response.setReports(reports);
			return response;
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * Retrieves the list of objects in the external system together with their parent folders,
	 * so that they form a hierarchy.
	 * 
	 * For Norbevia - populates and retrieves list of reports from store with folder entries.
	 * @return DataCollectorResponse
	 */
	@Override
	public DataCollectorResponse getObjectHierarchy() {
		try {
			ExternalReportListResponse response = new ExternalReportListResponse();
			client.connect(settings);
			// true adds one folder entry before the first report of each folder and links every
			// report to that folder by parent id.
			List<ExternalReport> reports = client.getReports(settings, true);
			response.setReports(reports);
			return response;
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * Retrieves the structure of a single object from the external system. Only list names and data types.
	 * 
	 * @return DataCollectorResponse
	 */
	public DataCollectorResponse getSchema() {
		try {
			ExternalReportResponse response = new ExternalReportResponse();
			// The report object is attached to the response first and gets its columns afterward,
			// so a failure never returns a half-filled response.
			ExternalReport report = new ExternalReport();
			response.setReport(report);
			client.connect(settings);
			MIReader reader = client.getReportSchema(settings);
			// The CSV options from settings tell the parser how to read the delimited text; the
			// same options also carry the schema-only flag.
			QueryResponseParser parser = new QueryResponseParser(reader, settings.getCsvOptions());
			QueryResponse parsedSchemaResponse = parser.parse();
			report.setColumns(parsedSchemaResponse.getHeader());
			return response;
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * Retrieves the complete data set of an object from the external system.
	 *
	 * @return DataCollectorResponse
	 */
	protected DataCollectorResponse getDataUsingExternalFilters(List<RequestParameter> requestParameters) {
		try {
			client.connect(settings);
			MIReader reportData = client.getReportData(settings, requestParameters);
			QueryResponseParser parser = new QueryResponseParser(reportData, settings.getCsvOptions());
			return parser.parse();
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * For Norbevia returns Image reports: PNG
	 */
	@Override
	public DataCollectorResponse getImage() {
		// Request parameters are read before the try block, so a failure in getRequest is not
		// turned into a StatusResponse.
		List<RequestParameter> requestParameters = getRequest().getRequestParameters();
		try {
			client.connect(settings);
			return new MediaResponse(client.getImage(settings, requestParameters), ContentType.PNG);
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

	/**
	 * For Norbevia returns reports as PDF
	 */
	@Override
	public DataCollectorResponse getPDF() {
		List<RequestParameter> requestParameters = getRequest().getRequestParameters();
		try {
			client.connect(settings);
			return new MediaResponse(client.getPDF(settings, requestParameters), ContentType.PDF);
		} catch (Exception e) {
			return new StatusResponse(e);
		}
	}

}
