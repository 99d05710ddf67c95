/*
 * Holds the connection credentials, date range, segment list and account pattern for the Google
 * Analytics plugin, and turns the inherited query description into request parameters.
 * getParametersForGARequest gathers the requested dimensions plus every field that variables,
 * metrics, sorts and filters depend on. It splits them into GA dimensions and metrics using the
 * FieldsInfo catalogue and caches the resulting map. getAccessToken returns the stored access
 * token or, when only the full token is present, extracts it from that Base64-encoded JSON once
 * and keeps it. FieldsInfo must already have its API client set before the parameter map is built.
 */
package com.pelvirex.collector.plugin.googleanalytics;

import com.adbs.utils.Base64;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.aggregates.Aggregate;
import com.pelvirex.collector.plugin.dimensions.AbstractVariable;
import com.pelvirex.collector.plugin.filter.FilterCriteria;
import com.pelvirex.collector.plugin.filter.SortCriteria;
import com.pelvirex.collector.plugin.googleanalytics.entities.FieldsInfo;
import com.pelvirex.collector.plugin.googleanalytics.entities.GAField;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings class for all plugin connection and data retrieving information
 */
public class GoogleAnalyticsSettings extends PluginSettings {

    private static final Logger logger = LoggerFactory.getLogger(GoogleAnalyticsSettings.class);

    /**
     * Credential fields start as empty strings rather than null, so getAccessToken's blank checks
     * treat an unset value as absent.
     */
    @Encrypted
    @Property("clientSecret")
    private String clientSecret = "";

    @Property("clientId")
    private String clientId = "";

    @Encrypted
    @Property("accessToken")
    private String accessToken = "";

    /**
     * The full token in Base64 form; getAccessToken reads the access token out of it when
     * accessToken itself is blank.
     */
    @Encrypted
    @Property("token")
    private String wholeToken = "";

    @Property("filter")
    private String filterName;

    /**
     * Read through getGaAccauntPattern, which supplies a default when this is null.
     */
    @Property("gaAccauntPattern")
    private MultiPattern gaAccauntPattern;

    @PropertyArray("segments")
    private List<String> segments;

    @Property("startDate")
    private String startDate;

    @Property("endDate")
    private String endDate;

    public List<String> getSegments() {
        return segments;
    }

    public void setSegments(List<String> segments) {
        this.segments = segments;
    }

    /**
     * Filled by the first call to getParametersForGARequest; while it is non-null, later calls
     * return it unchanged, so changes to dimensions, segments, limit or dates made after that call
     * do not reach it.
     */
    Map<String, List<String>> parametersForGARequest = null;

    /**
     * The TreeSet drops duplicates and keeps names sorted, which fixes the order in which they are
     * appended in getParametersForGARequest.
     */
    private Set<String> getRequiredFields() {
        Set<String> requiredFields = new TreeSet<>();
        for (AbstractVariable variable : getVariables()) {
            // A variable whose getRequiredFields throws MIRuntimeException is logged and skipped,
            // so one unresolved variable does not stop the rest.
            try {
                List<String> variableRequiredFields = variable.getRequiredFields();
                requiredFields.addAll(variableRequiredFields);
            } catch (MIRuntimeException e) {
                //variables whose required fields can not be resolved are skipped
                logger.warn("getting required fields for :{} failed", variable);
            }
        }
        for (Aggregate aggregate : getMetrics()) {
            // Metrics without a field contribute nothing here.
            if (aggregate.getField() != null) {
                requiredFields.add(aggregate.getField());
            }
        }
        for (SortCriteria sort : getSort()) {
            requiredFields.add(sort.getField());
        }
        for (FilterCriteria filter : getFilters()) {
            requiredFields.add(filter.getField());
        }
        return requiredFields;
    }

