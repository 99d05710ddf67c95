/*
 * Reads Qlik Sense metadata and data through an engine WebSocket: it lists apps, sheets and their
 * objects, the server version, and filter fields with their values, and it exports an object's
 * data to a URL after applying selections. Each public method follows the same pattern: it builds
 * an upgrade request through the REST client, starts the shared WebSocketClient, connects the
 * SimpleWebSocket listener within the socket timeout, sends engine methods, and stops the client
 * in a finally block. Most engine calls return a handle (app, session object, field) that later
 * calls on the same connection address, so the order of openDoc, then object or field calls, then
 * getLayout or exportData matters. Sheet and object lookups store the app handle per app in a map,
 * which fillUpQSObjectsTitles reads to fetch object layouts in pipelined batches.
 */
package com.pelvirex.collector.plugin.qliksense.processor;

import com.pelvirex.collector.exception.IncorrectExternalReportId;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ParameterType;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.qliksense.QlikSenseRestClient;
import com.pelvirex.collector.plugin.qliksense.QlikSenseSettings;
import com.pelvirex.collector.plugin.qliksense.SimpleWebSocket;
import com.pelvirex.collector.plugin.qliksense.entities.QlikSenseGenericType;
import com.pelvirex.collector.plugin.qliksense.entities.app.QlikSenseApp;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseObject;
import com.pelvirex.collector.plugin.qliksense.entities.base.QlikSenseSheet;
import com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethod;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseResponse;
import com.pelvirex.collector.plugin.qliksense.entities.response.QlikSenseReturnedObject;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.util.StringUtils;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.ssl.SSLContextBuilder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.createAppOverviewSessionObject;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.createListObjectByField;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.createSessionObject;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.createSessionObjectListsType;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.evaluate;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.exportData;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getDocList;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getField;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getFieldDescription;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getLayout;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getLocaleInfo;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getObject;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.getVersion;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.openDoc;
import static com.pelvirex.collector.plugin.qliksense.entities.method.QlikSenseMethodFactory.selectValues;

/**
 * Holds one listener and one client for its whole life, and each public method opens and closes
 * its own connection on them.
 */
