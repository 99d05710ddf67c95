/*
 * Holds the SSRS connection and report settings, filled from request properties, and answers
 * report-parameter lookups. The annotated fields are populated by the plugin settings machinery,
 * with the server value passing through URLParser. parseExtraFields adds required parameters from
 * an external properties file. getReportParameters(String) consults external filters first and
 * those required parameters second. The external report id is split on "&" into a report id and an
 * item id.
 */
package com.pelvirex.collector.plugin.ssrs;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.PropertiesLoader;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.di.parser.PropertyParser;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.collector.plugin.ssrs.client.SSRSConnectionProfile;
import com.pelvirex.collector.plugin.ssrs.parser.URLParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ini4j.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRSSettings extends PluginSettings implements SSRSConnectionProfile {

    private static Logger logger = LoggerFactory.getLogger(SSRSSettings.class);

    public static final String DEFAULT_ROOT_FOLDER = "/";
    public static final String REPORT_ID_DELIMITER = "&";

    @Property("domain")
    private String domain = "";

    /**
     * The pattern describes one or more slash-prefixed word segments, such as the default
     * /ReportServer; a bare "/" does not fit it.
     */
    @Property("report_server_url")
    @Validate(regex = "(\\/[\\w]+)+")
    private String reportServerURL = "/ReportServer";

    @PropertyParser(URLParser.class)
    @Property("server")
    private URL server = URL.defaultUrl("http", null, -1, "ReportServer");

    /**
     * Defaults to the single root folder "/". The default list comes from Arrays.asList, so it
     * cannot grow or shrink unless it is replaced through the setter.
     */
    @PropertyArray("starting_folder")
    private List<String> startingFolder = Arrays.asList(DEFAULT_ROOT_FOLDER);

    /**
     * Stays null until parseExtraFields finds a non-empty external properties file. Its keys are
     * parameter names without the leading "?".
     */
    private Map<String, List<String>> requiredParameters;

    @Override
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }


    public List<String> getStartingFolder() {
        return startingFolder;
    }

    public void setStartingFolder(List<String> startingFolder) {
        this.startingFolder = startingFolder;
    }

    public Map<String, List<String>> getRequiredParameters() {
        return requiredParameters;
    }

    public void setRequiredParameters(Map<String, List<String>> requiredParameters) {
        this.requiredParameters = requiredParameters;
    }

    /**
     * Create param string for query to report server
     * @return string like "&param1=value1&param2=value2&param3=value3&param4=value4"
     *
     * @deprecated use getReportParameters(String name)
     */
    @Deprecated()
    public String getReportParameters() {
        // Each value of each filter becomes one UTF-8 URL-encoded pair, so a filter "a b" with
        // values x and y yields "&a+b=x&a+b=y". With no filters the result is an empty string.
        StringBuilder parameters = new StringBuilder();

        List<ExternalFilterCriteria> reportParameters = getExternalFilters();
        if (reportParameters != null && reportParameters.size() != 0) {
            for (ExternalFilterCriteria reportParameter : reportParameters) {
                for (String parameterValue : reportParameter.getFilterValues()) {
                    parameters.append("&" + URLEncoder.encode(reportParameter.getFilterName(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(parameterValue, StandardCharsets.UTF_8));
                }
            }
        }

        return parameters.toString();
    }

    /**
     * Looking for values of specified parametres. Firstly, in external filter, and
     * secondly in required parameters.
     *
     * See field {@link SSRSSettings#requiredParameters}
     * @param name name of parameter
     * @return list value of parameters, in external filter or in required parameters,
     *         null otherwise
     */
    public List<String> getReportParameters(String name) {

        List<ExternalFilterCriteria> reportParameters = getExternalFilters();

        if (reportParameters != null && reportParameters.size() != 0) {
           for (ExternalFilterCriteria reportParameter : reportParameters) {
               // Filter names match case-insensitively and the first matching filter wins, while
               // the requiredParameters lookup below is case-sensitive. The requiredParameters
               // lookup runs only when no filter matched, and null comes back if neither source
               // knows the name.
               if (reportParameter.getFilterName().equalsIgnoreCase(name)) {
                   return reportParameter.getFilterValues();
               }
           }
        }

        if (requiredParameters != null && requiredParameters.containsKey(name)) {
            return requiredParameters.get(name);
        }

        return null;
    }

    @Override
    public String getExternalReportId() {
        // For "sales&7" this returns "sales"; an id without "&" is returned unchanged.
        String reportId = super.getExternalReportId();
        if (reportId.contains(REPORT_ID_DELIMITER)) {
            reportId = reportId.substring(0, reportId.indexOf(REPORT_ID_DELIMITER));
        }
        return reportId;
    }

    /**
     * @return the part of the external report id after the delimiter, or an empty string
     */
    public String getExternalReportItemId() {
        String reportItemId = super.getExternalReportId();
        // Example: for "sales&7", indexOf gives 5, which becomes 6; that is below the length 7, so
        // "7" is returned. For "sales&", the index becomes 6, equal to the length, so "" is
        // returned. Only the first "&" splits the id, so "a&b&c" yields "b&c".
        int index = reportItemId.indexOf(REPORT_ID_DELIMITER);
        if (index > -1) {
            index++;
            if (index < reportItemId.length()) {
                reportItemId = reportItemId.substring(index);
                return reportItemId;
            }
        }
        return "";
    }

    public String getServer() {
        // Returns the value as it was given rather than the parsed form, or null when no server is
        // set.
        if (server != null) {
            return server.getOriginalValue();
        }
        return null;
    }

    public String getServerWithPort() {

        return server.getWith(true, true, false);
    }

    public URL getURLServer() {
        return server;
    }

    @Override
    public void parseExtraFields(QueryRequest request) throws Exception {

        // If the external file is missing or empty, the method returns early and
        // requiredParameters keeps its previous value, which is null on a fresh instance.
        Options externalProps = PropertiesLoader.loadExternalPluginPropertiesV2(SSRSPlugin.class);
        if (externalProps == null || externalProps.size() == 0) {
            return;
        }
        logger.debug("Found {} variables in external properties file.", externalProps.size());
        // Each call that gets past the check builds a fresh map, replacing any earlier one.
        requiredParameters = new HashMap<>();
        // keys starting with "?" hold comma-separated values of required parameters
        for (Map.Entry<String, String> entry: externalProps.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith("?")) {
                // Values pass through a HashSet, so "?region" = "east,west,east" becomes region ->
                // [east, west], with duplicates dropped and order not kept. Values are not
                // trimmed, so spaces after commas remain part of the value.
                Set<String> values = new HashSet<>();
                values.addAll(Arrays.asList(entry.getValue().split(",")));
                requiredParameters.put(key.substring(1), new ArrayList<>(values));
            }
        }
    }
}