    /**
     * Builds the map sent with a GA report request, with keys segments, dimensions, metrics,
     * limit, startDate and endDate, each mapped to a list of strings.
     */
    public Map<String, List<String>> getParametersForGARequest() {

        FieldsInfo fieldsInfo = FieldsInfo.getInstance();
        // Requested dimensions come first in their own order, then required fields not already
        // listed, in sorted order. Example: dimensions [ga:date] and required {ga:date,
        // ga:sessions} give [ga:date, ga:sessions].
        List<String> fields = new ArrayList<>();
        fields.addAll(getDimensions());
        Set<String> requiredFields = getRequiredFields();
        for (String requiredField : requiredFields) {
            if (!fields.contains(requiredField)) {
                fields.add(requiredField);
            }
        }
        // The field list above is computed on every call but only used while the cache is empty.
        if (parametersForGARequest == null) {
            parametersForGARequest = new HashMap<>();
            List<String> dimensions = new ArrayList<>();
            List<String> metrics = new ArrayList<>();
            Map<String, GAField> gaFieldMap = fieldsInfo.getGaFields();
            for (String field : fields) {
                GAField gaField = gaFieldMap.get(field);
                // Names missing from the FieldsInfo catalogue are logged and left out of both
                // lists.
                if (gaField == null) {
                    logger.warn("{} is not a GA field", field);
                    continue;
                }
                // Only type METRIC goes to metrics; every other type, including the synthetic
                // ga:segment DIMENSION, goes to dimensions. Continuing the example, ga:sessions of
                // type METRIC gives metrics [ga:sessions] and dimensions [ga:date].
                if (gaField.getType().equals("METRIC")) {
                    metrics.add(field);
                } else {
                    dimensions.add(field);
                }
            }
            parametersForGARequest.put("segments", getSegments());
            parametersForGARequest.put("dimensions", dimensions);
            parametersForGARequest.put("metrics", metrics);
            // Single values are wrapped in one-element lists to fit the map type; a limit of 1000
            // becomes ["1000"].
            parametersForGARequest.put("limit", Arrays.asList(Integer.toString(getLimit())));
            parametersForGARequest.put("startDate", Arrays.asList(getStartDate()));
            parametersForGARequest.put("endDate", Arrays.asList(getEndDate()));
        }
        return parametersForGARequest;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Returns "" when both tokens are blank, accessToken when it is set, and otherwise derives it
     * from the full token and stores it so later calls skip the decoding.
     */
    public String getAccessToken() {
        if (StringUtils.isNullOrWhitespace(accessToken) && StringUtils.isNullOrWhitespace(wholeToken)) {
            return "";
        }
        // Reached only with a non-blank full token, since the first check already returned when
        // both were blank.
        if (StringUtils.isNullOrWhitespace(accessToken) && wholeToken != null) {
            byte[] decoded = Base64.decode(wholeToken.getBytes());
            String decodedToken = "";
            try {
                // If UTF-8 decoding fails, decodedToken stays empty, the pattern below finds
                // nothing and the MIRuntimeException is thrown.
                decodedToken = new String(decoded, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Captures the text between "access_token":" and ","expires_in; the greedy group
            // stretches to the last such ending in the decoded text.
            Pattern urlPattern = Pattern.compile(
                    "\"access_token\":\"(.*)\",\"expires_in");

            Matcher matcher = urlPattern.matcher(decodedToken);
            if (matcher.find()) {
                accessToken = matcher.group(1);
            } else {
                throw new MIRuntimeException("acces token is not valid");
            }
        }
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getWholeToken() {
        return wholeToken;
    }

    public void setWholeToken(String wholeToken) {
        this.wholeToken = wholeToken;
    }

    public MultiPattern getGaAccauntPattern() {
        // When no pattern was configured, one parsed from "*" is created and stored, so the result
        // is never null.
        if (gaAccauntPattern == null) {
            gaAccauntPattern = MultiPattern.parse("*");
        }
        return gaAccauntPattern;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setGaAccauntPattern(MultiPattern gaAccauntPattern) {
        this.gaAccauntPattern = gaAccauntPattern;
    }
}
