/*
 * Plugin entry point that picks a Druid client when it is constructed and routes each collector
 * call to that client. The request's query is interpolated with its parameters, with dates
 * formatted in Druid's pattern. If the result is non-empty valid JSON, DruidClient sends it to
 * Druid as it is. Otherwise ExpandedDruidClient builds a group-by query from the settings. The
 * connection test, object list, data and schema calls each delegate to the chosen client.
 */
package com.pelvirex.collector.plugin.druid;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("druid")
public class DruidPlugin extends MIPlugin {
	private static Logger logger = LoggerFactory.getLogger(DruidPlugin.class);
	private DruidClient client;
	private DruidSettings settings;

	public DruidPlugin(QueryRequest request) {
		super(request);

		logger.debug("Version: " + this.getPluginVersion());

		initDruidClient(request);
	}

	@Override
	public DataCollectorResponse testConnection() {
		BIServerInfo info = new BIServerInfo();
		info.setVersion(client.getDruidDataStoreVersion());

		StatusResponse response = new StatusResponse();
		response.setServerInfo(info);

		return response;
	}

	@Override
	public DataCollectorResponse getObjectList() {
		return client.getDatasources();
	}

	/**
	 * The hierarchy returned here is the same flat datasource list that getObjectList gives.
	 */
	@Override
	public DataCollectorResponse getObjectHierarchy() {
		return getObjectList();
	}

	@Override
	public DataCollectorResponse getDataFromSource() {
		return client.getQuery();
	}

	@Override
	public DataCollectorResponse getSchema() {
		return client.getReportMetadata();
	}

	private void initDruidClient(QueryRequest request) {
		if (client == null) {
			boolean isDirectlyQuery = true;
			String query = QueryRequest.interpolateQuery(request.getQuery(), null, request.getQueryParams(), false, new SimpleDateFormat(DruidClient.DRUID_FORMATTER.getPattern()));
			try {
				JsonParser parser = new JsonParser();
				// An empty query counts as not JSON, so it takes the generated-query path.
				if (query.trim().isEmpty()) {
					throw new JsonSyntaxException("Query is empty");
				}
				parser.parse(query);
				logger.debug("Got query in json format. Need to send it to server directly.");
				// The request's query is cleared before createSettings runs. The JSON reaches the
				// client through settings.setQuery further down.
				request.setQuery("");
			} catch (JsonSyntaxException jse) {
				isDirectlyQuery = false;
			}

			try {
				settings = (DruidSettings) createSettings(DruidSettings.class);
			} catch (Exception e) {
				throw new MIRuntimeException("Error when parsing druid settings");
			}

			if (isDirectlyQuery) {
				settings.setQuery(query);
				client = new DruidClient(settings);
			} else {
				client = new ExpandedDruidClient(settings);
			}

		}
	}
}
