/*
 * Holds the settings for one Redash report. The dashboard, visualization and query parts are all
 * read from the single external_report_id property by named groups of one pattern, and the API key
 * is marked as encrypted. Lombok generates accessors, and its equals and hashCode include the
 * superclass state.
 */
package com.pelvirex.collector.plugin.redash;

import com.pelvirex.collector.plugin.redash.client.RedashConnectionProfile;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RedashSettings extends PluginSettings implements RedashConnectionProfile {

  /**
   * For "sales|12|34" the groups give dashboard "sales", visualization "12" and query "34". The
   * dashboard group is greedy, so "a|b|1|2" gives dashboard "a|b", and either number may be empty.
   */
  private static final String REDASH_OBJECT_ID_PATTERN =
      "^(?<dashboard>.*)\\|(?<visualization>\\d*)\\|(?<query>\\d*)?$";

  @Property(value = "external_report_id",
      partRegex = REDASH_OBJECT_ID_PATTERN,
      group = "dashboard")
  private String dashboardAlias;

  @Property(value = "external_report_id",
      partRegex = REDASH_OBJECT_ID_PATTERN,
      group = "visualization")
  private String visualizationId;

  @Property(value = "external_report_id",
      partRegex = REDASH_OBJECT_ID_PATTERN,
      group = "query")
  private String queryId;

  @Property("apiKey")
  @Encrypted
  private String apiKey;
}