public class DefaultQlikSenseResultProcessor implements QlikSenseResultProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DefaultQlikSenseResultProcessor.class);
    /**
     * Expression template for evaluate: the date string is inserted in the app's own date format
     * and wrapped in Date and Num, so the engine returns the date as a number string that can be
     * selected in a numeric field.
     */
    private static final String DATE_TO_INTEGER_EXPRESSION = "Num(Date('%s'))";

    /**
     * Listener that sends engine methods and collects responses by call id; it is reused across
     * connections, so its errors are cleared after each method.
     */
    private final SimpleWebSocket webSocket;
    /**
     * Created once in the constructor, then started and stopped around each public call.
     */
    private final WebSocketClient webSocketClient;
    private final QlikSenseRestClient restClient;
    /**
     * App handle returned by openDoc, keyed by app; the sheet and object methods write it right
     * before fillUpQSObjectsTitles reads it.
     */
    private final Map<QlikSenseApp, Integer> applicationHandleMap;
    /**
     * Never reassigned in this class, so every upgrade request is built with false.
     */
    private boolean userUpgradeReq = false;

    public DefaultQlikSenseResultProcessor(SimpleWebSocket webSocket, QlikSenseRestClient restClient) {
        this.webSocket = webSocket;
        this.restClient = restClient;
        this.applicationHandleMap = new HashMap<>();
        this.webSocketClient = createWebSocketClient();
    }

    /**
     * Called after a request timed out. It first probes the server with a version call; if that
     * succeeds, the session is still valid and the original timeout is rethrown wrapped. Only when
     * the probe fails is the session cookie refreshed through the REST client and the probe
     * repeated. A failing refresh throws its own message, and a failing second probe rethrows the
     * original timeout wrapped. Returning normally means the session works again.
     */
    @Override
    public void updateCookieAndCheck(QlikSenseSettings settings, TimeoutException ex) {
        boolean firstChackingFailed = false;
        logger.debug("request failed, trying to reactivate session");
        try {
            getQlikSenseVersion(settings);
            logger.error("session is active, updating cookie will not help");
        } catch (Exception e) {
            logger.debug("test connection failed , trying to update cookie");
            firstChackingFailed = true;
        }
        // A working session means the timeout has another cause, so no cookie refresh is tried.
        if (!firstChackingFailed) {
            throw new MIRuntimeException(ex);
        }
        try {
            restClient.updateSessionHttpCookie(settings);
        } catch (Exception e) {
            logger.error("updating cookie failed");
            throw new MIRuntimeException("updating cookie failed");
        }
        try {
            getQlikSenseVersion(settings);
        } catch (Exception e) {
            logger.error("reactivate session does not help");
            throw new MIRuntimeException(ex);
        }
    }

    /**
     * Connects without an app id and asks for the document list; a null or empty list gives an
     * immutable empty list rather than null.
     */
    @Override
    public List<QlikSenseApp> getApplications(QlikSenseSettings settings) throws Exception {
        logger.debug("Getting QS applications");
        List<QlikSenseApp> qsApplications;
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            // Blocks until the upgrade completes; past the timeout (in seconds) get throws
            // TimeoutException, and the finally block still stops the client.
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse qlikSenseResponse = executeQlikSenseMethod(getDocList());
            qsApplications = qlikSenseResponse.getResult().getDocList();
        } finally {
            // Runs even when the connection or the call fails, so the client is stopped before the
            // exception leaves.
            closeWebSocketConnection();
        }
        if (qsApplications == null || qsApplications.isEmpty()) {
            logger.debug("Apps list is empty");
            return Collections.emptyList();
        }
        logger.debug("{} QS applications obtained successfully.", qsApplications.size());
        return qsApplications;
    }

    /**
     * Opens the app, creates a session object whose layout lists the sheets, links each sheet to
     * the app and then fills in the titles of each sheet's objects. The application passed in is
     * changed, because each sheet is added to it.
     */
    @Override
    public List<QlikSenseSheet> getSheetsByApplication(QlikSenseApp application, QlikSenseSettings settings)
            throws Exception {
        logger.debug("Getting QS sheets of {}", application.getName());
        List<QlikSenseSheet> qsSheets;
        try {

            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, application.getId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse appResponse = executeQlikSenseMethod(openDoc(application.getId()));
            // Handle that the later session object and object lookups are addressed to.
            int appHandle = appResponse.getHandle();

            QlikSenseResponse genericResponse = executeQlikSenseMethod(createSessionObject(appHandle));
            int genericObjectHandle = genericResponse.getHandle();

            QlikSenseResponse sheetsResponse = executeQlikSenseMethod(getLayout(genericObjectHandle));
            qsSheets = sheetsResponse.getResult().getLayout().getSheets();

            for (QlikSenseSheet qsSheet : qsSheets) {
                qsSheet.setParent(application);
                application.addSheet(qsSheet);
                // Must be stored before fillUpQSObjectsTitles runs, since that method reads the
                // app handle from this map by the sheet's parent.
                applicationHandleMap.put(application, appHandle);
                fillUpQSObjectsTitles(qsSheet, qsSheet.getObjects());
            }
        } finally {
            // Errors left on the reused listener are cleared before the connection closes, so the
            // next call does not see them.
            webSocket.clearErrors();
            closeWebSocketConnection();
        }
        logger.debug("QS sheet(s) obtained successfully.");
        return qsSheets;
    }

    /**
     * Works on a copy of the sheet's object list: the returned list is new, but its elements are
     * the same objects whose titles get set. The sheet must already have a parent app.
     */
    @Override
    public List<QlikSenseObject> getObjectsBySheet(QlikSenseSheet sheet, QlikSenseSettings settings) throws Exception {
        logger.debug("Getting QS objects of sheet {}", sheet.getTitle());

        List<QlikSenseObject> qsObjects = new ArrayList<>(sheet.getObjects());
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, sheet.getParent().getId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse appResponse = executeQlikSenseMethod(openDoc(sheet.getParent().getId()));
            // Stores the handle from this connection before titles are looked up, replacing any
            // earlier one for the same app.
            applicationHandleMap.put(sheet.getParent(), appResponse.getHandle());
            fillUpQSObjectsTitles(sheet, qsObjects);
        } finally {
            webSocket.clearErrors();
            closeWebSocketConnection();
        }

        logger.debug("{} QS object(s) obtained successfully.", qsObjects);
        return qsObjects;
    }

    /**
     * Opens a connection without an app and returns the engine version as a string;
     * updateCookieAndCheck also uses it as a liveness probe.
     */
    @Override
    public String getQlikSenseVersion(QlikSenseSettings settings) throws Exception {
        QlikSenseResponse response;
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            response = executeQlikSenseMethod(getVersion());
        } finally {
            closeWebSocketConnection();
        }
        return response.getResult().getReturnedObject().getStringValue();
    }

    /**
     * Opens the app named in the settings, resolves the object, applies selections unless only the
     * schema is wanted, exports the object's data and returns the URL the engine gives for the
     * export.
     */
    @Override
    public String getObjectCSVPath(boolean getSchemaOnly, QlikSenseSettings settings,
            List<RequestParameter> requestParameters) throws Exception {

        QlikSenseResponse exportDataResponse;
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, settings.getAppId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse appResponse = executeQlikSenseMethod(openDoc(settings.getAppId()));
            int appHandle = appResponse.getHandle();

            QlikSenseResponse response = executeQlikSenseMethod(getObject(appHandle, settings.getObjectId()));
            QlikSenseReturnedObject returnedObject = response.getResult().getReturnedObject();

            // An object the engine does not know comes back with neither type nor handle; that
            // case is reported as a wrong report id before the handle is unboxed below.
            if(returnedObject.getType() == null && returnedObject.getHandle() == null)
                throw new IncorrectExternalReportId(String.format("Object '%s' does not exist.", settings.getObjectId()));

            int objHandle = returnedObject.getHandle();

            // Schema-only exports skip the filters, so selections do not narrow the data.
            if (!getSchemaOnly) {
                applyExternalFilters(appHandle, settings, requestParameters);
            }

            // The export is first requested with the flag set to true. If that call throws, the
            // listener's errors are cleared and the export is repeated with false, which the log
            // ties to stacked charts.
            try {
                exportDataResponse = executeQlikSenseMethod(exportData(objHandle, true));
            } catch (Exception e) {
                logger.debug("Exporting data from a Stacked Chart");
                webSocket.clearErrors();
                exportDataResponse = executeQlikSenseMethod(exportData(objHandle, false));
            }
            // A missing result whose generic type is not a known QlikSenseGenericType value is
            // reported with that type. Otherwise any listener error is raised first, and only then
            // the plain missing-result error.
            if (exportDataResponse.getResult() == null && !QlikSenseGenericType.isExistValue(returnedObject.getGenericType()))
                throw new MIRuntimeException(String.format("Can't pull data from report with unknown generic type '%s'", returnedObject.getGenericType()));
            webSocket.testForError();
            if (exportDataResponse.getResult() == null)
                throw new MIRuntimeException(String.format("Can't pull data from report '%s'", settings.getObjectId()));
        } finally {
            webSocket.clearErrors();
            closeWebSocketConnection();
        }
        // Reached only when the checks above found a result, so the URL is read from a non-null
        // result.
        return exportDataResponse.getResult().getUrl();
    }

    /**
     * Validates settings without reading data. It checks that the app opens, that the object
     * exists when an id is given, and that every external filter and request parameter names a
     * field of the app. A blank object id skips the object check, and the first missing field
     * throws IllegalArgumentException.
     */
    @Override
    public void checkObjectsAndFields(QlikSenseSettings settings, List<RequestParameter> requestParameters) throws Exception {
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, settings.getAppId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse response = executeQlikSenseMethod(openDoc(settings.getAppId()));

            int appHandle = response.getHandle();

            if (!StringUtils.isNullOrWhitespace(settings.getObjectId())) {
                response = executeQlikSenseMethod(getObject(appHandle, settings.getObjectId()));
                QlikSenseReturnedObject returnedObject = response.getResult().getReturnedObject();
                if(returnedObject.getType() == null && returnedObject.getHandle() == null)
                    throw new IncorrectExternalReportId(String.format("Object '%s' does not exist.", settings.getObjectId()));
            }

            List<ExternalFilterCriteria> externalFilters = settings.getExternalFilters();

            if (externalFilters != null && !externalFilters.isEmpty()) {
                List<ExternalFilterCriteria> extFilters = settings.getExternalFilters();
                for (ExternalFilterCriteria extFilter : extFilters) {
                    logger.debug("Check field : {}", extFilter);
                    QlikSenseResponse fieldResponse = executeQlikSenseMethod(getField(appHandle, extFilter.getFilterName()));
                    webSocket.testForError();
                    // A field name the app lacks returns a result whose object type is null.
                    if (fieldResponse.getResult().getReturnedObject().getType() == null)
                        throw new IllegalArgumentException(String.format("Field '%s' not found", extFilter.getFilterName()));
                }
            }
            if (requestParameters != null && !requestParameters.isEmpty())
                for (RequestParameter requestParameter : requestParameters) {
                    logger.debug("Check field : {}", requestParameter);
                    QlikSenseResponse fieldResponse = executeQlikSenseMethod(getField(appHandle, requestParameter.getFilterName()));
                    webSocket.testForError();
                    if (fieldResponse.getResult().getReturnedObject().getType() == null) {
                        throw new IllegalArgumentException(String.format("Field '%s' not found", requestParameter.getFilterName()));
                    }
                }
        } finally {
            webSocket.clearErrors();
            logger.debug("Closing websocket connection.");
            closeWebSocketConnection();
        }
    }

    /**
     * Reads the app overview session object's layout to list the app's filter fields. When filter
     * values are requested in the settings, each filter's values are fetched by field name and
     * stored on it.
     */
    @Override
    public List<RequestParameter> getFilters(QlikSenseSettings settings) throws Exception {
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, settings.getAppId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse appResponse = executeQlikSenseMethod(openDoc(settings.getAppId()));
            int appHandle = appResponse.getHandle();

            QlikSenseResponse appOverviewResponse = executeQlikSenseMethod(createAppOverviewSessionObject(appHandle));
            int appOverviewHandle = appOverviewResponse.getHandle();

            QlikSenseResponse appOverviewLayout = executeQlikSenseMethod(getLayout(appOverviewHandle));
            List<RequestParameter> filters = appOverviewLayout.getResult().getLayout().getFilters();

            logger.debug("Obtained {} filter(s)", filters.size());

            if (settings.isIncludeFilterValues()) {
                for (ExternalFilterCriteria filter : filters) {
                    List<String> values = getFilterValuesByFieldName(settings, filter.getFilterName()).getFilterValues();
                    filter.setFilterValues(values);
                }
            }
            return filters;
        } finally {
            closeWebSocketConnection();
        }
    }

    /**
     * Uses the filter name from the settings.
     */
    @Override
    public RequestParameter getFilterValues(QlikSenseSettings settings) throws Exception {
        return getFilterValuesByFieldName(settings, settings.getFilterName());
    }

    /**
     * Creates a list object over the named field and reads the filter from its layout.
     */
    @Override
    public RequestParameter getFilterValuesByFieldName(QlikSenseSettings settings, String filterName) throws Exception {
        try {
            ClientUpgradeRequest request = restClient.createUpgradeRequest(settings, settings.getAppId(), userUpgradeReq);

            webSocketClient.start();
            Future<Session> future = webSocketClient.connect(webSocket, request.getRequestURI(), request);
            future.get(settings.getSocketTimeout(), TimeUnit.SECONDS);

            QlikSenseResponse appResponse = executeQlikSenseMethod(openDoc(settings.getAppId()));
            int appHandle = appResponse.getHandle();

            QlikSenseResponse listObjectResponse = executeQlikSenseMethod(
                    createListObjectByField(appHandle, filterName));
            int lostObjectHandle = listObjectResponse.getHandle();

            QlikSenseResponse listObjectLayout = executeQlikSenseMethod(getLayout(lostObjectHandle));

            // Only the first filter of the layout is used; an empty filter list makes get(0) throw
            // IndexOutOfBoundsException. A blank name in the layout is replaced by the requested
            // field name.
            RequestParameter filter = listObjectLayout.getResult().getLayout().getFilters().get(0);

            if (StringUtils.isNullOrWhitespace(filter.getFilterName())) {
                filter.setFilterName(filterName);
            }
            logger.debug("'{}' filter has {} value(s)", filter.getFilterName(), filter.getFilterValues().size());
            return filter;
        } finally {
            closeWebSocketConnection();
        }
    }

    /**
     * Fetches titles in two pipelined rounds. All getObject calls are sent before any answer is
     * awaited, and then all getLayout calls for the returned handles, so the round trips overlap
     * instead of adding up. The app handle comes from applicationHandleMap for the sheet's parent,
     * so it must be stored first.
     */
    private void fillUpQSObjectsTitles(QlikSenseSheet sheet, List<QlikSenseObject> qsObjects) throws Exception {
        List<Integer> callIds = new ArrayList<>();
        for (QlikSenseObject qsObject : qsObjects) {
            int id = webSocket.callMethod(getObject(applicationHandleMap.get(sheet.getParent()), qsObject.getId()));
            callIds.add(id);
        }

        List<Integer> objectHandles = new ArrayList<>(qsObjects.size());
        for (Integer callId : callIds) {
            // Answers are collected in call order, so objectHandles lines up with qsObjects.
            webSocket.awaitMethod(callId);
            QlikSenseResponse objectHandleResponse = webSocket.getResult(callId);

            // Any listener error stops the whole batch.
            webSocket.testForError();
            objectHandles.add(objectHandleResponse.getResult().getReturnedObject().getHandle());
        }

        List<Integer> objectCalls = new ArrayList<>(qsObjects.size());
        for (int handle : objectHandles) {
            int id = webSocket.callMethod(getLayout(handle));
            objectCalls.add(id);
        }

        for (Integer objectCall : objectCalls) {
            webSocket.awaitMethod(objectCall);
            QlikSenseResponse objectLayoutResponse = webSocket.getResult(objectCall);

            webSocket.testForError();
            String objectId = objectLayoutResponse.getResult().getLayout().getId();
            String objectTitle = objectLayoutResponse.getResult().getLayout().getTitle();

            // An object without a title falls back to its id; for example, an untitled object with
            // id abc gets the title abc.
            if (StringUtils.isNullOrWhitespace(objectTitle)) {
                objectTitle = objectId;
            }
            // The layout's id is matched back to the list through indexOf with a new
            // QlikSenseObject built from that id; if nothing matches, indexOf gives -1 and get
            // throws IndexOutOfBoundsException.
            int objIndex = qsObjects.indexOf(new QlikSenseObject(objectId));
            QlikSenseObject currentObject = qsObjects.get(objIndex);
            currentObject.setTitle(objectTitle);
        }
    }

    /**
     * Turns external filters and then request parameters into field selections on the open app. It
     * then checks that every request parameter appears among the app's current selections.
     */
    private void applyExternalFilters(int appHandle, QlikSenseSettings settings,
                                      List<RequestParameter> requestParameters) throws Exception {

        List<ExternalFilterCriteria> extFilters = settings.getExternalFilters();
        // The app's locale date format is needed so that date parameters can be printed the way
        // this app writes dates.
        QlikSenseResponse localeResponse = executeQlikSenseMethod(getLocaleInfo(appHandle));
        String validatedDateFormat = validateDateFormat(localeResponse.getResult().getReturnedObject().getDateFormat());
        logger.debug("Obtained QlikSense date format - {} were converted to {}", localeResponse.getResult().getReturnedObject().getDateFormat(), validatedDateFormat);
        if (extFilters != null) {
            for (ExternalFilterCriteria externalFilter : extFilters) {
                logger.debug("Apply filter [{}]", externalFilter);
                QlikSenseResponse fieldResponse = executeQlikSenseMethod(getField(appHandle, externalFilter.getFilterName()));
                int fieldHandle = fieldResponse.getHandle();
                if (fieldResponse.getResult().getReturnedObject().getType() == null)
                    throw new IllegalArgumentException(String.format("Field '%s' not found", externalFilter.getFilterName()));
                // External filter values are selected as given, with no date conversion.
                executeQlikSenseMethod(selectValues(fieldHandle, externalFilter.getFilterValues()));
            }
        }
        if (requestParameters != null) {
            for (RequestParameter requestParameter : requestParameters) {
                logger.debug("Apply filter {}", requestParameter);
                // Copied so the caller's values can be put back after converted values have been
                // selected.
                List<String> originalFilterValues = new ArrayList<>(requestParameter.getFilterValues());
                QlikSenseResponse fieldResponse = executeQlikSenseMethod(getField(appHandle, requestParameter.getFilterName()));
                int fieldHandle = fieldResponse.getHandle();
                if (fieldResponse.getResult().getReturnedObject().getType() == null)
                    throw new IllegalArgumentException(String.format("Field '%s' not found", requestParameter.getFilterName()));
                if (requestParameter.getParamType() == ParameterType.DATE) {
                    QlikSenseResponse fieldDescription = executeQlikSenseMethod(getFieldDescription(appHandle, requestParameter.getFilterName()));
                    boolean isNumericField = fieldDescription.getResult().getReturnedObject().isNumeric();
                    // For a numeric field, each value is parsed as yyyy-MM-dd HH:mm:ss, printed in
                    // the app's format and evaluated to a number. For example, with the format
                    // DD/MM/YYYY the value is printed as day/month/year inside Num(Date('...')),
                    // and the returned number strings are what gets selected.
                    if (isNumericField) {
                        DateTimeFormatter miFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
                        DateTimeFormatter qsFormatter = DateTimeFormat.forPattern(validatedDateFormat);
                        List<String> convertedDates = new ArrayList<>();
                        for (String dateValue : requestParameter.getFilterValues()) {
                            // A value that does not match the pattern makes Joda's parseDateTime
                            // throw IllegalArgumentException.
                            DateTime miDateTime = miFormatter.parseDateTime(dateValue);
                            QlikSenseResponse expressionResponse = executeQlikSenseMethod(
                                    evaluate(appHandle, String.format(DATE_TO_INTEGER_EXPRESSION, qsFormatter.print(miDateTime))));
                            convertedDates.add(expressionResponse.getResult().getReturnedObject().getStringValue());
                        }
                        requestParameter.setFilterValues(convertedDates);
                    } else {
                        // For a non-numeric field, the parameter's formatted dates replace its
                        // values only when the list is non-empty and its first entry is non-empty.
                        List<String> formattedDates = requestParameter.getFormattedDates();
                        if (formattedDates != null && !formattedDates.isEmpty() && !formattedDates.get(0).isEmpty()) {
                            requestParameter.setFilterValues(formattedDates);
                        }
                    }
                }
                executeQlikSenseMethod(selectValues(fieldHandle, requestParameter.getFilterValues()));
                // Restores the input values, whatever the date branch changed.
                requestParameter.setFilterValues(originalFilterValues);
            }

            // Reads the app's current selection state through a session object layout; a request
            // parameter whose field is absent there is reported as an incorrect combination of
            // filters.
            QlikSenseResponse sessionObject = executeQlikSenseMethod(createSessionObjectListsType(appHandle));
            QlikSenseResponse layoutWithSelections = executeQlikSenseMethod(getLayout(sessionObject.getHandle()));
            for (RequestParameter parameter : requestParameters) {
                if (!layoutWithSelections.getResult().getLayout().getQlikSenseSelectionObject().containsFilter(parameter.getFilterName())) {
                    throw new MIRuntimeException("Incorrect combination of filters");
                }
            }
        }
    }

    // Converts a Qlik Sense date format to a Joda pattern: everything except 'M' is lower-cased
    private String validateDateFormat(String qsDateFormat) {
        char[] letters =  qsDateFormat.toCharArray();
        StringBuilder result = new StringBuilder();
        // Joda reads 'M' as month and 'm' as minute, so only 'M' keeps its case; for example,
        // DD/MM/YYYY becomes dd/MM/yyyy and D.M.YY becomes d.M.yy.
        for (char letter : letters) {
            if (letter != 'M') {
                result.append(Character.toLowerCase(letter));
            } else {
                result.append(letter);
            }
        }
        return result.toString();
    }


    private WebSocketClient createWebSocketClient() {
        WebSocketClient webSocketClient = new WebSocketClient(new SslContextFactory(true));
        initSSLContext(webSocketClient);
        return webSocketClient;
    }

    /**
     * Runs one engine method synchronously: it waits for the connection, sends the method, blocks
     * on its call id and takes that response. testForError runs before returning, and clearErrors
     * runs even if it throws, so an error is reported once and does not carry over to the next
     * call.
     */
    private QlikSenseResponse executeQlikSenseMethod(QlikSenseMethod method) throws Exception {
        webSocket.awaitConnect();
        int id = webSocket.callMethod(method);

        webSocket.awaitMethod(id);
        QlikSenseResponse qlikSenseResponse = webSocket.getResult(id);

        try {
            webSocket.testForError();
        } finally {
            webSocket.clearErrors();
        }
        return qlikSenseResponse;
    }

    private void initSSLContext(WebSocketClient webSocketClient) {
        SSLContextBuilder builder = new SSLContextBuilder();
        try {
            builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            webSocketClient.getSslContextFactory().setSslContext(builder.build());
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            logger.error("Can not set up ssl context");
        }
    }

    /**
     * Stops the client and waits for the listener to close. Any failure is logged and swallowed,
     * so when this runs in a finally block it never replaces the exception or result of the method
     * being left.
     */
    private void closeWebSocketConnection() {
        try {
            webSocketClient.stop();
            webSocket.awaitClose();
        } catch (Exception e) {
            logger.warn("Can not close WebSocketConnection. Exception message - {}", e.getMessage());
        }
    }
}
