/*
 * Adapts a Redash server to the collector's plugin operations: connection test, report listing,
 * schema lookup and data retrieval. The constructor builds the settings and the client and decides
 * once whether requests use an API key or a session login. Each operation logs in first when no
 * API key is set, calls the client, and wraps the result in a response. Any exception leads to a
 * disconnect attempt and a StatusResponse carrying that exception. Schema and data share one path:
 * a UTF-8 CSV stream is read through a CsvMIReader and a QueryResponseParser.
 */
package com.pelvirex.collector.plugin.redash;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.redash.client.RedashPluginClient;
import com.pelvirex.collector.plugin.redash.client.RedashServerInfo;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("redash")
public class RedashPlugin extends MIPlugin {

  private static final Logger logger = LoggerFactory.getLogger(RedashPlugin.class);

  /**
   * Assigned once in the constructor from the request, then read by every operation and passed
   * along on each client call.
   */
  private RedashSettings settings;
  /**
   * Shared by all operations, so the session opened by one login is reused by later calls on the
   * same client.
   */
  private RedashPluginClient client;
  private final boolean viaApiKey;

  public RedashPlugin(QueryRequest request) {
    super(request);
    try {
      // If this fails the error is logged with its cause and rethrown, so construction stops here.
      this.settings = (RedashSettings) createSettings(RedashSettings.class);
    } catch (Exception e) {
      logger.error("Could not instantiate settings for QlikSense Plugin.", e);
      throw new IllegalStateException("Could not instantiate settings for QlikSense Plugin. " + e.getMessage(), e);
    }
    // The factory takes the settings and a class token and returns a general type, so the result
    // is cast to the Redash client.
    this.client = (RedashPluginClient) RedashPluginClient.create(settings, RedashPluginClient.class);
    // Decided once per instance; a blank or whitespace-only key counts as absent, so username and
    // password login is used.
    this.viaApiKey = !StringUtils.isNullOrWhitespace(settings.getApiKey());
  }

  @Override
  public DataCollectorResponse testConnection() {
    // Built before the try so the success path only fills it in; every failure returns a new
    // StatusResponse instead.
    StatusResponse response = new StatusResponse();
    try {
      // With an API key every request carries the key itself, so no session login is needed.
      if (!viaApiKey) client.connect(settings);
      RedashServerInfo serverInfo = client.getServerInfo(settings);
      response.setServerInfo(serverInfo);
      return response;
    } catch (Exception e) {
      // A failed logout must not hide the original error, so it is only logged as a warning.
      try {
        client.disconnect(settings);
      } catch (Exception ignored) {
        logger.warn("Couldn't disconnect from {}", settings.getServer());
      }
      // The exception is handed back inside the response instead of being thrown, so the caller
      // always gets a DataCollectorResponse.
      return new StatusResponse(e);
    }
  }

  @Override
  public DataCollectorResponse getObjectList() {
    // getObjectHierarchy below builds this same response from the same call.
    ExternalReportListResponse response = new ExternalReportListResponse();
    try {
      if (!viaApiKey) client.connect(settings);
      // Passes false for the flag; getObjectHierarchy makes the same call and returns the same
      // flat list.
      List<ExternalReport> externalReports = client.getObjects(settings, false);
      response.setReports(externalReports);
      return response;
    } catch (Exception e) {
      try {
        client.disconnect(settings);
      } catch (Exception ignored) {
        logger.warn("Couldn't disconnect from {}", settings.getServer());
      }
      return new StatusResponse(e);
    }
  }

  @Override
  public DataCollectorResponse getObjectHierarchy() {
    ExternalReportListResponse response = new ExternalReportListResponse();
    try {
      if (!viaApiKey) client.connect(settings);
      List<ExternalReport> externalReports = client.getObjects(settings, false);
      response.setReports(externalReports);
      return response;
    } catch (Exception e) {
      try {
        client.disconnect(settings);
      } catch (Exception ignored) {
        logger.warn("Couldn't disconnect from {}", settings.getServer());
      }
      return new StatusResponse(e);
    }
  }

  @Override
  public DataCollectorResponse getSchema() {
    ExternalReportResponse response = new ExternalReportResponse();
    try {
      if (!viaApiKey) client.connect(settings);
      InputStream csvStream = client.getCsvStream(settings);
      // The CSV bytes are always decoded as UTF-8, whatever encoding the server reports.
      MIReader csvReader = new CsvMIReader(new BufferedReader(
          new InputStreamReader(csvStream, StandardCharsets.UTF_8)));
      QueryResponseParser parser = new QueryResponseParser(csvReader,
          settings.getCsvOptions().setGetSchemaOnly(true));
      QueryResponse queryResponse = parser.parse();
      ExternalReport externalReport = new ExternalReport();
      // Only the header row is used; the report returned here carries column definitions and no
      // data rows.
      externalReport.setColumns(queryResponse.getHeader());
      response.setReport(externalReport);
      return response;
    } catch (Exception e) {
      try {
        client.disconnect(settings);
      } catch (Exception ignored) {
        logger.warn("Couldn't disconnect from {}", settings.getServer());
      }
      return new StatusResponse(e);
    }
  }

  @Override
  public DataCollectorResponse getDataFromSource() {
    try {
      if (!viaApiKey) client.connect(settings);
      // Fetched the same way as in getSchema; only the parser options and the extra processing
      // step differ.
      InputStream csvStream = client.getCsvStream(settings);
      MIReader csvReader = new CsvMIReader(new BufferedReader(
          new InputStreamReader(csvStream, StandardCharsets.UTF_8)));
      // Full parse that applies configured type overrides before the calculator derives the final
      // response.
      QueryResponseParser parser =
          new QueryResponseParser(
              csvReader, settings.getCsvOptions().setGetSchemaOnly(false),
              settings.getTypeOverrides());
      QueryResponse response = parser.parse();
      // The calculator gets the same settings, so it works from the same configuration used to
      // fetch and parse the data.
      QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
      return calculator.calculate(response);
    } catch (Exception e) {
      try {
        client.disconnect(settings);
      } catch (Exception ignored) {
        // The original error is still returned on the next line even when this logout fails.
        logger.warn("Couldn't disconnect from {}", settings.getServer());
      }
      return new StatusResponse(e);
    }
  }
}
