/*
 * Holds the Qlik Sense plugin's settings, filled from the named properties on its fields, and
 * derives from them the user-name forms, URL schemes, ports and request URLs the client needs. One
 * regex splits the report id into app, sheet and optional object parts. External filters that
 * match the Qlik "state/analysis/select" pattern become ExternalFilterCriteria entries in the
 * inherited list, and buildSingleApiURL turns them into select parameters. parseExtraFields builds
 * an ordered user map from the configured user and the semicolon-separated qlik_users list.
 * getNextUser then returns the first user still flagged false and records it as the current user.
 */
package com.pelvirex.collector.plugin.qliksense;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.qliksense.client.QlikSenseConnectionProfile;
import com.pelvirex.collector.plugin.qliksense.screenshot.PhantomJSAuthType;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.selenium.SeleniumDriverType;
import com.pelvirex.collector.plugin.settings.url.URL;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.env.MIEnvironment;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

public class QlikSenseSettings extends PluginSettings implements QlikSenseConnectionProfile {
    private static final Logger logger = LoggerFactory.getLogger(QlikSenseSettings.class);
    // QlikObjectId format is: app*sheet[*object]
    private static final String qlikSenseObjectIdPattern = "^(?<app>[^*]+)\\*(?<sheet>[^*]+)(\\*(?<object>[^*]+))?$";

    private static final String domainUsermane = "^(?<domain>[\\w\\W]*)\\\\(?<username>[\\w.-]+)$";
    /**
     * Group 1 is the filter name and group 2 the values; the first group is greedy, so in
     * "state/analysis/select/a/b/c" the name is "a/b" and the values are "c". A leading "/" and
     * "?" are optional.
     */
    private static final String QLIK_EXTERNAL_FILTER_PATTERN = "^\\/?\\??state\\/analysis\\/select\\/(.+)\\/(.+)$";

    /**
     * All three fields read the same external_report_id, each taking one named group. "A1*S2"
     * fills appId and sheetId, while the object group matches nothing because the third part is
     * optional.
     */
    @Property(value = {"external_report_id"}, partRegex = qlikSenseObjectIdPattern, group = "app")
    private String appId;
    @Property(value = {"external_report_id"}, partRegex = qlikSenseObjectIdPattern, group = "sheet")
    private String sheetId;
    @Property(value = {"external_report_id"}, partRegex = qlikSenseObjectIdPattern, group = "object")
    private String objectId;

    /**
     * Default domain, used only when the username carries no "DOMAIN\" prefix of its own.
     */
    @Property("user_domain")
    private String userDomain = "QLIK";

    @Property({"server", "srv_url"})
    private URL server;

    /**
     * Semicolon-separated extra user names; the empty default means parseExtraFields adds no extra
     * users.
     */
    @Property("qlik_users")
    private String qlikUsers = "";

    public Map<String, Boolean> getQlikUsersMap() {
        return qlikUsersMap;
    }

    public void setQlikUsersMap(Map<String, Boolean> qlikUsersMap) {
        this.qlikUsersMap = qlikUsersMap;
    }

    /**
     * Insertion-ordered, so getNextUser tries users in the order parseExtraFields added them. A
     * false value marks a user that getNextUser may still pick.
     */
    private Map<String, Boolean> qlikUsersMap = new LinkedHashMap<>();

    public String getQlikUsers() {
        return qlikUsers;
    }

    @Property("filter")
    private String filterName;

    @Property("includeFilterValues")
    private boolean includeFilterValues;

    @Property({"app_filter", "application_filter"})
    private MultiPattern appFilter = new MultiPattern(null);

    @Property("stream_filter")
    private MultiPattern streamFilter = new MultiPattern(null);

    private List<ExternalFilterCriteria> externalFilters = new ArrayList<>();


    @Property("user_agent")
    private String userAgent = "Mozilla/6.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/37.0.2062.120 Safari/537.36";

    @Encrypted
    @Property("client_key_path")
    private String clientKeyPath;
    @Encrypted
    @Property("client_key_pass")
    private String clientKeyPass;

    @Property("selenium_driver")
    private SeleniumDriverType seleniumDriverType = SeleniumDriverType.PHANTOM_JS;

    @Deprecated
    @Property("path_to_phantom_js")
    private String pathToPhantomJS = MIEnvironment.get().getPhantomJSExecutable();

    @Property("path_to_chromedriver")
    private String pathToChromeDriver = MIEnvironment.get().getChromeDriverExecutable();

    @Property("debug_path")
    private String debugPath;

    @Property("phantom_js_auth_type")
    private PhantomJSAuthType phantomJSAuthType = PhantomJSAuthType.CERT;
    @Property("fetch_entire_sheet_image")
    private boolean fetchEntireSheetImage;

