/*
 * Holds the Tableau plugin settings, with each field tied to a configuration key through
 * @Property. The object serves as query parameters, connection profile and HTTP client parameters
 * at once, and getHttpClientParameters returns it. parseExtraFields fills in the database server
 * from a request property or from the server URL. parseExtraQuerySpec takes the report id from a
 * "view" entry. Certificate handling is derived from verifySslCerts together with trustStore.
 */
package com.pelvirex.collector.plugin.tableau.settings;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.collector.plugin.tableau.pluginclient.TableauConnectionProfile;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.config.RequestConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaBeans for plugin's settings
 */
public class TableauSettings extends PluginSettings implements TableauHttpClientParameters, TableauQueryParameters, TableauConnectionProfile
{
	/**
	 * Each constant's name is appended to its alias list, so RSA answers to both "default" and
	 * "RSA".
	 */
	public enum TableauAuthType {
		TABLEAU, RSA("default"), TRUSTED;

		private List<String> aliases;

		/**
		 * A call with no arguments passes an empty array, not null, so the null branch only runs
		 * for an explicit null. toString() already returns the constant name here because Enum's
		 * own constructor has run.
		 */
		TableauAuthType(String... aliases) {
			if (aliases == null) {
				this.aliases = new ArrayList<>();
			}
			else {
				this.aliases = new ArrayList<>(Arrays.asList(aliases));
			}
			this.aliases.add(toString());
		}
		
		public List<String> getAliases() {
			return aliases;
		}

		/**
		 * The match ignores case, so "Default" becomes "default" and returns RSA. Null, empty or
		 * unknown input throws, and the message lists every alias.
		 */
		public static TableauAuthType fromString(String command) throws IllegalArgumentException {
			if (command != null && !command.isEmpty()) {
				command = command.toLowerCase();
				for (TableauAuthType type : values()) {
					for (String alias : type.getAliases()) {
						if (alias.toLowerCase().equals(command)) {
							return type;
						}	
					}
				}
			}
			throw new IllegalArgumentException(String.format("Command must be %s", StringUtils.join(getAllAliases(), ',')));
		}

		/**
		 * The set removes duplicate aliases, but a HashSet has no fixed order, so the alias order
		 * in the error message can vary.
		 */
		private static List<String> getAllAliases() {
			Set<String> result = new HashSet<>();
			for (TableauAuthType cmd : values()) {
				result.addAll(cmd.getAliases());
			}
			return new ArrayList<>(result);
		}
	}
	
	
	public enum HttpClientType{
		APACHE, URL;
		
		/**
		 * Matches constant names regardless of case, so "url" gives URL. The error message echoes
		 * the input after lowercasing, or null.
		 */
		public static HttpClientType fromString(String sHttpClientType) throws IllegalArgumentException {
			if (sHttpClientType != null && !sHttpClientType.isEmpty()) {
				sHttpClientType = sHttpClientType.toLowerCase();
				for (HttpClientType type : values()) {
					if (type.name().toLowerCase().equals(sHttpClientType)) {
						return type;
					}
				}
			}
			throw new IllegalArgumentException(String.format("Invalid Client Type '%s'", sHttpClientType));
		}
	}
	
	private static Logger logger = LoggerFactory.getLogger(TableauSettings.class);

	/**
	 * The pattern expects two segments of word characters or hyphens separated by a slash, such as
	 * "Sales/Overview".
	 */
	@Property("external_report_id")
	@Validate(regex = "([\\w-]+)\\/([\\w-]+)")
	private String externalReportId;
	
	/**
	 * name of the site 
	 */
	@Property("site")
	private String site = "";

	/**
	 * name of the project associated with the desired view
	 */
	@Property("project")
	private MultiPattern projects;
	
	/**
	 * name of tmp file used for report to export values in plugin
	 */
	@Property("exportFileOverride")
	private String exportFileOverride = "";
	
	@Property("forceRefresh")
	private boolean forceRefresh = false;
	
	/**
	 * The default, RSA, is the constant reached by the "default" alias.
	 */
	@Property("authMethod")
	private TableauAuthType authType = TableauAuthType.RSA;
	
	@Property("trustedUser")
	private String trustedUser;
	
	@Deprecated
	@Property("forceSSLTrust")
	private boolean forceSslTrust = true;
	
	/**
	 * While this is false and trustStore is empty, trustEveryone() returns true.
	 */
	@Property("verifySSLCerts")
	private boolean verifySslCerts = false;
	
	@Property("httpClientType") 
	private HttpClientType httpClientType = HttpClientType.APACHE;

