/*
 * Talks to a Druid cluster over HTTP and turns its JSON answers into collector responses.
 * Coordinator GETs return the server version and the datasource list. Broker POSTs carry
 * segment-metadata and data queries. A data query goes through executeQuery, which posts the
 * query, then issues a segment-metadata query to learn column types, and hands both to fillData to
 * build the header and rows. Columns that are still untyped afterwards are typed by
 * rewriteNullHeaderTypes. Settings are held for the client's life and read on each call, and every
 * request opens and closes its own HTTP client.
 */
package com.pelvirex.collector.plugin.druid;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.druid.entity.DruidColumnMetadata;
import com.pelvirex.collector.plugin.druid.entity.DruidDatasourceFullInfo;
import com.pelvirex.collector.plugin.druid.entity.DruidDatasourceSegment;
import com.pelvirex.collector.plugin.druid.entity.DruidGroupByQueryResponse;
import com.pelvirex.collector.plugin.druid.entity.DruidMetadata;
import com.pelvirex.collector.plugin.druid.entity.DruidQueryResponse;
import com.pelvirex.collector.plugin.druid.entity.DruidStatusInfo;
import com.pelvirex.collector.plugin.druid.entity.DruidTopNQueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse.HeaderEntry;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolator;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolatorImpl;
import com.pelvirex.collector.plugin.types.MIDateTimeFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DruidClient {
	private static Logger logger = LoggerFactory.getLogger(DruidClient.class);
	private static final String STATUS = "/status";
	private static final String DATASOURCES = "/druid/coordinator/v1/datasources";
	private static final String DATA = "/druid/v2/?pretty";
	private static final String FULL = "?full";
	/**
	 * Parses timestamps in the form Druid returns them, with milliseconds and a literal Z.
	 * fillData converts each one to MI_FORMATTER's pattern, which drops the milliseconds and the Z
	 * and puts a space in place of the T.
	 */
	public static final MIDateTimeFormatter DRUID_FORMATTER = new MIDateTimeFormatter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	public static final MIDateTimeFormatter MI_FORMATTER = new MIDateTimeFormatter("yyyy-MM-dd HH:mm:ss");

	DruidSettings settings;
	Gson gson = new Gson();

	public DruidClient(DruidSettings settings) {
		this.settings = settings;

	}

	/**
	 * Reads the /status document from the coordinator. A response that lacks a version field, or
	 * that Gson can't parse, ends in MIRuntimeException rather than a null version.
	 */
	public String getDruidDataStoreVersion() {
		String responseStatus = executeGet(settings.getCoordinatorNodeURI() + STATUS);
		try {
			DruidStatusInfo statusInfo = gson.fromJson(responseStatus, DruidStatusInfo.class);
			String version = statusInfo.getVersion();
			if (version == null) {
				throw new MIRuntimeException("Druid version not found!");
			}

			return version;
		} catch (JsonSyntaxException e) {
			throw new MIRuntimeException("Error when parsing response. {}" + e.getMessage());
		}
	}

	public DruidSettings getSettings() {
		return this.settings;
	}

	public DataCollectorResponse getDatasources() {

		// The ?full form returns each datasource together with its segments, and the loop below
		// needs those segments for the interval.
		final String responseStatus = executeGet(settings.getCoordinatorNodeURI() + DATASOURCES + FULL);

		try {
			DruidDatasourceFullInfo[] datasources = gson.fromJson(responseStatus, DruidDatasourceFullInfo[].class);
			logger.debug("Found {} datasources", datasources.length);
			List<ExternalReport> objects = new ArrayList<>();
			ExternalReportListResponse datasourceList = new ExternalReportListResponse();
			for (int i = 0; i < datasources.length; i++) {
				DruidDatasourceFullInfo datasource = datasources[i];
				List<DruidDatasourceSegment> segments = datasource.getSegmants();
				// A datasource without segments has no interval to build an id from, so it is left
				// out of the list.
				if (segments.size() == 0) {
					continue;
				}
				String dataSourceName = datasource.getName();

				String dataSourceId = dataSourceName + DruidSettings.EXTERNAL_REPORT_ID_SEPARATOR
						+ segments.get(0).getInterval();

				objects.add(new ExternalReport(dataSourceId, dataSourceName,
						Arrays.asList(new ReportCapability[] { ReportCapability.DATA })));
			}

			datasourceList.setReports(objects);

			return datasourceList;
		} catch (JsonSyntaxException e) {
			throw new MIRuntimeException("Error when parsing response. {}" + e.getMessage());
		}

	}

	/**
	 * Opens a fresh HTTP client for each call and closes it on return. Any status other than 200
	 * throws with the response body as the message, and IO failures are rethrown as
	 * MIRuntimeException.
	 */
	private String executeGet(String url) {
		try {
			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

				HttpGet get = new HttpGet(url);
				CloseableHttpResponse response = client.execute(get);

				int respCode = response.getStatusLine().getStatusCode();
				logger.debug("Response code: {}", respCode);

				if (respCode != HttpStatus.SC_OK) {
					throw new MIRuntimeException(
							"Request failed. Http error: " + IOUtils.toString(response.getEntity().getContent()));
				}

				return IOUtils.toString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			throw new MIRuntimeException("Can't create http client {}" + e.getMessage());
		}

	}

	/**
	 * Follows the same flow as executeGet, but posts the query as a UTF-8 JSON body.
	 */
	private String executePost(String url, String query) {
		try {
			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {

				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/json");
				post.setEntity(new StringEntity(query, "UTF-8"));
				CloseableHttpResponse response = client.execute(post);

				int respCode = response.getStatusLine().getStatusCode();
				logger.debug("Response code: {}", respCode);

				if (respCode != HttpStatus.SC_OK) {
					throw new MIRuntimeException(
							"Request failed. Http error: " + IOUtils.toString(response.getEntity().getContent()));
				}

				return IOUtils.toString(response.getEntity().getContent());
			}
		} catch (IOException e) {
			throw new MIRuntimeException(String.format("Can't create http client. %s", e.getMessage()));
		}
	}

	/**
	 * Asks the broker for segment metadata of the datasource named by the external report id,
	 * which is the part before '&'. Only the first element of the answer is used to build the
	 * header. The count aggregation in the request is the same one ExpandedDruidClient sends.
	 */
	public QueryResponse getReportMetadata() {
		String requestQuery = String.format(
				"{\"queryType\":\"segmentMetadata\",\"dataSource\":\"%s\",\"aggregations\":[{\"type\":\"longSum\",\"name\":\"countAggregation\",\"fieldName\":\"count\"}]}",
				settings.getExternalReportId());

		String brokerURL = settings.getBrokerNodeURI();

		String responseStatus = executePost(brokerURL + DATA, requestQuery);

		DruidMetadata[] metadata = gson.fromJson(responseStatus, DruidMetadata[].class);
		logger.debug("Metadata size: {}", metadata.length);

		return generateMetadata(metadata[0]);

	}

	/**
	 * Builds a header-only response with one entry per column, in the map's iteration order, and
	 * an empty row list.
	 */
	private QueryResponse generateMetadata(DruidMetadata metadata) {

		QueryResponse response = new QueryResponse();
		Map<String, DruidColumnMetadata> columns = metadata.getColumns();

		List<HeaderEntry> header = new ArrayList<>();
		List<List<Object>> data = new ArrayList<>();

		for (Entry<String, DruidColumnMetadata> column : columns.entrySet()) {
			if (column.getKey().startsWith("__")) { // Hidden column
				logger.warn("Found '{}' field with '{}' type. Not included in headers list.", column.getKey(),
						column.getValue().getType());
				continue;
			}

			header.add(new HeaderEntry(column.getKey(), getParameterType(column.getValue().getType())));
		}
		response.setHeader(header);
		response.setData(data);

		return response;
	}

	/**
	 * Only LONG maps to INTEGER. STRING and any other type name, such as FLOAT, fall through to
	 * TEXT.
	 */
	private ParameterType getParameterType(String type) {

		switch (type) {
		case "LONG":
			return ParameterType.INTEGER;

		case "STRING":
		default:
			return ParameterType.TEXT;
		}

	}

	public DataCollectorResponse getQuery() {
		String query = settings.getQuery();
		return executeQuery(query);
	}

	/**
	 * The data query is posted first, and then getReportMetadata supplies the column types. A
	 * column that appears in the data but not in the metadata gets a null type here and is typed
	 * later from its values.
	 */
	protected DataCollectorResponse executeQuery(String query) {

		String brokerURL = settings.getBrokerNodeURI();
		// The broker URI already carries a schema from settings. The prefix is added only when
		// that text doesn't start with http, so an https URI passes through unchanged.
		if (!brokerURL.startsWith(DruidSettings.HTTP)) {
			brokerURL = DruidSettings.HTTP + "://" + brokerURL;
		}

		String responseStatus = executePost(brokerURL + DATA, query);

		// The type is read from the query text itself, and any queryType other than topN is
		// decoded as a group-by result.
		DruidQueryType queryType = DruidQueryType.parseQueryType(query);

		List<HeaderEntry> headers = getReportMetadata().getHeader();
		QueryResponse response = null;

		DruidQueryResponse[] druidQueryResponse = null;
		if (queryType == DruidQueryType.TOP_N) {
			druidQueryResponse = gson.fromJson(responseStatus, DruidTopNQueryResponse[].class);

		} else {
			druidQueryResponse = gson.fromJson(responseStatus, DruidGroupByQueryResponse[].class);

		}

		// Keyed by column name so that fillData can look up each result key directly.
		Map<String, HeaderEntry> headersMap = new HashMap<String, HeaderEntry>();

		for (HeaderEntry header : headers) {
			headersMap.put(header.getName(), header);
		}

		response = fillData(druidQueryResponse, headersMap);
		return response;
	}

	/**
	 * A name missing from the metadata gets a fresh entry with a null type, which marks it for
	 * rewriteNullHeaderTypes.
	 */
	private HeaderEntry getHeaderEntry(String name, Map<String, HeaderEntry> headers) {
		HeaderEntry header = headers.get(name);

		if (header == null) {
			header = new HeaderEntry(name, null);
		}
		return header;
	}

	/**
	 * Builds the header and rows from the parsed results. Group-by results give one row per
	 * element: the reformatted timestamp first, then the event's values in map order. TopN results
	 * give one row per map inside each element's list. Each value is converted by the interpolator
	 * to its column's type, and any null type is noted so that types can be inferred at the end.
	 */
	private QueryResponse fillData(DruidQueryResponse[] druidQueryResponse, Map<String, HeaderEntry> headers) {
		DataTypeInterpolator impl = new DataTypeInterpolatorImpl(null);
		boolean isAllTYpesNotNull = true;

		List<List<Object>> data = new ArrayList<List<Object>>();
		List<HeaderEntry> header = new ArrayList<>();

		QueryResponse response = new QueryResponse();

		response.setData(data);
		response.setHeader(header);

		// An empty or unparsed result can't supply a header, so it is rejected before either
		// branch runs.
		if (druidQueryResponse == null || druidQueryResponse.length == 0) {
			logger.error("");
			throw new RuntimeException("There is no data");
		}

		// The first element decides the branch, because all elements come from one Gson call with
		// a single array type.
		if (druidQueryResponse[0] instanceof DruidGroupByQueryResponse) {
			boolean isFirstRow = true;
			for (DruidQueryResponse responseRow : druidQueryResponse) {
				List<Object> row = new ArrayList<Object>();
				// Headers are taken from the first row only, and later rows are checked against
				// that count. For example, a first row with two event keys gives three columns
				// including timestamp, and a later row with only one key throws.
				if (isFirstRow) {
					response.getHeader().add(new HeaderEntry("timestamp", ParameterType.DATE));
				}
				row.add(MI_FORMATTER.getFormatter()
						.print(DRUID_FORMATTER.toDate(responseRow.getTimestamp()).getTime()));
				if (((DruidGroupByQueryResponse) responseRow).getData() != null) {
					for (Map.Entry entry : ((DruidGroupByQueryResponse) responseRow).getData().entrySet()) {
						HeaderEntry currentHeader = getHeaderEntry(entry.getKey().toString(), headers);
						if (currentHeader.getType() == null) {
							isAllTYpesNotNull = false;
						}
						if (isFirstRow) {
							response.getHeader().add(currentHeader);
						}
						row.add(impl.getObjectAsSpecified(entry.getValue(), currentHeader.getType()));
					}
				}

				if (isFirstRow) {
					isFirstRow = false;
				} else {
					if (row.size() != response.getHeader().size()) {
						throw new MIRuntimeException("Doesn't match the number of columns in rows");
					}
				}

				response.getData().add(row);

			}

		} else {
			// TopN headers come from the keys of the first map in the first result. Later maps are
			// not checked against the header count.
			response.getHeader().add(new HeaderEntry("timestamp", ParameterType.DATE));

			Map<String, String> baseMap = ((DruidTopNQueryResponse) druidQueryResponse[0])
					.getData().get(0);

			for (Map.Entry<String, String> entry : baseMap.entrySet()) {
				response.getHeader().add(getHeaderEntry(entry.getKey().toString(), headers));
			}

			for (DruidQueryResponse topNRow : druidQueryResponse) {
				List<Map<String, String>> rows = ((DruidTopNQueryResponse) topNRow).getData();

				for (Map<String, String> map : rows) {
					List<Object> row = new ArrayList<Object>();

					row.add(MI_FORMATTER.getFormatter()
							.print(DRUID_FORMATTER.toDate(topNRow.getTimestamp()).getTime()));
					for (Map.Entry<String, String> entry : map.entrySet()) {
						HeaderEntry currentHeader = getHeaderEntry(entry.getKey(), headers);
						if (currentHeader.getType() == null) {
							isAllTYpesNotNull = false;
						}
						row.add(impl.getObjectAsSpecified(entry.getValue(), currentHeader.getType()));
					}

					data.add(row);

				}
			}
			
		}
		// Runs only when at least one column lookup found no metadata type.
		if (!isAllTYpesNotNull) {
			rewriteNullHeaderTypes(response);
		}
		return response;
	}

	/**
	 * Infers types for null-typed columns from up to the first 1000 rows. Mixed value classes give
	 * TEXT. Integer or Long gives INTEGER, Double gives DECIMAL, anything else gives TEXT. Null
	 * values are skipped; a column with no non-null value gives TEXT.
	 */
	private void rewriteNullHeaderTypes(QueryResponse response) {
		List<Integer> indexisOfNullTypeHeaders = new ArrayList<>();
		int index = 0;
		for (HeaderEntry header : response.getHeader()) {
			if (header.getType() == null) {
				indexisOfNullTypeHeaders.add(index);

			}
			index++;
		}
		final int DEFAULT_COUNT_OF_ROWS_FOR_ANALYZE = 1000;

		int countOfIteration = DEFAULT_COUNT_OF_ROWS_FOR_ANALYZE;

		// Caps the sample size: 250 rows give 250 iterations, and 5000 rows give 1000.
		if (response.getData().size() < DEFAULT_COUNT_OF_ROWS_FOR_ANALYZE) {
			countOfIteration = response.getData().size();
		}

		for (Integer integer : indexisOfNullTypeHeaders) {
			int headerIndex = integer;
			ParameterType type = null;
			Object value = null;
			for (int i = 0; i < countOfIteration; i++) {
				Object current = response.getData().get(i).get(headerIndex);
				if (current == null) {
					continue;
				}
				if (value == null) {
					value = current;
				} else if (!value.getClass().equals(current.getClass())) {
					type = ParameterType.TEXT;
					break;
				}
			}

			if (type == null) {
				if (value instanceof Integer || value instanceof Long) {
					type = ParameterType.INTEGER;

				} else if (value instanceof Double) {
					type = ParameterType.DECIMAL;
				} else {
					type = ParameterType.TEXT;
				}

			}

			// Header entries are updated in place, so the values already in the rows keep the form
			// the interpolator gave them.
			response.getHeader().get(headerIndex).setType(type);

		}

	}
}