    @Property("image_pull_timeout")
    private int imagePullTimeout = 180000;
    @Property("socket_timeout")
    private int socketTimeout = 30;
    @Property("sheet_filter")
    private MultiPattern sheetFilter = new MultiPattern(null);

    @Property("object_filter")
    private MultiPattern objectFilter = new MultiPattern(null);

    /**
     * Set by getNextUser to the user it last returned.
     */
    private String currentUser = "";

    public String getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(String currentUser) {
        this.currentUser = currentUser;
    }

    /**
     * Registers QLIK_EXTERNAL_FILTER_PATTERN with the superclass; parseExternalFilter recognises
     * matchers by comparing against this exact pattern string.
     */
    public QlikSenseSettings() {
        super(
                new ArrayList<String>(),
                Collections.singletonList(QLIK_EXTERNAL_FILTER_PATTERN)
        );

    }

    public String getAppId() {
        return appId;
    }

    public String getSheetId() {
        return sheetId;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Compiles the pattern on each call and matches the superclass username, which must not be
     * null for Pattern.matcher to succeed.
     */
    private Matcher getMatcher() {
        Pattern p = Pattern.compile(domainUsermane);
        return p.matcher(getUsername());
    }

    @Override
    public String getUserDomain() {
        Matcher m = getMatcher();
        if (m.matches()) {
            return m.group("domain");
        } else {
            if (userDomain == null || userDomain.isEmpty()) {
                throw new MIRuntimeException("Please, provide Domain name.");
            } else {
                return userDomain;
            }
        }
    }

    public String getUsernameWithDomain() throws MIException {
        Matcher m = getMatcher();
        if (m.matches()) {
            return getUsername();
        } else {
            if (userDomain == null || userDomain.isEmpty()) {
                throw new MIException("Please, provide Domain name.");
            } else {
                return String.format("%s\\%s", userDomain, getUsername());
            }
        }
    }

    public String getUsernameWithoutDomain() {
        Matcher m = getMatcher();
        if (m.matches()) {
            return m.group("username");
        } else {
            return getUsername();
        }
    }

    public String getUserAgent() {
        return userAgent;
    }

    @Override
    public String getClientKeyPath() {
        return clientKeyPath;
    }

    @Override
    public String getClientKeyPass() {
        return clientKeyPass;
    }

    public int getImagePullTimeout() {
        return imagePullTimeout;
    }

    @Override
    public int getSocketTimeout() {
        return socketTimeout;
    }

    @Deprecated
    public String getHost() throws URISyntaxException {
        return getServerUrl().getHost();
    }

    public boolean isSecureScheme() throws URISyntaxException {
        return getServerUrl().isSecure();
    }

    public String getHttpScheme() throws URISyntaxException {
        return isSecureScheme() ? "https" : "http";
    }

    public String getWsScheme() throws URISyntaxException {
        return isSecureScheme() ? "wss" : "ws";
    }

    /**
     * The port comes from the scheme alone, not from any port in the server URL.
     */
    public String getHttpPort() throws URISyntaxException {
        return isSecureScheme() ? "443" : "80";
    }

    public MultiPattern getAppFilter() {
        return appFilter;
    }

    public MultiPattern getStreamFilter() {
        return streamFilter;
    }

    public SeleniumDriverType getSeleniumDriverType() {
        return seleniumDriverType;
    }

    @Deprecated
    public String getPathToPhantomJS() {
        return pathToPhantomJS;
    }

    public String getPathToChromeDriver() {
        return pathToChromeDriver;
    }

    @Deprecated
    public String buildWsURL() throws MalformedURLException, URISyntaxException {
        String url = String.format("%s://%s:4747/app/", getWsScheme(), getServerUrl().getHost());
        return url;
    }

    public java.net.URL buildExportURL(String path) throws MalformedURLException, URISyntaxException {
        URL url = getServerUrl();
        String urlStr = String.format("%s://%s%s", getHttpScheme(), url.getHost(), path);
        return new java.net.URL(urlStr);
    }

    @Deprecated
    public String buildSingleApiURL() {
        try {
            // The sheet form is chosen when the whole sheet is wanted or no object id exists;
            // otherwise the single object is addressed.
            String templateStr = (isFetchEntireSheetImage() || StringUtils.isNullOrWhitespace(getObjectId())) ?
                    "$scheme$://$host$/single/?appid=$app_id$&sheet=$sheet_id$" :
                    "$scheme$://$host$/single/?appid=$app_id$&obj=$obj_id$";
            // '$' delimits attributes. Every attribute is added even though each template uses
            // only some of them.
            ST template = new ST(templateStr, '$', '$');
            template.add("scheme", getHttpScheme());
            template.add("host", getServerUrl().getHost());
            template.add("app_id", getAppId());
            template.add("sheet_id", getSheetId());
            template.add("obj_id", getObjectId());
            String url = template.render();
            // Each criterion adds "&select=name,v1,v2...", so filter Region with East and West
            // appends "&select=Region,East,West".
            for (ExternalFilterCriteria extFilter: this.getExternalFilters()) {
                String selection = String.format("&select=%s,%s", extFilter.getFilterName(),
                        StringUtils.join(extFilter.getFilterValues(), ","));
                url += selection;
            }
            return url;
        } catch (URISyntaxException e) {
            // URISyntaxException from the scheme lookup is rethrown unchecked, since this method
            // declares no checked exceptions.
            throw new RuntimeException(e);
        }
    }

    public String getDebugPath() {
        return debugPath;
    }

    public PhantomJSAuthType getPhantomJSAuthType() {
        return phantomJSAuthType;
    }

    public boolean isFetchEntireSheetImage() {
        return fetchEntireSheetImage;
    }

    @Override
    public void parseExternalFilter(Matcher matcher) {
        // Matchers are told apart by the pattern's source string, not the Pattern instance; any
        // other pattern goes to the superclass.
        if (matcher.pattern().pattern().equals(QLIK_EXTERNAL_FILTER_PATTERN)) {
            logger.debug("Parsing QlikSense External filter...");
            try {
                if (matcher.groupCount() >= 2) {
                    // matches() runs the match over the whole input; when it fails, nothing is
                    // added and nothing is logged.
                    if (matcher.matches()) {
                        String key = matcher.group(1).trim();
                        String values = matcher.group(2).trim();
                        ExternalFilterCriteria filterCriteria = new ExternalFilterCriteria();
                        // Removes at most one leading and one trailing double quote, so
                        // "\"East,West\"" becomes East,West.
                        values = values.replaceAll("^\"|\"$", "").trim();
                        filterCriteria.setFilterName(key);
                        // The HashSet drops duplicate values but loses their order, so
                        // "East,East,West" yields two values in no fixed order.
                        Set<String> valuesSet = new HashSet<String>();
                        for (String value: StringUtils.split(values, true, true, true)) {
                            valuesSet.add(value);
                        }
                        filterCriteria.setFilterValues(new ArrayList<>(valuesSet)); //add values with uniq criteria
                        this.getExternalFilters().add(filterCriteria);
                        logger.debug("Added QlikSense external filter: {}", filterCriteria);
                    }

                } else {
                    throw new IllegalStateException(
                            String.format(
                                    "Malformed pattern: %s .", matcher.pattern().pattern()
                            )
                    );
                }
            } catch (IllegalStateException ise) {
                // Parsing errors are logged and swallowed, so one bad filter does not stop the
                // other settings from loading.
                logger.error("External filter parsing error: {}", ise.getMessage());
            }
        } else {
            super.parseExternalFilter(matcher);
        }
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public void parseExtraFields(QueryRequest request) throws Exception {
        String qlikUsers = getQlikUsers();
        Map<String, Boolean> usrs = new LinkedHashMap<>();
        if (getUsername() != null) {
            usrs.put(this.getUsernameWithoutDomain(), false);
        }
        if ( !qlikUsers.isEmpty() ) {
            String[] usersArray = this.getQlikUsers().split(";");
            for ( String s : usersArray ) {
                usrs.put(s, false);
            }
        }
        this.setQlikUsersMap(usrs);
    }

    /**
     * Returns the first false entry in insertion order and stores it as the current user. It does
     * not flip the flag itself, so repeated calls return the same user until its entry becomes
     * true. It throws when the map is empty or every entry is true.
     */
    public String getNextUser() throws Exception {
        Map<String, Boolean> users = getQlikUsersMap();
        for (Map.Entry<String, Boolean> entry : users.entrySet()) {
            if ( !entry.getValue() ) {
                setCurrentUser(entry.getKey());
                return entry.getKey();
            }
        }
        throw new Exception("All users have spent their tokens");
    }

    public URL getServerUrl() {
        return server;
    }

    @Override
    @Deprecated
    public String getServer() {
        // Returns the server setting as originally written, or null when no server is set.
        return server == null ? null : server.getOriginalValue();
    }

    public boolean isIncludeFilterValues () {
        return includeFilterValues;
    }

    public void setIncludeFilterValues (boolean includeFilterValues) {
        this.includeFilterValues = includeFilterValues;
    }

    public MultiPattern getSheetFilter() {
        return sheetFilter;
    }

    public MultiPattern getObjectFilter() {
        return objectFilter;
    }
	
}