	@Property("maxNumberOfFetches")
	private int maxNumberOfFetches = 200;
	
	@Property("viewsFromDb")
	private boolean getViewsFromDB = false;
	
	@Encrypted
	@Property("dbPassword")
	private String dbPass = "";
	private String dbServer = "localhost";
	
	@Property("useCustomViews")
	private boolean useCustomViews = false;
	
	@Property("useRestApi")
	private boolean useRestApi = false;
	
	@Encrypted
	@Property("clientKeyPassword")
	private String clientKeyPassword = "";
	
	/**
	 * The pattern needs a slash followed by a non-empty last part, such as "certs/store.jks".
	 */
	@Encrypted
	@Property("trustStore")
	@Validate(regex = "(.+)\\/([^\\/]+)")
	private String trustStore = "";
	
	@Encrypted
	@Property("trustStorePassword")
	private String trustStorePassword = "";
	
	@Encrypted
	@Property("keyStore")
	private String keyStore = "";
	
	@Encrypted
	@Property("keyStorePassword")
	private String keyStorePassword = "";

	/**
	 * Accepts digits with at most one dotted part: "3" and "3.19" match, "3.19.1" does not.
	 */
	@Property("apiVersion")
	@Validate(regex = "^\\d+(\\.\\d+)?$")
	private String apiVersion;

	/**
	 * 5 * 60 * 1000 = 300000 milliseconds, which is five minutes. getRequestConfig passes the
	 * value on as the socket timeout.
	 */
	@Property("httpTimeout")
	private int socketTimeout = 5 * 60 * 1000;

	@Property("includeUpdateTime")
	private boolean includeUpdateTime = true;
	
	@Property("server")
	private URL server = null;

	public boolean isUseRestApi() {
		return useRestApi;
	}

	@Override
	public HttpClientType getHttpClientType() {
		return httpClientType;
	}
	
	/**
	 * The filter pattern accepts lines such as "tableau-filter = Region=East,West AND Year==2020".
	 * It allows one or more name=value pairs, each with = or ==, joined by AND, and or &. A value
	 * may list items separated by commas or ampersands.
	 */
	public TableauSettings()
	{
		super(Arrays.asList("tmpFile", "view"),
				Collections.singletonList("^tableau-filter\\s*=\\s*(([^=&,]+)==?([^=&,]*([,&][^=&,]*)*)((AND|and|&)(([^=&,]+)==?([^=&,]*([,&][^=&,]*)*)))*)$"));
	}
	
	
	public void parseExtraFields( QueryRequest request ) throws Exception {
		// Extra setting of servers
		if(!request.getPluginProperty("dbServer").trim().isEmpty()) {
			dbServer = request.getPluginProperty("dbServer");
		} else {
			dbServer = getServerWithPort();
			if(dbServer != null)
			{
				Pattern pattern = Pattern.compile("http://|https://", Pattern.CASE_INSENSITIVE);
	
				Matcher matcher = pattern.matcher(dbServer);
				dbServer = matcher.replaceFirst("");
			}
		}
	}


	@Override
	public String getServer() {
		// Uses a different getWith flag combination depending on whether the URL has its default
		// port, and returns null while no server is set.
		if (server != null) {
			if (server.isDefaultPort()) {
				return server.getWith(true, false, false);
			}
			else {
				return server.getWith(true, true, false);
			}
		}
		return null;
	}


	public URL getServerURL() {
		return server;
	}


	@Override
	public String getServerWithPort()
	{
		return server == null ? null : server.getWith(true, true, true);
	}
	
	public URL getURLServer() {
		return server;
	}
	
	/**
	 * Handles the "view" key of a query spec by setting the external report id.
	 */
	public void parseExtraQuerySpec(String... params)
	{
		// The key is lowercased, so "VIEW" also matches. The value passes through
		// setExternalReportId, which drops any '#' fragment. Other keys are ignored. A "view"
		// entry needs at least two elements.
		String key = params[0].toLowerCase();
		if (key.equals("view")) {
			setExternalReportId(params[1]);
			return;
		}
	}
	

	@Override
	public void setServer(String server) {
		super.setServer(server);
	}

	/**
	 * Returns the first external filter, or null when there are none.
	 */
	@Deprecated
	public ExternalFilterCriteria getTableauFilter() {
		List<ExternalFilterCriteria> vqFilters = getExternalFilters();
		logger.debug("External filters length: {}",vqFilters.size());
		return vqFilters.isEmpty() ? null : vqFilters.get(0);
	}


	@Override
	public List<ExternalFilterCriteria> getTableauFilters() {
		List<ExternalFilterCriteria> vqFilters = getExternalFilters();
		logger.debug("External filters length: {}",vqFilters.size());
		return vqFilters;
	}

