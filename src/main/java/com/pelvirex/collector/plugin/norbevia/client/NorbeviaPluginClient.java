/*
 * Wraps one NorbeviaClient per connection profile and passes its calls through to the plugin
 * layer. Callers connect and log in first, then list reports, fetch a schema or data as CSV
 * readers, or fetch PNG and PDF streams. The constructor accepts only NorbeviaSettings profiles.
 * equalsByConnectionProfile compares a given profile field by field with the one this client was
 * built for.
 */
package com.pelvirex.collector.plugin.norbevia.client;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.norbevia.NorbeviaClient;
import com.pelvirex.collector.plugin.norbevia.NorbeviaSettings;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NorbeviaPluginClient extends PluginClient {
	
	private static final Logger logger = LoggerFactory.getLogger(NorbeviaPluginClient.class);

	/**
	 * Kept as the interface type because equalsByConnectionProfile reads only the five getters it
	 * declares.
	 */
	private final NorbeviaConnectionProfile connectionProfile;

	//Every client create client own connection(sessions) for current credentials
	private final NorbeviaClient client;
    
    /**
     * Each instance opens its own NorbeviaClient, so sessions are never shared between profiles.
     */
    protected NorbeviaPluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);
        
        // The check is against NorbeviaSettings, not the interface, so any other
        // NorbeviaConnectionProfile implementation is rejected here.
        if (connectionProfile instanceof NorbeviaSettings) {
        	this.connectionProfile = (NorbeviaConnectionProfile) connectionProfile;
        	client = new NorbeviaClient();
		} else {
			throw new MIRuntimeException("Internal Plugin exception, Connection Profile doesn't match Norbevia Connection Profile type");
		}
    }

    /*****
     * NorbeviaClient methods
     */
    public String connect(NorbeviaSettings norbeviaSettings) throws Exception {
        // The connection to the endpoint URL is opened before login, so login runs on it; the
        // string login returns is passed back unchanged.
        client.connect(norbeviaSettings.getEndPointURL());
        return client.login(norbeviaSettings);
    }

    public List<ExternalReport> getReports(NorbeviaSettings norbeviaSettings, boolean isHierarchy) throws Exception {
        return client.getReports(norbeviaSettings, isHierarchy);
    }

    public MIReader getReportSchema(NorbeviaSettings norbeviaSettings) throws Exception {
        // The true flag asks for the schema instead of data, so an empty parameter list is enough;
        // the CSV text is wrapped in a reader.
        String reportSchema = client.getReportData(true, norbeviaSettings, new ArrayList<RequestParameter>());
        return new CsvMIReader(reportSchema);
    }

    public MIReader getReportData(NorbeviaSettings norbeviaSettings, List<RequestParameter> requestParameters) throws Exception {
        // Same call with false, where the given parameters shape the returned CSV data.
        String reportData = client.getReportData(false, norbeviaSettings, requestParameters);
        return new CsvMIReader(reportData);
    }
    
    public InputStream getImage(NorbeviaSettings norbeviaSettings, List<RequestParameter> requestParameters) throws Exception {
        // The PNG and PDF methods differ only in the content type passed to getMediaReport.
        return client.getMediaReport(norbeviaSettings, ContentType.PNG, requestParameters);
    }

    public InputStream getPDF(NorbeviaSettings norbeviaSettings, List<RequestParameter> requestParameters) throws Exception {
        return client.getMediaReport(norbeviaSettings, ContentType.PDF, requestParameters);
    }

    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        // The same profile object matches at once without reading any fields.
        if (this.connectionProfile == connectionProfile)
            return true;
        // An exact class match is required, so a subclass or another implementation of the
        // interface never matches, even with identical values.
        if (connectionProfile == null || this.connectionProfile.getClass() != connectionProfile.getClass())
            return false;

        NorbeviaConnectionProfile that = (NorbeviaConnectionProfile) connectionProfile;

        // Objects.equals treats two nulls as equal, so two profiles that both lack a namespace
        // still match; the password is compared too, so profiles that differ only in password do
        // not match.
        return Objects.equals(this.connectionProfile.getServer(), that.getServer()) &&
                Objects.equals(this.connectionProfile.getUsername(), that.getUsername()) &&
                Objects.equals(this.connectionProfile.getPassword(), that.getPassword()) &&
                Objects.equals(this.connectionProfile.getNamespace(), that.getNamespace()) &&
                Objects.equals(this.connectionProfile.getDispatcherURL(), that.getDispatcherURL());
    }
}
