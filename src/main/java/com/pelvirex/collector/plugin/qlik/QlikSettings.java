/*
 * Holds the Qlik plugin's connection, document and filter options, bound from properties by the
 * annotations and then extended by two parsing hooks. parseExtraFields stores the request
 * parameters and, when no server folder path is given anywhere, reads one from a local
 * Settings.ini. parseExtraQuerySpec turns select clauses into filter criteria. The getters supply
 * QlikPlugin and, through QlikViewConnectionProfile, the connection profile.
 */
package com.pelvirex.collector.plugin.qlik;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.qlik.client.QlikViewConnectionProfile;
import com.pelvirex.collector.plugin.qlik.di.QlikHostsEntryParser;
import com.pelvirex.collector.plugin.qlik.di.QlikUseQMSBooleanParser;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.PropertiesManager;
import com.pelvirex.collector.plugin.settings.di.Encrypted;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.di.PropertyArray;
import com.pelvirex.collector.plugin.settings.di.parser.PropertyParser;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QlikSettings extends PluginSettings implements QlikViewConnectionProfile {
    private static final Logger logger = LoggerFactory.getLogger(QlikSettings.class);

    @Property({"pathToServerFolder", "path_to_server_folder"})
    private String pathToServerFolder;
    @Property("scheme")
    @Validate(regex = "https|http|ws|wss")
    private String scheme = "http";
    /**
     * The value must name a .qvw followed by an object or sheet selector; for example
     * "sales.qvw&object=CH01" passes, but "sales.qvw" alone does not.
     */
    @Property("external_report_id")
    @Validate(regex = "^.+\\.qvw&(object|sheet)=[\\w&= ]+$")
    private String externalReportId;
    /**
     * For "DOM\report user" the domain group is "DOM" and the user group is "report user"; with no
     * backslash the domain group does not match and only user is captured.
     */
    private static final String USERNAME_DOMAIN_PATTERN = "^((?<domain>[\\w\\-]*)\\\\)?(?<user>[\\w@\\.\\-]+(\\s[\\w@\\.\\-]+)*)$";
    /**
     * username and userDomain both read the "username" property, and each takes a different named
     * group of the pattern above.
     */
    @Property(value = "username", partRegex = USERNAME_DOMAIN_PATTERN, group = "user")
    private String username;
    @Property(value = "username", partRegex = USERNAME_DOMAIN_PATTERN, group = "domain")
    private String userDomain;
    @Property("doc_username")
    private String docUsername;
    @Encrypted
    @Property("doc_password")
    private String docPassword;
    /**
     * The same multi_server_config value goes to two parsers: one builds this host list, and the
     * other sets useQmsApi below.
     */
    @PropertyParser(QlikHostsEntryParser.class)
    @Property("multi_server_config")
    private List<QlikHostsEntry> qlikHosts = new ArrayList<>();
    @PropertyParser(QlikUseQMSBooleanParser.class)
    @Property("multi_server_config")
    private boolean useQmsApi = false;
    @Property("use_auth_for_qms")
    private boolean useAuthForQMS = true;
    /**
     * The value is relative; getPathToQvExe joins it onto the directory that PropertiesManager
     * reports for the jar.
     */
    @Property("path_to_exe")
    private String pathToQvExe = "qv\\QVPlugin.exe";
    @Property("timeout")
    private int timeout = 180_000;
    @PropertyArray("qvwFilter")
    private List<String> qvwFilter;
    @PropertyArray("categoryFilter")
    private List<String> categoryFilter;
    /**
     * Graph and Table are the default; Text is included only when the property lists it.
     * objectsInContainers has no default and can stay null.
     */
    @PropertyArray("objectsInSheets")
    private List<QlikObjectType> objectsInSheets = new ArrayList<>(Arrays.asList(QlikObjectType.Graph, QlikObjectType.Table));
    @PropertyArray("objectsInContainers")
    private List<QlikObjectType> objectsInContainers;
    @Property("isHierarchy")
    private boolean pullObjectsListAsHierarchy = true;
    @Property("filter")
    private String filterName;

    /**
     * These two lists have no property binding and are filled only by parseExtraQuerySpec and
     * parseExtraFields.
     */
    private List<ExternalFilterCriteria> externalFilterByObject = new ArrayList<>();
    private List<RequestParameter> requestParameters = new ArrayList<>();

    public String getExternalReportId() {
        return externalReportId;
    }

    public QlikSettings() {
        // Passes "?select" to PluginSettings; parseExtraQuerySpec expects two parts and reads the
        // select filters from the second.
        super(Arrays.asList("?select"));
    }

    public void parseExtraFields(QueryRequest req) throws Exception {
        logger.debug("Parsing extra fields...");
        PropertiesManager propManager = PropertiesManager.getInstanceByPluginClass(QlikPlugin.class);
        // Assigned before any early return, so the request parameters are kept even when
        // Settings.ini is not read.
        requestParameters = req.getRequestParameters();
        String pathFromReq1 = req.getPluginProperty("pathToServerFolder");
        String pathFromReq2 = req.getPluginProperty("path_to_server_folder");
        String pathFromConf1 = propManager.getExternalPropertyStr("pathToServerFolder");
        String pathFromConf2 = propManager.getExternalPropertyStr("path_to_server_folder");
        // The Settings.ini fallback applies only when both spellings are blank in the request and
        // in the external config and no server is set.
        if (StringUtils.isNullOrWhitespace(pathFromReq1)
                && StringUtils.isNullOrWhitespace(pathFromReq2)
                && StringUtils.isNullOrWhitespace(pathFromConf1)
                && StringUtils.isNullOrWhitespace(pathFromConf2)
                && StringUtils.isNullOrWhitespace(getServer())) {
            File settingsIniFile = new File("C:\\ProgramData\\QlikTech\\QlikViewServer\\Settings.ini");
            if (!settingsIniFile.exists()) {
                logger.debug("'Settings.ini' file not found. Use default");
                // Without the file, pathToServerFolder keeps whatever property binding gave it.
                return;
            }
            Properties settingsIniProps = new Properties();

            // The stream is closed once read.
            String propertiesString;
            try (FileInputStream settingsIniStream = new FileInputStream(settingsIniFile)) {
                propertiesString = IOUtils.toString(settingsIniStream);
            }
            // Backslashes are doubled because Properties.load treats them as escapes; for example
            // DocumentDirectory=C:\Docs would otherwise load as "C:Docs".
            propertiesString = propertiesString.replace("\\", "\\\\");
            settingsIniProps.load(new StringReader(propertiesString));
            String pathToServerFolderStr = settingsIniProps.getProperty("DocumentDirectory");
            if (!StringUtils.isNullOrWhitespace(pathToServerFolderStr)) {
                this.pathToServerFolder = pathToServerFolderStr;
                logger.debug("Setting 'pathToServerFolder' => {} (from Settings.ini)", pathToServerFolder);
            } else {
                logger.debug("'DocumentDirectory' option not found. Use default value");
            }
        }
    }

    public void parseExtraQuerySpec(String... parts) {
        if (parts.length != 2) {
            String msg = String.format("Wrong extra query spec parts length: %s", parts.length);
            logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
        // Splits case-insensitively on "?select=" or "&select=" (a doubled "=" is also accepted);
        // for example "Region,East&select=Year,2020" gives "Region,East" and "Year,2020".
        String[] filterStrs = parts[1].split("(?i:[?&]select==?)");
        logger.debug("Parse extra query specs: {}", StringUtils.join(filterStrs, ','));

        for (String filterStr : filterStrs) {
            // Splits on commas only when an even number of double quotes follows, meaning commas
            // outside quotes; for example Region,"East, North",West gives Region, "East, North"
            // and West.
            String[] values = StringUtils.unescapeHtml(filterStr).split("\\s*,\\s*(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            // Each clause needs a filter name and at least one value; a name with no values
            // rejects the whole spec.
            if (values.length < 2) {
                String msg = String.format("Malformed external filter: %s", filterStr);
                logger.error(msg);
                throw new IllegalArgumentException(msg);
            }
            ExternalFilterCriteria criteria = new ExternalFilterCriteria();
            // The first part is the filter name, and every later part becomes a value after
            // stripQuotes.
            criteria.setFilterName(values[0]);
            List<String> valuesList = new ArrayList<>();
            for (int i = 1; i < values.length; ++i) {
                valuesList.add(StringUtils.stripQuotes(values[i], false));
            }
            criteria.setFilterValues(valuesList);
            externalFilterByObject.add(criteria);
        }
        logger.debug("Parsing of external filters finished. Result length: {}", externalFilterByObject.size());
    }

    public String getScheme() {
        return scheme;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getUserDomain() {
        return userDomain;
    }

    public String getDocUsername() {
        return docUsername;
    }

    public String getDocPassword() {
        return docPassword;
    }

    @Override
    public boolean isUseAuthForQMS() {
        return useAuthForQMS;
    }

    public List<String> getQvwFilter() {
        return qvwFilter;
    }

    public List<String> getCategoryFilter() {
        return categoryFilter;
    }

    @Override
    public String getPathToServerFolder() {
        return pathToServerFolder;
    }

    public String getPathToQvExe() {
        // Builds the full path each time from the jar path, the platform separator and the
        // configured relative path.
        return PropertiesManager.getPathToJarByClass(QlikSettings.class) + File.separator + pathToQvExe;
    }

    public int getTimeout() {
        return timeout;
    }

    public List<ExternalFilterCriteria> getExternalFilterByObject() {
        return externalFilterByObject;
    }

    public List<RequestParameter> getRequestParameters() {
        return requestParameters;
    }

    public List<QlikObjectType> getObjectsInContainers() {
        return objectsInContainers;
    }

    public List<QlikObjectType> getObjectsInSheets() {
        return objectsInSheets;
    }

    @Override
    public List<QlikHostsEntry> getQlikHosts() {
        return qlikHosts;
    }

    @Override
    public boolean isUseQmsApi() {
        return useQmsApi;
    }

    @Override
    public CsvOptions getCsvOptions() {
        CsvOptions csvOptions = super.getCsvOptions();
        // Sets the null symbol to "-" on the options from PluginSettings before returning them.
        csvOptions.setNullSymbol("-");
        return csvOptions;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public boolean isPullObjectsListAsHierarchy() {
        return pullObjectsListAsHierarchy;
    }

    /**
     * QlikPlugin.getObjectList sets this to false so that objects are pulled as a flat list.
     */
    public void setPullObjectsListAsHierarchy(boolean pullObjectsListAsHierarchy) {
        this.pullObjectsListAsHierarchy = pullObjectsListAsHierarchy;
    }
}