	/**
	 * A null argument is ignored, so the previous site (initially "") is kept.
	 */
	public void setSite(String site) {
		if(site == null)
			return;
		this.site = site;
	}

	@Override
	public String getSite() {
		return site;
	}
	@Override
	public boolean isForceRefresh() {
		return forceRefresh;
	}
	@Override
	public MultiPattern getProjects() {
		return projects;
	}

	public String getExportFileOverride(){
		return exportFileOverride;
	}
	
	public void setAuthType(TableauAuthType authType) {
		this.authType = authType;
	}	

	@Override
	public TableauAuthType getAuthType() {
		return authType;
	}
	
	@Override
	public String getTrustedUser() {
		// Falls back to the configured username when trustedUser is null or only whitespace.
		return StringUtils.isNullOrWhitespace(trustedUser) ? getUsername() : trustedUser;
	}

	public boolean isGetViewsFromDB() {
		return getViewsFromDB;
	}

	public String getDbPassword() {
		return dbPass;
	}	
	
	public String getDbServer() {
		return dbServer;
	}	

	public char getCsvDelimiter() {
		return getCsvOptions().getSeparator();
	}
	
	public int getSampleSize() {
		return getCsvOptions().getContextLines();
	}

	/**
	 * @deprecated Use setVerifySslCerts instead
	 */
	@Deprecated
	public void setForceSslTrust(boolean forceSslTrust) {
		this.forceSslTrust = forceSslTrust;
		verifySslCerts = !this.forceSslTrust; 
	}

	public boolean isVerifySslCerts() {
		return verifySslCerts;
	}

	public void setVerifySslCerts(boolean verifySslCerts) {
		this.verifySslCerts = verifySslCerts;
	}

	/**
	 * The split limit of 2 cuts at the first '#': "Sales/Overview#tab" becomes "Sales/Overview". A
	 * URL without '#' comes back unchanged.
	 */
	public static String stripUrlHashMark(String url) 
	{
		// drop everything from the first '#' on
		String parts[] = url.split("#", 2);
		return parts[0];
	}

	@Override
	public String getExternalReportId() {
		return externalReportId;
	}

	public void setExternalReportId(String vizId)
	{
		this.externalReportId = stripUrlHashMark(vizId);
	}

	public boolean isUseCustomViews() {		
		return useCustomViews;
	}
	
	public void setUseCustomViews(boolean value)
	{
		this.useCustomViews = value;
	}
	
	@Override
	public String getTrustStore()
	{
		return trustStore;
	}
	public String getTrustStorePassword()
	{
		return trustStorePassword;
	}


	/**
	 * Only the socket timeout is set, and every other request setting keeps the HttpClient
	 * default.
	 */
	public RequestConfig getRequestConfig() {
    return RequestConfig.custom()
       .setSocketTimeout(socketTimeout)
       .build();
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	/**
	 * True only when certificate verification is off and no trust store is configured. For
	 * example, verifySslCerts=false with trustStore="" gives true, and setting either of them
	 * gives false.
	 */
	public boolean trustEveryone() {
		return !(isVerifySslCerts() || !StringUtils.isNullOrWhitespace(trustStore));
	}

	/**
	 * Hostname checking follows the same switch as certificate verification.
	 */
	public boolean verifyHostname() {
		return isVerifySslCerts();
	}

	public boolean followRedirect() {
		return true;
	}


	@Override
	public String getKeyStore() {
		return keyStore;
	}


	public String getKeyStorePassword() {
		return keyStorePassword;
	}


	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}


	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}


	public String getClientKeyPassword() {
		return clientKeyPassword;
	}


	public void setClientKeyPassword(String clientKeyPassword) {
		this.clientKeyPassword = clientKeyPassword;
	}	
	

	public int getMaxNumberOfFetches() { return maxNumberOfFetches; }

	@Override
	public String getApiVersion() {
		return apiVersion;
	}
	
	public void setApiVersion(String apiVersion)
	{
		this.apiVersion = apiVersion;
	}


	public int getSocketTimeout() {
		return socketTimeout;
	}


	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}

	public boolean isIncludeUpdateTime() { return includeUpdateTime; }

	public void setIncludeUpdateTime(boolean includeUpdateTime) {
		this.includeUpdateTime = includeUpdateTime;
	}


	/**
	 * Returns this object, so HTTP client settings are read from the same instance as every other
	 * setting.
	 */
	@Override
	public TableauHttpClientParameters getHttpClientParameters() {
		return this;
	}

}
