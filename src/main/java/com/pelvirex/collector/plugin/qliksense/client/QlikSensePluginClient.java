/*
 * Serves one Qlik Sense connection to the collector: it tests the connection, lists apps, sheets
 * and objects as flat or parent-linked reports, and exports an object's data, schema, filters or
 * screenshot. The constructor builds one QlikSenseRestClient and hands it to a
 * DefaultQlikSenseResultProcessor (which also gets a SimpleWebSocket), and the same rest client
 * later downloads export files and feeds the screenshot maker. Most public operations are
 * synchronized, so one call at a time uses this shared processor and socket. When a processor call
 * throws TimeoutException, the client asks the processor to refresh the cookie and then runs the
 * step again.
 */
package com.pelvirex.collector.plugin.qliksense.client;

import com.pelvirex.collector.exception.IncorrectExternalReportId;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.pluginterface2.client.PluginClient;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.qliksense.QlikSenseRestClient;
import com.pelvirex.collector.plugin.qliksense.QlikSenseSettings;
import com.pelvirex.collector.plugin.qliksense.SimpleWebSocket;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseStream;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseObject;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;
import com.pelvirex.collector.plugin.qliksense.processor.DefaultQlikSenseResultProcessor;
import com.pelvirex.collector.plugin.qliksense.processor.QlikSenseResultProcessor;
import com.pelvirex.collector.plugin.qliksense.screenshot.ScreenshotMaker;
import com.pelvirex.collector.plugin.qliksense.utils.XLSXToCSVConverter;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.util.StringUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin client for QlikSense. Aggregates all plugging methods together to process one request from the user.
 * 
 *
 */
public class QlikSensePluginClient extends PluginClient
{
    private static final Logger logger = LoggerFactory.getLogger(QlikSensePluginClient.class);
    /**
     * Hierarchy levels given to reports in getObjectsAsHierarchy: an application is 2, its sheets
     * are 1 and their objects are 0.
     */
    private static final int APPLICATION_HIERARCHY_LEVEL = 2;
    private static final int SHEET_HIERARCHY_LEVEL = 1;
    private static final int OBJECT_HIERARCHY_LEVEL = 0;
    /**
     * Typed view of the profile passed to the constructor; equalsByConnectionProfile compares
     * against it.
     */
    private QlikSenseConnectionProfile connectionProfile;
    private QlikSenseResultProcessor processor;
    private QlikSenseRestClient restClient;

    /**
     * Fails with MIRuntimeException unless the profile is a QlikSenseConnectionProfile, so the
     * fields below are set on every built instance; a failure while creating the web socket or
     * processor is printed and wrapped the same way.
     */
    protected QlikSensePluginClient(ConnectionProfile connectionProfile)
    {
        super(connectionProfile);
        if (connectionProfile instanceof QlikSenseConnectionProfile)
        {
            this.connectionProfile = (QlikSenseConnectionProfile) connectionProfile;
            restClient = new QlikSenseRestClient();
            try
            {
                // The socket timeout from the profile goes into the web socket the processor uses,
                // and the rest client is shared rather than duplicated.
                processor = new DefaultQlikSenseResultProcessor(new SimpleWebSocket(this.connectionProfile.getSocketTimeout()), restClient);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new MIRuntimeException(String.format("Could not create QlikSense result processor, error -> %s", e.getMessage()));
            }
        } else
        {
            throw new MIRuntimeException("Internal Plugin exception, Connection Profile doesn't match QlikSense Connection Profile type");
        }
    }

    /**
     * Returns server info carrying only the version string the processor reports for these
     * settings.
     */
    public synchronized QlikSenseBIServerInfo connect(QlikSenseSettings settings)
    {
        logger.debug("Test connection.");

        String javaVersion = System.getProperty("java.version");
        logger.debug("Test Connection Java version check {}", javaVersion);

        // The check compares version strings character by character, not numerically: "1.6.0_45"
        // sorts below "1.7" and is rejected, while "1.8.0_202" sorts above it and passes.
        if (String.CASE_INSENSITIVE_ORDER.compare(javaVersion, "1.7") < 0)
        {
            throw new MIRuntimeException(String.format("Java version 1.7 or greater required for this plugin. Current version is %s", javaVersion));
        }

        try
        {
            QlikSenseBIServerInfo serverInfo = new QlikSenseBIServerInfo();
            String version = processor.getQlikSenseVersion(settings);
            serverInfo.setVersion(version);
            return serverInfo;
        }
        catch (TimeoutException e)
        {
            // On a timeout the processor refreshes the cookie, and the whole connect call,
            // including the Java check, runs again.
            processor.updateCookieAndCheck(settings, e);
            return connect(settings);
        }
        catch (Exception e)
        {
            // Any other failure, including one from the refresh-and-retry path that is not a
            // timeout, ends up here as an MIRuntimeException with the cause message only.
            throw new MIRuntimeException(String.format("Could not pull QlikSense version, error -> %s", e.getMessage()));
        }
    }

