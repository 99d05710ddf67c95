/*
 * Connects to a Tableau server through a web client and a REST client built from the same
 * connection profile, then serves workbook, view, data-download and last-update queries through
 * them. connect() logs the web client in, retrying once with a site id looked up by site name if
 * the first login fails, then logs the REST client in and records the server and API versions in
 * serverInfo. A null serverInfo marks an instance as not yet connected; once it is set, connect()
 * only probes both clients and refreshes the API version. Data source update dates are kept in a
 * static cache shared by every instance. Checked MIException from the REST delegates and from
 * setupServerInfo is rethrown wrapped in MIRuntimeException, while getData and getDataWithFilters
 * let it through unchanged.
 */
package com.pelvirex.collector.plugin.tableau.pluginclient;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.tableau.entities.DataSource;
import com.pelvirex.collector.plugin.tableau.entities.TableauServerInfo;
import com.pelvirex.collector.plugin.tableau.entities.View;
import com.pelvirex.collector.plugin.tableau.entities.Workbook;
import com.pelvirex.collector.plugin.tableau.exceptions.TrustedAuthException;
import com.pelvirex.collector.plugin.tableau.rest.RestAPIClient;
import com.pelvirex.collector.plugin.tableau.settings.TableauQueryParameters;
import com.pelvirex.collector.plugin.tableau.settings.TableauSettings;
import com.pelvirex.collector.plugin.tableau.web.WebAPIClient;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.clientbuilder.HttpClientParameters;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
public class TableauPluginClient extends PluginClient {
    private static final Logger logger = LoggerFactory.getLogger(TableauPluginClient.class);

    /**
     * Both clients are built once in the constructor from the same profile, HTTP parameters and
     * external report id, and are kept for the life of this instance.
     */
    private final WebAPIClient webAPIClient;
    private final RestAPIClient restAPIClient;

    private TableauConnectionProfile connectionProfile;
    /**
     * Null until setupServerInfo finishes; connect(), connectWebAPI(), connectRestAPI() and
     * loginRestAPI() all test it to decide whether a login is still needed.
     */
    private TableauServerInfo serverInfo;

    /**
     * Static, so entries written by one instance are read by all others, and nothing here removes
     * them: a cached data source is never queried again by this class.
     */
    private static final Map<String, String> DATA_SOURCE_CACHE = new ConcurrentHashMap<>(); // DS id : update date

    protected TableauPluginClient(ConnectionProfile connectionProfile) {
        super(connectionProfile);

        // Any other profile type makes construction fail with MIRuntimeException.
        if (connectionProfile instanceof TableauConnectionProfile) {
            TableauConnectionProfile tableauConnectionProfile = (TableauConnectionProfile) connectionProfile;
            this.connectionProfile = (TableauConnectionProfile) connectionProfile;
            this.webAPIClient = new WebAPIClient(tableauConnectionProfile, tableauConnectionProfile.getHttpClientParameters(),
                    ((TableauSettings)connectionProfile).getExternalReportId());
            this.restAPIClient = new RestAPIClient(tableauConnectionProfile,
                                                   tableauConnectionProfile.getHttpClientParameters(),
                                                   ((TableauSettings)connectionProfile).getExternalReportId());
        } else {
            throw new MIRuntimeException("Internal Plugin exception, Connection Profile doesn't match Tableau Connection Profile type");
        }
    }

