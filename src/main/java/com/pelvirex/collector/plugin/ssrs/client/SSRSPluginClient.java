/*
 * Adapts the SSRS API client to the plugin client contract, turning settings and request
 * parameters into SSRSClient calls and shaping the results. The constructor builds one SSRSClient
 * from the profile's username and password, and every later call reuses it with the settings
 * passed in. When the settings carry external filters, those filters replace the caller's request
 * parameters for data and media calls. Profiles are compared by username, password and domain, so
 * equal credentials are recognized as the same connection.
 */
package com.pelvirex.collector.plugin.ssrs.client;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.ssrs.SSRSSettings;
import com.pelvirex.collector.plugin.ssrs.api.SSRSClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRSPluginClient extends PluginClient {

    private static final Logger logger = LoggerFactory.getLogger(SSRSPluginClient.class);

    private SSRSConnectionProfile connectionProfile;
    private SSRSClient client;

    /**
     * The profile is stored only when it is an SSRSConnectionProfile. Any exception while building
     * the SSRSClient is rethrown as MIRuntimeException, carrying only its message.
     */
    protected SSRSPluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);
        if (connectionProfile instanceof SSRSConnectionProfile) {
            this.connectionProfile = (SSRSConnectionProfile) connectionProfile;
        }

        try {
            client = new SSRSClient(this.connectionProfile.getUsername(),this.connectionProfile.getPassword());
        } catch (Exception e) {
            throw new MIRuntimeException(String.format("Internal SSRS Plugin error, couldn't instantiate SSRS API Client. " +
                    "Message - %s", e.getMessage()));
        }
    }

    public SSRSServerInfo connect(SSRSSettings settings) throws Exception {
        SSRSServerInfo response = new SSRSServerInfo();
        response.setVersion(client.getVersion(settings));
        return response;
    }

    public List<ExternalReport> getObjects(SSRSSettings settings, boolean hierarchy) {
        return client.getListChildren(settings,hierarchy);
    }

    /**
     * Only the header of the schema query is kept, as the report's columns.
     */
    public ExternalReport getSchema(SSRSSettings settings) throws Exception {
        ExternalReport externalReport = new ExternalReport();
        QueryResponse response = client.getSchema(settings);
        externalReport.setColumns(response.getHeader());
        return externalReport;
    }

    public QueryResponse getData(SSRSSettings settings, List<RequestParameter> requestParameters) throws Exception {
        // Non-empty external filters replace the passed parameters entirely rather than merging
        // with them. With no filters, the caller's list is used unchanged.
        if (settings.getExternalFilters() != null && !settings.getExternalFilters().isEmpty()) {
            requestParameters = convertToRequestParameters(settings.getExternalFilters());
        }
        QueryResponse response = client.getCSVCollection(requestParameters,settings);
        logger.debug("Got {} rows of data", null != response.getData() ? response.getData().size() : 0);
        // Row counts are logged before and after the calculator, so its effect on the rows shows
        // in debug output. A null data list is logged as 0.
        QueryResponseCalculator responseCalculator = new QueryResponseCalculator(settings);
        response = responseCalculator.calculate(response);
        logger.debug("Return {} rows of data", null != response.getData() ? response.getData().size() : 0);
        return response;
    }

    public InputStream getMediaData(SSRSSettings settings, List<RequestParameter> requestParameters) throws Exception {
        if (settings.getExternalFilters() != null && !settings.getExternalFilters().isEmpty()) {
            requestParameters = convertToRequestParameters(settings.getExternalFilters());
        }
        return client.getMediaCollection(requestParameters,settings);
    }

    @Override
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        // The same instance matches at once. Otherwise the classes must be identical, not merely
        // both SSRS profiles, before username, password and domain are compared null-safely.
        if (this.connectionProfile == connectionProfile) return true;
        if (connectionProfile == null || this.connectionProfile.getClass() != connectionProfile.getClass()) return false;
        SSRSConnectionProfile that = (SSRSConnectionProfile) connectionProfile;
        return Objects.equals(this.connectionProfile.getUsername(), that.getUsername()) &&
            Objects.equals(this.connectionProfile.getPassword(), that.getPassword()) &&
                Objects.equals(this.connectionProfile.getDomain(), that.getDomain());
    }

    private List<RequestParameter> convertToRequestParameters(List<ExternalFilterCriteria> externalFilters) {
        List<RequestParameter> requestParameters = new ArrayList<>(externalFilters.size());
        for (ExternalFilterCriteria oldFilter : externalFilters) {
            // Each filter keeps its name and full value list and is marked BULK. For example, a
            // filter region with [east, west] becomes one BULK parameter region=[east, west].
            RequestParameter newFilter = new RequestParameter(oldFilter.getFilterName(), oldFilter.getFilterValues(), RequestParameter.RequestParameterType.BULK);
            requestParameters.add(newFilter);
        }
        return requestParameters;
    }
}
