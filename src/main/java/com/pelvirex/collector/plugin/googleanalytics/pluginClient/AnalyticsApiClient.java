/*
 * Wraps a Google Analytics management API client and answers the collector's questions about what
 * the server holds. connect lists accounts to test access and keeps a server-info object holding
 * the account username. getObjects walks accounts that match a pattern, then each account's web
 * properties, then each property's views, and turns them into ExternalReport entries. getFilters
 * turns every dimension known to the shared FieldsInfo instance into a bulk request parameter. It
 * fills the segment dimension's values from getSegmentsMap. Each method makes its own list calls
 * to the remote API.
 */
package com.pelvirex.collector.plugin.googleanalytics.pluginClient;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.analytics.Analytics;
import com.google.api.services.analytics.model.Account;
import com.google.api.services.analytics.model.Accounts;
import com.google.api.services.analytics.model.Profile;
import com.google.api.services.analytics.model.Profiles;
import com.google.api.services.analytics.model.Segment;
import com.google.api.services.analytics.model.Segments;
import com.google.api.services.analytics.model.Webproperties;
import com.google.api.services.analytics.model.Webproperty;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.googleanalytics.entities.FieldsInfo;
import com.pelvirex.collector.plugin.googleanalytics.entities.GAField;
import com.pelvirex.collector.plugin.googleanalytics.entities.GASegment;
import com.pelvirex.collector.plugin.googleanalytics.entities.GoogleAnalyticsServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.MultiPattern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsApiClient {

    private static final Logger logger = LoggerFactory.getLogger(AnalyticsApiClient.class);

    /**
     * Built once in the constructor from the caller's transport, JSON factory and credential, then
     * used by every method and exposed through getAnalytics.
     */
    private Analytics analytics;
    /**
     * Assigned only by a successful connect, and replaced on each such call.
     */
    private GoogleAnalyticsServerInfo serverInfo;

    public AnalyticsApiClient(NetHttpTransport httpTransport, JsonFactory jsonFactory, GoogleCredential credential) {
        analytics = new Analytics.Builder(httpTransport, jsonFactory, credential).build();
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /**
     * Listing accounts serves as the connection test. An IOException is logged with its message
     * and rethrown as MIRuntimeException with a fixed text, so the cause appears only in the log.
     * The version is a fixed label, not a value read from the server.
     */
    public BIServerInfo connect() {
        Accounts accounts;
        try {
            accounts = analytics.management().accounts().list().execute();
        } catch (IOException e) {
            logger.error("Test connection failed :{}", e.getMessage());
            throw new MIRuntimeException("Test connection failed");
        }
        serverInfo = new GoogleAnalyticsServerInfo();
        serverInfo.setUserName(accounts.getUsername());
        serverInfo.setVersion("Google analytics");
        return serverInfo;

    }

    /**
     * Makes one accounts call, one web-property call per matching account, and one profile call
     * per web property. Any IOException aborts the whole listing. With hierachy true, each
     * property adds a level-1 entry named "account/property" whose parent is the account id, and
     * each view gets level 0 with its property id as parent. With hierachy false, only views are
     * returned, with no parent or level set.
     */
    public List<ExternalReport> getObjects(boolean hierachy, MultiPattern accauntPattern){
        List<ExternalReport> objects = new ArrayList<>();
        try {
            Accounts accounts = analytics.management().accounts().list().execute();
            List<Account> accauntList = filterAccountsByPattern(accounts.getItems(), accauntPattern);
            for (Account account : accauntList) {
                logger.debug("creating request for getting objects");
                Webproperties properties = analytics.management().webproperties().list(account.getId()).execute();
                for (Webproperty webProperty : properties.getItems()) {
                    if (hierachy) {
                        ExternalReport webPropertyReport = new ExternalReport(webProperty.getId(), account.getName() + "/" + webProperty.getName(), new ArrayList<ReportCapability>());
                        webPropertyReport.setParentId(webProperty.getAccountId());
                        webPropertyReport.setLevel(1);
                        objects.add(webPropertyReport);
                    }
                    Profiles profiles = analytics.management().profiles().list(account.getId(), webProperty.getId()).execute();
                    for (Profile profile : profiles.getItems()) {
                        String parenId = profile.getWebPropertyId();
                        // View ids get a "ga:" prefix, so profile 12345 becomes "ga:12345". Views
                        // advertise DATA and IMAGE, while property entries get an empty capability
                        // list.
                        ExternalReport viewReport = new ExternalReport("ga:" + profile.getId(), profile.getName(), Arrays.asList(ReportCapability.DATA, ReportCapability.IMAGE));
                        if (hierachy) {
                            viewReport.setParentId(parenId);
                            viewReport.setLevel(0);
                        }
                        objects.add(viewReport);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("getting objects faild :{}", e.getMessage());
            throw new MIRuntimeException("getting objects faild :{}" + e.getMessage());
        }
        logger.debug("it was found {} objects", objects.size());
        return objects;
    }

    /**
     * Keeps an account when either its id or its name matches any pattern, and preserves the API's
     * order. accauntPattern is dereferenced for every account, so it must not be null.
     */
    private List<Account> filterAccountsByPattern(List<Account> accounts, MultiPattern accauntPattern) {
        List<Account> filterredAccounts = new ArrayList<>();
        for (Account account : accounts) {
            if (accauntPattern.matchesAny(account.getId()) || accauntPattern.matchesAny(account.getName())) {
                filterredAccounts.add(account);
            }
        }
        return filterredAccounts;
    }

    /**
     * Each dimension becomes a BULK parameter with an empty value list. The exception is
     * "ga:segment", whose values are the segment names from getSegmentsMap. If that lookup fails,
     * the segment parameter still appears with no values.
     */
    public List<RequestParameter> getFilters () {
        FieldsInfo fieldsInfo = FieldsInfo.getInstance();
        List<RequestParameter>filters =new ArrayList<>();
        List<GAField> dimensions = fieldsInfo.getDimensions();
        for (GAField dimension : dimensions) {
            RequestParameter filter = new RequestParameter(dimension.getId(), new ArrayList<>(), RequestParameter.RequestParameterType.BULK);
            if (dimension.getId().equals("ga:segment"))
                filter.setFilterValues(new ArrayList<>(getSegmentsMap().keySet()));
            filters.add(filter);
        }
        return filters;
    }

    /**
     * Keys are segment names. If two segments share a name, the later one in the API list replaces
     * the earlier. The only IOException comes from execute, before any entry is added, so on
     * failure a warning is logged and an empty map is returned.
     */
    public Map<String, GASegment> getSegmentsMap(){
        Map<String, GASegment> segmentNameGASegmentPairs = new HashMap<>();
        try {
            Segments segments = analytics.management().segments().list().execute();
            for (Segment segment : segments.getItems()) {
                segmentNameGASegmentPairs.put(segment.getName(),
                        new GASegment(segment.getSegmentId(), segment.getName(), segment.getType()));
            }
        } catch (IOException e) {
            logger.warn("getting segments  faild {}", e.getMessage());
        }
        return segmentNameGASegmentPairs;
    }

}