    /**
     * Builds a flat list of sheet and object reports from every app that passes the filters, with
     * no parent or level set.
     */
    public synchronized List<ExternalReport> getObjectsAsList(QlikSenseSettings settings) throws Exception
    {
        logger.debug("Collecting all QS objects as list.");

        List<ExternalReport> externalReports = new ArrayList<>();
        List<QlikSenseApp> applications = null;

        try
        {
            // Only this fetch of the app list is retried after a cookie refresh; a timeout inside
            // the per-app loop falls into its catch and skips that app instead.
            applications = processor.getApplications(settings);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            return getObjectsAsList(settings);
        }

        for (QlikSenseApp application : applications)
        {
            // Reports for one app are buffered here and added to the result only after the app
            // finishes, so an app that fails midway contributes nothing rather than a partial set.
            List<ExternalReport> inAppExtReports = new ArrayList<>();
            try
            {
                QlikSenseStream appStream = application.getMeta().getStream();

                // An app in a stream is kept only if the stream name matches the stream filter; an
                // app with no stream is kept only when the stream filter is empty.
                if (appStream != null && !settings.getStreamFilter().matchesAny(appStream.getName()))
                {
                    logger.debug("App '{}' skipped. Stream '{}' does not match to filters", application.getName(), appStream.getName());
                    continue;
                } else if (appStream == null && !settings.getStreamFilter().empty())
                {
                    logger.debug("App '{}' skipped. App has no stream.", application.getName());
                    continue;
                }

                if (!settings.getAppFilter().matchesAny(application.getName()))
                {
                    logger.debug("App {} skipped.", application.getName());
                    continue;
                }

                List<QlikSenseSheet> sheets = processor.getSheetsByApplication(application, settings);
                for (QlikSenseSheet sheet : sheets)
                {
                    // A sheet rejected by the filter is skipped together with all its objects,
                    // even objects whose titles would pass the object filter.
                    if (!settings.getSheetFilter().matchesAny(sheet.getTitle()))
                    {
                        logger.debug("sheet {} skiped by filter", sheet.getTitle());
                        continue;
                    }

                    ExternalReport sheetReport = sheet.toExternalReport();
                    inAppExtReports.add(sheetReport);
                    for (QlikSenseObject object : sheet.getObjects())
                    {
                        if (!settings.getObjectFilter().matchesAny(object.getTitle()))
                        {
                            logger.debug("object {} skiped by filter", object.getTitle());
                            continue;
                        }

                        ExternalReport objectReport = object.toExternalReport();
                        inAppExtReports.add(objectReport);
                    }
                }
            }
            catch (Exception te)
            {
                // don't fail the whole collection if one app failed or something inside of it is corrupted/incorrect
                logger.error("Error while getting objects from app '{}': {}. Doc skipped", application.getName(), te.getMessage());
                // The error is logged with the app name and the loop moves to the next app, so one
                // bad app does not stop the collection.
                continue;
            }

            externalReports.addAll(inAppExtReports);
        }

        return externalReports;
    }

