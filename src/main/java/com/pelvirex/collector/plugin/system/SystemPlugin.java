/*
 * Serves the collector's system-level requests: a tar.gz of its logs, and a summary of its
 * version, plugins and JDBC drivers. Each call builds a fresh helper and turns any failure into a
 * StatusResponse carrying the exception instead of throwing.
 */
package com.pelvirex.collector.plugin.system;

import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorInfoResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "system" value is also the name this class reports for itself in the plugin list, since it
 * is an MIPlugin subtype in the scanned package.
 */
@SuppressWarnings("deprecation")
@Plugin("system")
public class SystemPlugin extends MIPlugin {

	private static final Logger logger = LoggerFactory.getLogger(SystemPlugin.class);

	public SystemPlugin(QueryRequest request) {
		super(request);
	}

	@Override
	public DataCollectorResponse getLogs() {
		// The "period" plugin property selects the log scope; when it is absent or blank,
		// LogsManager archives everything.
		LogsManager logsManager = new LogsManager(getRequest().getPluginProperty("period"));
		try {
			return new MediaResponse(logsManager.getTarGzInputStream(), ContentType.TAR_GZ);
		} catch (IOException e) {
			logger.error("Error when getting logs tar from RDC.", e);
			return new StatusResponse(e);
		}
	}
	
	@Override
	public DataCollectorResponse getInfoAboutDataCollector() {
		
		DataCollectorInfoResponse response = new DataCollectorInfoResponse();
		DataCollectorInfoManager infoManager = new DataCollectorInfoManager();
		
		// A failure in any of the three steps discards the partly filled response.
		try {
			response.setVersion(infoManager.getDataCollectorVersion());
			response.setPluginsInfo(infoManager.getDataCollectorPluginsInfo());
			response.setIncludedJDBCDrivers(infoManager.getDataCollectorJDBCDrivers());
			return response;
		} catch (Exception e) {
			return new StatusResponse(e);
		}
		
	}
	


}
