/*
 * Holds the Sisense plugin's configuration, which the Property annotations inject from request
 * properties. It also serves as the SisenseConnectionProfile handed to the client. The external
 * report id is validated against one pattern, and the same pattern splits it into dashboardId and
 * widgetId through named groups. parseExtraFields copies the request parameters and checks the
 * server URL, throwing ServerException when the URL does not match.
 */
package com.pelvirex.collector.plugin.sisense;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.PluginSettings;
import com.pelvirex.collector.plugin.settings.di.Property;
import com.pelvirex.collector.plugin.settings.validation.Validate;
import com.pelvirex.collector.plugin.sisense.client.SisenseConnectionProfile;
import com.pelvirex.collector.plugin.sisense.exception.ServerException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SisenseSettings extends PluginSettings implements SisenseConnectionProfile {
    private static final Logger LOGGER = LoggerFactory.getLogger(SisenseSettings.class);

    /**
     * Accepts "dashboards/" plus 24 hex characters, optionally followed by "/widgets/" plus
     * another 24 hex characters. When there is no widget part, the widgetId group does not match.
     */
    private static final String EXTERNAL_REPORT_PATTERN =
            "^(dashboards)\\/(?<dashboardId>[0-9a-fA-F]{24})\\/?(widgets)?\\/?(?<widgetId>[0-9a-fA-F]{24})?$";

    /**
     * Needs an http or https scheme, optionally followed either by a dotted host with a path or by
     * four dot-separated groups of up to three digits; because that part is optional, a bare
     * scheme also matches.
     */
    private static final String REGEX_URL =
            "^(https?:\\/\\/)(([\\da-z\\.-]+)\\.([a-z\\.]{2,6})([/\\w \\.-]*)\\/?|(?:[0-9]{1,3}\\.){3}[0-9]{1,3})?$";

    @Property("external_report_id")
    @Validate(regex = EXTERNAL_REPORT_PATTERN)
    private String externalReportId;

    /**
     * Read from the same property as externalReportId, but only the named group of the pattern is
     * kept.
     */
    @Property(value = "external_report_id", partRegex = EXTERNAL_REPORT_PATTERN, group = "dashboardId")
    private String dashboardId;
    @Property(value = "external_report_id", partRegex = EXTERNAL_REPORT_PATTERN, group = "widgetId")
    private String widgetId;

    private List<RequestParameter> requestParameters = new ArrayList<>();

    @Deprecated
    @Property("mongo_db_instance")
    private String mongoDBInstance;

    @Deprecated
    @Property("mongo_db_port")
    private int mongoDBport;

    @Deprecated
    @Property("mongo_db")
    private String mongoDB;

    /**
     * The field defaults of 900 and 1600 stand unless injection sets other values.
     */
    @Property("image_height")
    private int imageHeight = 900;

    @Property("image_width")
    private int imageWidth = 1600;

    public int getImageHeight() {
        return imageHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public String getMongoDB() {
        return this.mongoDB;
    }

    public int getMongoDBport() {
        return this.mongoDBport;
    }

    public String getMongoDBInstance() {
        return this.mongoDBInstance;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public String getWidgetId() {
        return widgetId;
    }

    public String getExternalReportId() {
        return externalReportId;
    }

    public void setExternalReportId(String externalReportId) {
        this.externalReportId = externalReportId;
    }

    public void parseExtraFields(QueryRequest request) throws Exception {
        // A null or empty list from the request leaves the initial empty list in place, so
        // getRequestParameters never returns null.
        if (request.getRequestParameters() != null && !request.getRequestParameters().isEmpty()) {
            requestParameters = request.getRequestParameters();
        }

        Pattern p = Pattern.compile(REGEX_URL);
        // Checks the request's raw "server" plugin property; if it is null, Pattern.matcher throws
        // NullPointerException.
        Matcher m = p.matcher(request.getPluginProperty("server"));

        if (m.matches()) {
            // Only a positive port replaces the server with getServerWithPort(); a zero or
            // negative port leaves it as it is.
            if (getPort() > 0) {
                setServer(getServerWithPort());
            }
            return;
        }

        // Reached only when the URL does not match; the error is logged, then thrown.
        String error = "Incorrect server url. Protocol or domain is wrong.";

        LOGGER.error(error);
        throw new ServerException(error);
    }

    public List<RequestParameter> getRequestParameters() {
        return requestParameters;
    }
}