    /**
     * Same filtering as getObjectsAsList, but each report also gets a parent id and a level so
     * callers can rebuild the app, sheet and object tree.
     */
    public synchronized List<ExternalReport> getObjectsAsHierarchy(QlikSenseSettings settings) throws Exception
    {
        logger.debug("Collecting all QS objects as hierarchy.");

        List<ExternalReport> externalReports = new ArrayList<ExternalReport>();
        List<QlikSenseApp> applications = null;
        try
        {
            applications = processor.getApplications(settings);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            return getObjectsAsHierarchy(settings);
        }
        for (QlikSenseApp application : applications)
        {
            List<ExternalReport> inAppExtReports = new ArrayList<ExternalReport>();
            try
            {
                // The application report is built and given level 2 with no parent before the
                // filters run; if the app is filtered out it is simply dropped.
                ExternalReport applicationExternalReport = application.toExternalReport();
                initializeExternalReport(applicationExternalReport, null, APPLICATION_HIERARCHY_LEVEL);
                QlikSenseStream appStream = application.getMeta().getStream();

                if (appStream != null && !settings.getStreamFilter().matchesAny(appStream.getName()))
                {
                    logger.debug("App '{}' skipped. Stream '{}' does not match to filters", application.getName(), appStream.getName());
                    continue;
                }
                else if (appStream == null && !settings.getStreamFilter().empty())
                {
                    logger.debug("App '{}' skipped. App has no stream.", application.getName());
                    continue;
                }

                if (!settings.getAppFilter().matchesAny(application.getName()))
                {
                    logger.debug("App {} skipped.", application.getName());
                    continue;
                }

                // The application report goes straight into the result, not into the per-app
                // buffer, so if loading its sheets fails later the app still appears with no
                // children.
                externalReports.add(applicationExternalReport);
                List<QlikSenseSheet> sheets = processor.getSheetsByApplication(application, settings);
                for (QlikSenseSheet sheet : sheets)
                {
                    if (!settings.getSheetFilter().matchesAny(sheet.getTitle()))
                    {
                        logger.debug("sheet {} skiped by filter", sheet.getTitle());
                        continue;
                    }
                    ExternalReport sheetReport = sheet.toExternalReport();
                    // Sheets point at the application id as parent, while objects below point at
                    // the sheet's external report id.
                    initializeExternalReport(sheetReport, application.getId(), SHEET_HIERARCHY_LEVEL);
                    inAppExtReports.add(sheetReport);
                    for (QlikSenseObject object : sheet.getObjects())
                    {
                        if (!settings.getObjectFilter().matchesAny(object.getTitle()))
                        {
                            logger.debug("object {} skiped by filter", object.getTitle());
                            continue;
                        }
                        ExternalReport objectReport = object.toExternalReport();
                        initializeExternalReport(objectReport, sheet.getExternalReportId(), OBJECT_HIERARCHY_LEVEL);
                        inAppExtReports.add(objectReport);

                    }
                }
            }
            catch (Exception te)
            {
                // don't fail the whole collection if one app failed or something inside of it is corrupted/incorrect
                logger.error("Error while getting objects from app '{}': {}. Doc skipped", application.getName(), te.getMessage());
                continue;
            }

            externalReports.addAll(inAppExtReports);
        }

        return externalReports;
    }

    /**
     * Sets the tree position on a report in place; a null parent id marks a top-level application.
     */
    private void initializeExternalReport(ExternalReport externalReport, String parentId, int level)
    {
        externalReport.setParentId(parentId);
        externalReport.setLevel(level);
    }

    /**
     * Returns a report holding only column headers for one object; without an object id it throws
     * IncorrectExternalReportId because sheets cannot be exported.
     */
    public synchronized ExternalReport getSchema(QlikSenseSettings settings) throws Exception
    {

        if (StringUtils.isNullOrWhitespace(settings.getObjectId()))
        {
            throw new IncorrectExternalReportId("Not allowed to pull data for a Sheet. Plugin can only pull data per Object (e.g., specific chart).");
        }

        ExternalReport report = new ExternalReport();
        // Schema-only export with no request parameters, so the processor can pick the lighter
        // export path.
        BufferedReader reader = prepareData(true, settings, Collections.emptyList());

        logger.debug("Convert CSV to QueryResponse");
        // The export is parsed as comma-separated with a header row, and the parser is told to
        // stop at the schema.
        CsvOptions csvOptions = settings.getCsvOptions().setGetSchemaOnly(true).setSeparator(',').setHeaderLabelsExists(true);
        QueryResponseParser parser = new QueryResponseParser(new CsvMIReader(reader), csvOptions);

        QueryResponse response = parser.parse();

        report.setColumns(response.getHeader());
        return report;
    }

    /**
     * Verifies the object and requested fields through the processor before exporting, then
     * returns a UTF-8 reader over the exported CSV data.
     */
    public synchronized BufferedReader getData(List<RequestParameter> requestParameters, QlikSenseSettings settings) throws Exception
    {
        checkObjectAndFields(settings, requestParameters);
        return prepareData(false, settings, requestParameters);
    }

    /**
     * Returns a report whose filters list is whatever the processor finds for the object in the
     * settings; a timeout triggers a cookie refresh and a full retry.
     */
    public synchronized ExternalReport getFilters(QlikSenseSettings settings) throws Exception
    {
        logger.debug("Getting filters of {} Qlik Sense object", settings.getExternalReportId());
        ExternalReport report = new ExternalReport();
        List<RequestParameter> filters = null;
        try
        {
            filters = processor.getFilters(settings);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            return getFilters(settings);
        }
        report.setFilters(filters);
        return report;
    }

    /**
     * Wraps the single filter parameter returned by the processor in a one-element list on a new
     * report.
     */
    public synchronized ExternalReport getFilterValues(QlikSenseSettings settings) throws Exception
    {
        ExternalReport report = new ExternalReport();
        List<RequestParameter> filters = new ArrayList<>();
        RequestParameter filter = null;
        try
        {
            filter = processor.getFilterValues(settings);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            // This path retries once directly instead of recursing, so a second timeout here
            // propagates to the caller.
            filter = processor.getFilterValues(settings);
        }

        filters.add(filter);
        report.setFilters(filters);
        return report;
    }