    public BIServerInfo connect(TableauQueryParameters queryParameters, String passedApiVersion) throws IOException, MIException {

        // First connection: full login of both clients; the else branch reuses the sessions
        // already held.
        if (this.serverInfo == null) {
            try {
                this.webAPIClient.login(queryParameters);
            } catch (TrustedAuthException e) {
                // Caught ahead of the general Exception clause so it escapes without the site-name
                // retry.
                throw e; // trust issue we can't login
            } catch (Exception e) {
                // Any other login failure is treated as a possible site name, so a name-to-id map
                // of sites is fetched and the login tried again with the id.
                logger.warn("login failed , trying to convert site name to site id");

                Map<String, String> sitesNameIdPair = null;
                // Trusted authentication reads the site list through the REST client, every other
                // auth type through the web client; the cast means queryParameters must also be a
                // TableauConnectionProfile.
                switch (((TableauConnectionProfile)queryParameters).getAuthType()) {
                    case TRUSTED:
                        sitesNameIdPair = restAPIClient.getSites();

                        break;
                    default:
                        sitesNameIdPair = webAPIClient.getSites();

                        break;
                }

                String site = ((TableauSettings)queryParameters).getSite();
                if (sitesNameIdPair.containsKey(site)) {
                    // Example: if the map sends "abc" to "abc", a retry would repeat the same
                    // failed login, so the original exception is wrapped and thrown instead.
                    if (sitesNameIdPair.get(site).equals(site)) { // do not try to login with site id if it is already set
                        logger.warn("converting site name-id will not help");
                        throw new MIRuntimeException(e);
                    }

                    restAPIClient.removeXTableauAuthToken();

                    ((TableauSettings) queryParameters).setSite(sitesNameIdPair.get(site));
                    // Second and last attempt; queryParameters now permanently holds the site id,
                    // and a failure here propagates with no further retry.
                    this.webAPIClient.login(queryParameters);
                } else {
                    logger.error("site :{} does not exist on server", site);
                    throw new MIRuntimeException("site: " + site + " does not exist on server");
                }
            }

            // The REST login runs only after the web login succeeds, and setupServerInfo runs
            // last, so serverInfo stays null if any step fails and the next connect() starts over.
            this.restAPIClient.logIn();

            setupServerInfo(queryParameters.getApiVersion());
        } else {
            logger.debug("Reusing plugin client #{}. Checking server connection", getId());
            // Reuse branch: these results are discarded; the calls only check that both sessions
            // still work, and any failure propagates as an exception.
            webAPIClient.getVersion();
            restAPIClient.getSiteId(); // this is enough to check connection for REST API
            // Recomputed on every reuse so that a different passedApiVersion takes effect without
            // a new login.
            serverInfo.setApiVersion(getAPIVersion(serverInfo.getVersion(), passedApiVersion));
            logger.debug("Server connection for plugin client #{} is valid.", getId());
        }

        return serverInfo;
    }

    public void connectWebAPI(TableauQueryParameters queryParameters) throws IOException, MIException {
        // Unlike connect(), the web login here runs on every call; server info is still built only
        // once.
        this.webAPIClient.login(queryParameters);

        if (this.serverInfo == null) {
            setupServerInfo(queryParameters.getApiVersion());
        }
    }

    /**
     * REST-only counterpart of connectWebAPI, with MIException from the login turned into an
     * unchecked MIRuntimeException.
     */
    public void connectRestAPI(TableauQueryParameters queryParameters) throws IOException {
        try {
            this.restAPIClient.logIn();
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }

        if (this.serverInfo == null) {
            setupServerInfo(queryParameters.getApiVersion());
        }
    }

    /**
     * The new TableauServerInfo is assigned once its version is known, so after a failure later
     * connect() calls log in again.
     */
    private void setupServerInfo(String passedApiVersion) throws IOException {
        TableauServerInfo serverInfo = new TableauServerInfo();

        String tableauVersion;
        try {
            tableauVersion = this.webAPIClient.getVersion();
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }

        serverInfo.setVersion(tableauVersion);
        serverInfo.setApiVersion(getAPIVersion(tableauVersion, passedApiVersion));
        this.serverInfo = serverInfo;
    }

    /**
     * Logs the REST client in only while serverInfo is null, so after any successful connect this
     * does nothing.
     */
    public void loginRestAPI() throws IOException {
        if (this.serverInfo == null) {
            try {
                this.restAPIClient.logIn();
            } catch (MIException e) {
                throw new MIRuntimeException(e);
            }
        }
    }

    /**
     * A non-blank passed version always wins; otherwise the server version decides between "2.0"
     * and "2.2". Example: passed "" and server "10.1" gives "2.2"; server "9.0" gives "2.0".
     */
    private String getAPIVersion(String tableauVersion, String passedApiVersion) {
        String apiVersion = "2.0";

        if (!StringUtils.isNullOrWhitespace(passedApiVersion)) {
            apiVersion = passedApiVersion;
        } else if (Double.parseDouble(tableauVersion) >= 9.3) {
            apiVersion = "2.2";
        }

        return apiVersion;
    }

    /**
     * Thin REST delegates that wrap MIException in MIRuntimeException.
     */
    public List<Workbook> getWorkbooks(TableauQueryParameters queryParameters) throws IOException {
        try {
            return this.restAPIClient.getWorkbooks(queryParameters);
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }
    }

    public List<View> getViewsByWorkbooks(List<Workbook> workbooks) throws IOException {
        try {
            return this.restAPIClient.getViewsByWorkbooks(workbooks);
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }
    }

