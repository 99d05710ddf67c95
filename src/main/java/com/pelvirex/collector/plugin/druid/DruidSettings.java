package com.pelvirex.collector.plugin.druid;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.util.StringUtils;

public class DruidSettings extends PluginSettings {
	private static final int COORDINATOR_PORT = 8081;
	private static final int BROKER_PORT = 8082;

	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String EXTERNAL_REPORT_ID_SEPARATOR = "&";

	@Property("brokerNode")
	private URL brokerNode;

	@Property("server")
	private URL server;

	public String getCoordinatorNodeURI() {
		return getCoordinatorNode() + ":" + getNodePort(server, COORDINATOR_PORT);
	}

	public String getBrokerNodeURI() {
		return getBrokerNode() + ":" + getNodePort(brokerNode, BROKER_PORT);
	}

	/**
	 * Throws IllegalArgumentException when no server host is set, so every URI and schema getter
	 * fails the same way.
	 */
	public String getCoordinatorNode() {
		checkServer();
		return server.getSchema() + "://" + server.getHost();
	}

	public String getBrokerNode() {
		checkServer();
		if (brokerNode == null || StringUtils.isNullOrWhitespace(brokerNode.getHost())) {
			return server.getSchema() + "://" + server.getHost();
		}

		return brokerNode.getSchema() + "://" + brokerNode.getHost();
	}

	private void checkServer() {
		if (server == null || StringUtils.isNullOrWhitespace(server.getHost())) {
			throw new IllegalArgumentException("Server hasn't been specified");
		}
	}

	private int getNodePort(URL node, int defaultPort) {
		if (node == null || node.isDefaultPort()) {
			return defaultPort;
		} else {
			return node.getPort();
		}
	}

	@Override
	public String getExternalReportId() {
		String externalReportId = super.getExternalReportId();
		if (externalReportId.contains(DruidSettings.EXTERNAL_REPORT_ID_SEPARATOR)) {
			externalReportId = externalReportId.split(DruidSettings.EXTERNAL_REPORT_ID_SEPARATOR)[0];
		}
		return externalReportId;
	}

	public String getExternalReportInterval() {
		String externalReportId = super.getExternalReportId();
		if (externalReportId.contains(DruidSettings.EXTERNAL_REPORT_ID_SEPARATOR)) {
			return externalReportId.split(DruidSettings.EXTERNAL_REPORT_ID_SEPARATOR)[1];
		} else {
			throw new MIRuntimeException("Didn't find external report interval!");
		}
	}

	/**
	 * Derived from the broker address. Any schema that doesn't start with https gives http.
	 */
	public String getSchema() {
		String schemaHostSeparator = "://";
		if (getBrokerNode().startsWith(HTTPS)) {
			return HTTPS + schemaHostSeparator;
		} else {
			return HTTP + schemaHostSeparator;
		}
	}

}