    /**
     * Asks the processor for an export URL, downloads it and returns a UTF-8 reader; a timeout
     * while getting the URL refreshes the cookie and restarts the whole step.
     */
    private BufferedReader prepareData(boolean getSchemaOnly, QlikSenseSettings settings, List<RequestParameter> requestParameters) throws Exception
    {
        String url = null;
        try
        {
            url = getObjectPath(getSchemaOnly, settings, requestParameters);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            return prepareData(getSchemaOnly, settings, requestParameters);
        }

        // A URL containing "xlsx" marks an Excel export, which is converted to CSV so callers
        // always read CSV text.
        boolean isStacked = url.contains("xlsx");
        InputStream inputStream = getFileStream(url, settings);
        if (isStacked)
        {
            inputStream = new XLSXToCSVConverter().convertToCSV(inputStream);
        }

        return new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    }

    /**
     * Delegates validation to the processor; after a timeout it refreshes the cookie and validates
     * again by calling itself.
     */
    private void checkObjectAndFields(QlikSenseSettings settings, List<RequestParameter> requestParameters) throws Exception
    {
        try
        {
            processor.checkObjectsAndFields(settings, requestParameters);
        }
        catch (TimeoutException e)
        {
            processor.updateCookieAndCheck(settings, e);
            checkObjectAndFields(settings, requestParameters);
        }
    }

    /**
     * Downloads the export through the shared rest client, retrying only on SSLHandshakeException;
     * any other exception propagates at once.
     */
    private InputStream getFileStream(String url, QlikSenseSettings settings) throws Exception
    {
        URI uri = settings.buildExportURL(url).toURI();
        logger.debug("Export from {}", uri);

        InputStream input = null;

        int attempt = 0;

        // The counter counts handshake failures: fail, fail, succeed leaves it at 2 and returns
        // the stream, while three failures leave it at 3 and hit the check below.
        while (attempt < 3)
        {
            logger.debug("Attempt - {}", attempt);
            try
            {
                input = restClient.downloadFile(uri.toString(), settings);
            }
            catch (SSLHandshakeException e)
            {
                logger.debug("Caught ssl handshake exception. Message -> {}", e.getMessage());
                attempt++;
                continue;
            }

            break;
        }

        if (attempt >= 3)
        {
            throw new MIException("Too many attempts. Abort data collecting.");
        }

        return input;
    }

    private String getObjectPath(boolean getSchemaOnly, QlikSenseSettings settings, List<RequestParameter> requestParameters) throws Exception
    {
        String url = getObjectCsvPath(getSchemaOnly, settings, requestParameters);
        logger.debug("Export URL: {}", url);
        return url;
    }

    /**
     * Thin pass-through to the processor, which decides the export path from the schema-only flag
     * and the request parameters.
     */
    private String getObjectCsvPath(boolean getSchemaOnly, QlikSenseSettings settings, List<RequestParameter> requestParameters) throws Exception
    {
        return processor.getObjectCSVPath(getSchemaOnly, settings, requestParameters);
    }

    /**
     * Looks up the values of one field by name through the processor; unlike the other processor
     * calls here, a timeout is not retried.
     */
    public synchronized List<String> getFilterVAlues(QlikSenseSettings settings, String filterName) throws Exception
    {
        return processor.getFilterValuesByFieldName(settings, filterName).getFilterValues();
    }

    public synchronized BufferedImage getScreenshot(QlikSenseSettings settings) throws Exception
    {
        // Validates the object with no field parameters, then builds a fresh ScreenshotMaker over
        // the shared rest client for each call.
        checkObjectAndFields(settings, null);

        ScreenshotMaker maker = new ScreenshotMaker(restClient);
        return maker.pullImage(settings);
    }

    /**
     * Tells whether another profile would connect the same way: the same instance, or the same
     * concrete class with equal username, password, user domain, server, client key path and key
     * passphrase; the socket timeout is not compared.
     */
    public boolean equalsByConnectionProfile(ConnectionProfile connectionProfile)
    {
        if (this.connectionProfile == connectionProfile)
        {
            return true;
        }

        // Comparing concrete classes means two profile implementations with identical values still
        // count as different.
        if (connectionProfile == null || this.connectionProfile.getClass() != connectionProfile.getClass())
        {
            return false;
        }

        QlikSenseConnectionProfile that = (QlikSenseConnectionProfile) connectionProfile;

        return Objects.equals(this.connectionProfile.getUsername(), that.getUsername())
                && Objects.equals(this.connectionProfile.getPassword(), that.getPassword())
                && Objects.equals(this.connectionProfile.getUserDomain(), that.getUserDomain())
                && Objects.equals(this.connectionProfile.getServer(), that.getServer())
                && Objects.equals(this.connectionProfile.getClientKeyPath(), that.getClientKeyPath())
                && Objects.equals(this.connectionProfile.getClientKeyPass(), that.getClientKeyPass());

    }
}