    public List<View> getViewsBySite() throws IOException {
        try {
            return this.restAPIClient.getViewsBySite();
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }
    }

    /**
     * Both data downloads go through the web client.
     */
    public InputStream getData(CommandType command, TableauQueryParameters queryParameters) throws IOException, MIException {
        return this.webAPIClient.getData(command, queryParameters);
    }

    public InputStream getDataWithFilters(CommandType command, TableauQueryParameters queryParameters, List<? extends ExternalFilterCriteria> filters) throws IOException, MIException {
        return this.webAPIClient.getData(command, queryParameters, filters);
    }

    /**
     * Returns the latest update time across the workbook's data sources as "yyyy-MM-dd HH:mm:ss",
     * or null when the workbook has no data sources or none could be read.
     */
    public String getDataLastUpdateTime(String workbookId) throws IOException {
        List<DataSource> dataSources;
        try {
            dataSources = this.restAPIClient.getDataSourcesByWorkbook(workbookId);
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }

        if (dataSources != null && !dataSources.isEmpty()) {
            List<String> updateDates = new ArrayList<>();

            for (DataSource dataSource : dataSources) {

                // Cache hit: no REST call is made for this data source.
                if (DATA_SOURCE_CACHE.containsKey(dataSource.getId())) {
                    String updateDate = DATA_SOURCE_CACHE.get(dataSource.getId());
                    updateDates.add(updateDate);

                    logger.debug("Obtaining update date ({}) for {} datasource from cache", updateDate, dataSource.getName());
                } else {
                    DataSource queriedDataSource;
                    try {
                        queriedDataSource = this.restAPIClient.queryDataSource(dataSource.getId());
                    } catch (Exception e) {
                        logger.warn("Could not get datasource metadata, error - {}", e.getMessage());
                        continue;
                    }
                    String updateDate = queriedDataSource.getUpdateTime();
                    updateDates.add(updateDate);

                    // Stored under the id returned by the query, while lookups use the id from the
                    // workbook listing; the two must match for later calls to hit.
                    DATA_SOURCE_CACHE.put(queriedDataSource.getId(), updateDate);
                    logger.debug("Obtaining update date ({}) for {} datasource from REST call", updateDate, dataSource.getName());
                }
            }

            // Reached when every lookup failed.
            if (updateDates.isEmpty()) {
                return null;
            }

            List<Date> parsedDates = parseDates(updateDates);
            // Ascending sort, so the last element is the most recent date.
            Collections.sort(parsedDates);

            return convertToMiDateFormat(parsedDates.get(parsedDates.size() - 1));
        }

        return null;
    }

    private String convertToMiDateFormat(Date lastUpdateDate) {
        // SimpleDateFormat formats in the JVM default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(lastUpdateDate);
    }

    private List<Date> parseDates(List<String> updateDates) {
        List<Date> dates = new ArrayList<>();
        // The quoted 'Z' is matched as literal text, not read as UTC, so the time is parsed in the
        // default zone and the wall-clock value carries through unchanged to
        // convertToMiDateFormat. A string in any other shape throws IllegalArgumentException and
        // aborts the whole call.
        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'");
        for (String updateDate : updateDates) {
            DateTime date = dateFormatter.parseDateTime(updateDate);
            dates.add(date.toDate());
        }

        return dates;
    }

    /**
     * True only when server, username, password, auth type, site, key store and trust store all
     * match; a profile of any other type gives false.
     */
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile) {
        if (!(connectionProfile instanceof TableauConnectionProfile)) {
            return false;
        }

        TableauConnectionProfile that = (TableauConnectionProfile) connectionProfile;

        return this.connectionProfile.getServer().equals(that.getServer())
            && this.connectionProfile.getUsername().equals(that.getUsername())
            && this.connectionProfile.getPassword().equals(that.getPassword())
            && this.connectionProfile.getAuthType().equals(that.getAuthType())
            && this.connectionProfile.getSite().equals(that.getSite())
            && equalsByHttpClientParameters(that.getHttpClientParameters());
    }

    /**
     * Only the key store and trust store are compared; other HTTP client parameters do not affect
     * the result.
     */
    private boolean equalsByHttpClientParameters(HttpClientParameters thatConnectionParameters) {
        HttpClientParameters thisConnectionParameters = this.connectionProfile.getHttpClientParameters();
        return thisConnectionParameters.getKeyStore().equals(thatConnectionParameters.getKeyStore())
            && thisConnectionParameters.getTrustStore().equals(thatConnectionParameters.getTrustStore());
    }
}
