/*
 * Declares the Redash operations: opening and closing a session, reading server info, listing
 * dashboards and their visualizations, and streaming CSV results. Each takes the connection
 * settings and may throw any Exception.
 */
package com.pelvirex.collector.plugin.redash.api;

import com.pelvirex.collector.plugin.redash.RedashSettings;
import com.pelvirex.collector.plugin.redash.client.RedashServerInfo;
import com.pelvirex.collector.plugin.redash.entity.RedashDashboard;
import com.pelvirex.collector.plugin.redash.entity.RedashVisualization;

import java.io.InputStream;
import java.util.List;

public interface RedashApi {

  void login(RedashSettings settings) throws Exception;

  RedashServerInfo getRedashServerInfo(RedashSettings settings) throws Exception;

  List<RedashDashboard> getRedashDashboards(RedashSettings settings) throws Exception;

  List<RedashVisualization> getRedashVisualizationsByDashboard(
      RedashSettings settings, RedashDashboard dashboard) throws Exception;

  /**
   * Takes no dashboard or visualization argument, so the settings alone decide which result is
   * streamed.
   */
  InputStream getCsvDataForVisualization(RedashSettings settings) throws Exception;

  void logout(RedashSettings settings) throws Exception;
}
