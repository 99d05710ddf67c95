/*
 * Adapts a QlikShellClient, which runs an external process, to the plugin client API. Each public
 * call passes the settings to DirectCall or DirectCallCSV. It throws ShellExecutionException when
 * the response type is ERROR. Otherwise it either deserializes the JSON body with Gson, parses
 * tab-separated output into a QueryResponse, or returns the body as a base64-decoding stream. The
 * constructor accepts only QlikViewConnectionProfile instances, and equalsByConnectionProfile
 * compares profiles field by field.
 */
package com.pelvirex.collector.plugin.qlik.client;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.qlik.QlikSettings;
import com.pelvirex.collector.plugin.qlik.shell.QlikShellClient;
import com.pelvirex.collector.plugin.qlik.shell.ShellExecutionException;
import com.pelvirex.collector.plugin.qlik.shell.response.PluginNETResponse;
import com.pelvirex.collector.plugin.qlik.shell.response.PluginNETResponseType;
import com.pelvirex.collector.plugin.settings.CsvOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64InputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QlikViewPluginClient extends PluginClient {	
	private final static Logger logger = LoggerFactory.getLogger(QlikViewPluginClient.class);	
	
	/**
	 * The same profile object handed to the superclass, kept under the narrower type so the
	 * Qlik-specific getters can be used in equalsByConnectionProfile.
	 */
	private final QlikViewConnectionProfile clientConnectionProfile;
	/**
	 * QlikShellClient declares no fields, so reusing one instance across calls carries no state
	 * between them.
	 */
	private final QlikShellClient qlikClient;
	
	protected QlikViewPluginClient(ConnectionProfile connectionProfile) {
		super(connectionProfile);
		// Any other profile type fails here with MIRuntimeException, so the rest of the class can
		// rely on the Qlik getters being available.
		if (connectionProfile instanceof QlikViewConnectionProfile) {
			this.clientConnectionProfile = (QlikViewConnectionProfile) connectionProfile;
		}
		else {
			throw new MIRuntimeException("Internal Plugin exception, Connection Profile doesn\'t match QlikView Connection Profile type");
		}
		
		qlikClient = new QlikShellClient();
	
	}

	/**
	 * Runs the command carried in the settings and deserializes the JSON body into BIServerInfo.
	 */
	public BIServerInfo connect(QlikSettings settings) throws Exception {
		logger.debug("Testing connection.");
		
		PluginNETResponse dotNetResponse = qlikClient.DirectCall(settings);
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());			
		
		// The body bytes are turned into a String with the platform default charset before Gson
		// parses them.
		return new Gson().fromJson(new String(dotNetResponse.serialize()), BIServerInfo.class);
	}
	
	public List<ExternalReport> getObjects(QlikSettings settings) throws Exception {
		logger.debug("Pulling objects, qvwFilter - {}", settings.getQvwFilter());

		PluginNETResponse dotNetResponse = qlikClient.DirectCall(settings);
		// A TypeToken keeps the element type of the list, which erasure would otherwise lose, so
		// Gson builds ExternalReport objects.
		Type listType = new TypeToken<List<ExternalReport>>() {}.getType();
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());	
		
		return new Gson().fromJson(new String(dotNetResponse.serialize()), listType);
		
	}

	/**
	 * Fetches the output through the CSV call but uses only the parsed header, returning a report
	 * that has columns and nothing else.
	 */
	public ExternalReport getSchema(QlikSettings settings) throws Exception {
		ExternalReport report = new ExternalReport();
		
		PluginNETResponse dotNetResponse = qlikClient.DirectCallCSV(settings);
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());
		
		InputStream is = dotNetResponse.getStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		
		// The tab separator is set whatever separator the configured options hold, and schema-only
		// mode is requested because only the header is read below.
		CsvOptions csvOptions = settings.getCsvOptions().setSeparator('\t').setGetSchemaOnly(true);
		QueryResponseParser parser = new QueryResponseParser(new CsvMIReader(br), csvOptions);
		
		QueryResponse response = parser.parse();
		report.setColumns(response.getHeader());
		
		return report;
	}
	
	/**
	 * Parses the tab-separated output with the configured type overrides, then returns the result
	 * of running QueryResponseCalculator, built from the same settings, over it.
	 */
	public QueryResponse getData(QlikSettings settings) throws Exception {
		PluginNETResponse dotNetResponse = qlikClient.DirectCallCSV(settings);
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());
		
		InputStream is = dotNetResponse.getStream();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		CsvOptions csvOptions = settings.getCsvOptions().setSeparator('\t');
		
		QueryResponseParser parser = new QueryResponseParser(new CsvMIReader(br), csvOptions, settings.getTypeOverrides());
		QueryResponse response = parser.parse();
		QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
		response = calculator.calculate(response);
		
		return response;		
	} 	

	/**
	 * The response body is treated as base64 text, and the wrapper decodes it as the caller reads.
	 */
	public InputStream getImage(QlikSettings settings) throws Exception {
		PluginNETResponse dotNetResponse = qlikClient.DirectCall(settings);
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());			
		
		InputStream imageStream = dotNetResponse.getStream();
		
		return new Base64InputStream(imageStream);
	} 

	public ExternalReport getMetadata(QlikSettings settings) throws Exception {
		logger.debug("Obtain metadata, command - {}", settings.getCommand());

		PluginNETResponse dotNetResponse = qlikClient.DirectCall(settings);
		
		if (dotNetResponse.getResponseType() == PluginNETResponseType.ERROR)
			throw new ShellExecutionException(dotNetResponse.getMessage());	
		
		return new Gson().fromJson(new String(dotNetResponse.serialize()), ExternalReport.class);
	}	
	
	@Override
	public boolean equalsByConnectionProfile(ConnectionProfile clientConnectionProfile) {
		// Identity shortcut; it also returns true when both references are null.
		if (this.clientConnectionProfile == clientConnectionProfile)
			return true;
		
		// The runtime classes must match exactly, so a subclass of the same profile type compares
		// unequal.
		if (clientConnectionProfile == null || this.clientConnectionProfile.getClass() != clientConnectionProfile.getClass())
			return false;		
		
        final QlikViewConnectionProfile that = (QlikViewConnectionProfile) clientConnectionProfile;
        // isUseAuthForQMS and isUseQmsApi are not compared, so profiles that differ only in those
        // flags count as equal.
        return Objects.equals(this.clientConnectionProfile.getUsername(), that.getUsername()) &&
                Objects.equals(this.clientConnectionProfile.getPassword(), that.getPassword()) &&
                Objects.equals(this.clientConnectionProfile.getUserDomain(), that.getUserDomain()) &&
                Objects.equals(this.clientConnectionProfile.getServer(), that.getServer()) &&
                Objects.equals(this.clientConnectionProfile.getPathToServerFolder(), that.getPathToServerFolder()) &&
                Objects.equals(this.clientConnectionProfile.getQlikHosts(), that.getQlikHosts());
	}

}
