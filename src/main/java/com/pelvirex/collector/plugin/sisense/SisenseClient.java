/*
 * Talks to a Sisense server's REST API through the static Unirest client. It logs in once per
 * instance with username and password and keeps a bearer-token header. With that header it lists
 * dashboards and widgets, reads dashboard, widget and datasource metadata, exports PNG and PDF,
 * and runs JAQL data queries. Most calls begin with login, which does nothing after the first
 * success, so the cached tokenHeader is the state all requests share. Exports first read the
 * dashboard, turn the request parameters into JAQL filters through the datasource's field list,
 * and PATCH those filters onto the dashboard before downloading. Failed responses are parsed into
 * a SisenseMessage by processError and rethrown, and many calls map 404 to a fixed access message.
 */
package com.pelvirex.collector.plugin.sisense;

import com.google.gson.reflect.TypeToken;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ContentType;
import com.pelvirex.collector.plugin.ExternalReportsListResponse;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.sisense.entity.CubeField;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDashboard;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDashboardFilter;
import com.pelvirex.collector.plugin.sisense.entity.SisenseData;
import com.pelvirex.collector.plugin.sisense.entity.SisenseDatasource;
import com.pelvirex.collector.plugin.sisense.entity.SisenseJAQL;
import com.pelvirex.collector.plugin.sisense.entity.SisenseJAQLRequest;
import com.pelvirex.collector.plugin.sisense.entity.SisenseMessage;
import com.pelvirex.collector.plugin.sisense.entity.SisenseStatus;
import com.pelvirex.collector.plugin.sisense.entity.SisenseWidget;
import com.pelvirex.collector.plugin.sisense.exception.SisenseException;
import com.pelvirex.collector.plugin.sisense.parse.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SisenseClient {

    /**
     * Gson's TypeToken keeps the element type that erasure would drop, so Parser.parse can build
     * an ArrayList of SisenseDashboard from a JSON array; the next two constants do the same for
     * widgets and cube fields.
     */
    private static final Type DASHBOARDS_LIST_TYPE = new TypeToken<ArrayList<SisenseDashboard>>() {
    }.getType();

    private static final Type WIDGETS_LIST_TYPE = new TypeToken<ArrayList<SisenseWidget>>() {
    }.getType();

    private static final Type FIELDS_LIST_TYPE = new TypeToken<ArrayList<CubeField>>() {
    }.getType();

    private static final Logger LOGGER = LoggerFactory.getLogger(SisenseClient.class);


    /**
     * getToken joins this to the token with a single space, giving an Authorization value such as
     * "Bearer abc" for token "abc".
     */
    private static final String TOKEN_PREFIX = "Bearer";

    /**
     * Every endpoint template takes the server base URL from settings.getServer() as its first %s.
     */
    private static final String LOGIN_ENDPOINT = "%s/api/v1/authentication/login";

    private static final String DASHBOARDS_ENDPOINT = "%s/api/v1/dashboards";

    private static final String ALL_DASHBOARDS_ENDPOINT = "%s/api/v1/dashboards/admin";

    private static final String WIDGETS_ENDPOINT = "%s/api/v1/dashboards/%s/widgets";

    /**
     * Filled in order with server, dashboard id, image width and image height from the settings.
     */
    private static final String DASHBOARD_PNG_ENDPOINT = "%s/api/v1/dashboards/%s/export/png?width=%s&height=%s";

    /**
     * Same as the dashboard PNG template, with the widget id inserted after the dashboard id.
     */
    private static final String WIDGET_PNG_ENDPOINT = "%s/api/v1/dashboards/%s/widgets/%s/export/png?width=%s&height=%s";

    private static final String WIDGET_ENDPOINT = "%s/api/v1/dashboards/%s/widgets/%s";

    private static final String DASHBOARD_ENDPOINT = "%s/api/v1/dashboards/%s";

    /**
     * Takes the datasource id and returns its field list, which toSisenseJAQL matches against
     * filter names.
     */
    private static final String DATASOURCE_METADATA = "%s/api/elasticubes/metadata/%s/fields";

    private static final String JAQL_ENDPOINT_NEW = "%s/api/elasticubes/%s/jaql";

    /**
     * getData fills the second %s with the datasource title, not its id.
     */
    private static final String JAQL_ENDPOINT_OLD = "%s/api/datasources/%s/jaql";

    /**
     * getPdfRest fills the three include flags with false and the layout with "feed", giving
     * includeTitle=false&includeFilters=false&includeDs=false and layout=feed; paper format and
     * orientation are fixed in the template.
     */
    private static final String DASHBOARD_PDF_ENDPOINT = "%s/api/v1/dashboards/%s/export/pdf?includeTitle=%s&includeFilters=%s&includeDs=%s&paperFormat=A4&paperOrientation=portrait&layout=%s";

    private static final String VERSION = "%s/api/v1/application/status";

    /**
     * Null until the first successful login; after that it holds the single Authorization header
     * sent with every request from this instance, and nothing here clears it, so the token is
     * reused for the life of the object.
     */
    private Map<String,String> tokenHeader;

    private void login(SisenseSettings settings) throws UnirestException, SisenseException, IOException {
        // Logs in only once per instance, so later calls that pass other settings still use the
        // first token.
        if (null != tokenHeader) {
            return;
        }

        String url = String.format(LOGIN_ENDPOINT, settings.getServer());
        LOGGER.debug("Login to {}",url);
        // Unirest is static, so this replaces the HTTP client for every Unirest user in the JVM;
        // it runs only on a first login attempt.
        Unirest.setHttpClient(getClient());
        // Credentials go as form fields to match the form Content-Type; the body is read as raw
        // bytes so it can be parsed either as a token or as an error message.
        HttpResponse<InputStream> jsonResponse = Unirest.post(url)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .field("username", settings.getUsername())
                .field("password", settings.getPassword())
                .asBinary();

        SisenseMessage errorMsg;
        switch (jsonResponse.getStatus()) {
            case 200:
                LOGGER.debug("Login is successful");
                // The header is stored only on 200, so a failed login leaves tokenHeader null and
                // the next call tries again.
                this.tokenHeader = getToken(jsonResponse);
                return;
            // A 404 is reported with a fixed message, and the body is not parsed.
            case 404:
                LOGGER.error("Page not found. Check if server is running ot check if port is right");
                throw new SisenseException("Page not found. Check if server is running ot check if port is right");
            default:
                // Any status other than 200 or 404 is parsed as a SisenseMessage and its error is
                // turned into an exception.
                errorMsg = processError(jsonResponse, "Authentication");
                LOGGER.error(errorMsg.getError().getMessage());
                throw errorMsg.getError().asException();
        }
    }

    private Map<String, String> getToken(HttpResponse<InputStream> response) throws UnirestException, IOException {
        Map<String, String> authHeader = new HashMap<>();
        // Reads the whole body stream; a body without an access_token key makes getString throw a
        // JSONException.
        JSONObject object = new JSONObject(IOUtils.toString(response.getBody()));
        String token = object.getString("access_token");
        authHeader.put("Authorization", String.format("%s %s", TOKEN_PREFIX, token));
        LOGGER.debug("Token received");
        return authHeader;
    }

    public List<SisenseDashboard> getDashboards(SisenseSettings settings) throws Exception {
                // Defaults to the non-admin listing.
                return getDashboards(settings, false);
    }

    public List<SisenseDashboard> getDashboards(SisenseSettings settings, boolean adminDashboards) throws Exception {
        login(settings);
        // true selects the admin listing, false the listing of the caller's own dashboards.
        String url = String.format(adminDashboards
                ? ALL_DASHBOARDS_ENDPOINT : DASHBOARDS_ENDPOINT, settings.getServer());
        LOGGER.debug("Get Dashboards: {}",url);
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asString();

        // Any non-200 status, 404 included, goes through processError here, unlike the metadata
        // calls further down.
        if (resp.getStatus() != 200) {
            SisenseMessage errorMsg = processError(resp, "Dashboards");
            LOGGER.error(errorMsg.getError().getMessage());
            throw errorMsg.getError().asException();
        }

        String respBody = resp.getBody();
        List<SisenseDashboard> dashboards = Parser.parse(respBody, DASHBOARDS_LIST_TYPE);
        LOGGER.debug("Dashboards found: {}",dashboards.size());
        return dashboards;
    }

    public String getVersion(SisenseSettings settings) throws SisenseException, UnirestException, IOException {
        login(settings);
        String url = String.format(VERSION, settings.getServer());
        LOGGER.debug("Get Version: {}",url);
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asString();

        // Only 200 is parsed; any other code becomes an unchecked MIRuntimeException that carries
        // the status code and text rather than the server's error body.
        if (resp.getStatus() == 200) {
            SisenseStatus sisenseStatus = Parser.parse(resp.getBody(), SisenseStatus.class);
            LOGGER.debug("Status: {}",sisenseStatus);
            String version =  sisenseStatus.getVersion();
            // Checked after the body is parsed, so a server that answers but has an expired
            // license still fails the call.
            if (sisenseStatus.getLicenseInfo().isExpired()) {
                throw new SisenseException("SiSense license has expired");
            }
            return version;
        } else {
            throw new MIRuntimeException(String.format("Unexpected server code - %s, message - %s", resp.getStatus(), resp.getStatusText()));
        }
    }

    /**
     * Returns only widgets whose hasData() is true, so the result can be shorter than the server's
     * list, or empty.
     */
    public List<SisenseWidget> getWidgets(SisenseSettings settings, SisenseDashboard dashboard)
            throws UnirestException, IOException, SisenseException {
        // The request headers below come from the tokenHeader that this call caches.
        login(settings);

        String url = String.format(WIDGETS_ENDPOINT, settings.getServer(), dashboard.getId());
        LOGGER.debug("Get widgets of \"{}\" dashboard.",dashboard.getTitle());
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asString();

        // Any non-200 status is parsed as a SisenseMessage and rethrown.
        if (resp.getStatus() != 200) {
            SisenseMessage errorMsg = processError(resp, "Widgets");
            LOGGER.error(errorMsg.getError().getMessage());
            throw errorMsg.getError().asException();
        }

        String respBody = resp.getBody();
        List<SisenseWidget> widgets = Parser.parse(respBody, WIDGETS_LIST_TYPE);
        LOGGER.debug("Widgets found: {}",widgets.size());
        List<SisenseWidget> res = new ArrayList<>();
        // Kept widgets stay in the server's order.
        for(SisenseWidget widget : widgets) {
           if (widget.hasData()) {
               res.add(widget);
           }
        }
        LOGGER.debug("Widgets with data: {}",res.size());
        return res;
    }

    @Deprecated
    public List<ExternalReportsListResponse.ExternalReport> getObjectsWithAdmin(SisenseSettings settings, List<SisenseDashboard> dashboardList)
            throws UnirestException {
        // This method does not log in; tokenHeader must already be set by an earlier call on this
        // instance.
        String url = String.format(ALL_DASHBOARDS_ENDPOINT, settings.getServer());
        List<ExternalReportsListResponse.ExternalReport> data = new ArrayList<>();
        // LinkedHashMap keeps insertion order, so each dashboard's key comes just before its
        // widget keys; a repeated key keeps its first position but takes the last title.
        Map<String, String> map = new LinkedHashMap<>();

        LOGGER.debug("Get Dashboards: {}",url);
        HttpResponse<JsonNode> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asJson();

        // Any other status returns an empty list and throws nothing.
        if (resp.getStatus() == 200) {
            JSONArray jsonArray = resp.getBody().getArray();

            for (SisenseDashboard db : dashboardList) {
                map.put("dashboards/" + db.getId(), db.getTitle());

                // Each requested dashboard is matched by oid against every object in the admin
                // listing; a dashboard missing from that listing still gets its own entry.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.getString("oid").equals(db.getId())) {
                        JSONObject layoutObj = obj.getJSONObject("layout");
                        if (layoutObj.has("columns")) {
                            // Reads only the first column, and from each cell only the first
                            // subcell's first element; a layout with no columns adds no widget
                            // entries.
                            JSONArray cellsArr = layoutObj.getJSONArray("columns").getJSONObject(0).getJSONArray("cells");

                            for (int j = 0; j < cellsArr.length(); j++) {
                                String widgetId = cellsArr.getJSONObject(j)
                                        .getJSONArray("subcells")
                                        .getJSONObject(0)
                                        .getJSONArray("elements")
                                        .getJSONObject(0)
                                        .getString("widgetid");
                                // For dashboard id "d1" titled "Sales" and widget id "w7", this
                                // gives key "dashboards/d1/widgets/w7" and title "Sales / w7".
                                String id = "dashboards/" + db.getId() + "/widgets/" + widgetId;
                                String title = db.getTitle() + " / " + widgetId;

                                map.put(id, title);
                            }
                        }
                    }
                }
            }
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Keys containing "widgets" get IMAGE, PDF and DATA; plain dashboard keys get
                // IMAGE and PDF only.
                if (entry.getKey().contains("widgets")) {
                    data.add(new ExternalReportsListResponse.ExternalReport(entry.getKey(),
                            entry.getValue(), Arrays.asList(ReportCapability.IMAGE, ReportCapability.PDF, ReportCapability.DATA)));
                } else {
                    data.add(new ExternalReportsListResponse.ExternalReport(entry.getKey(),
                            entry.getValue(), Arrays.asList(ReportCapability.IMAGE, ReportCapability.PDF)));
                }

            }
        }
        return data;
    }



    public MediaResponse getImage(SisenseSettings settings) throws Exception {
        // Writes the request parameters onto the dashboard as filters on the server before
        // exporting, so the image is rendered with them; an unknown filter name stops the export
        // here.
        patchDashboard(settings);
        // A null widget id selects the whole-dashboard export; any other widget id selects that
        // one widget.
        if (null == settings.getWidgetId()) {
            LOGGER.debug("Invoke getting Dashboard image.");
            return new MediaResponse(
                    getDashboardImage(settings),
                    ContentType.PNG);
        } else {
            LOGGER.debug("Invoke getting Widget image.");
            return new MediaResponse(
                    getWidgetImage(settings),
                    ContentType.PNG);
        }
    }

    public MediaResponse getPdf(SisenseSettings settings) throws Exception {
        // Applies the same filter patch as getImage; the PDF always covers the whole dashboard,
        // because the widget id is not used.
        patchDashboard(settings);
        LOGGER.debug("Invoke getting pdf.");
        return new MediaResponse(
                getPdfRest(settings),
                ContentType.PDF);
    }

    private InputStream getDashboardImage(SisenseSettings settings) throws Exception {

        login(settings);
        // The width and height from the settings go to the server as query parameters.
        String url = String.format(DASHBOARD_PNG_ENDPOINT, settings.getServer(), settings.getDashboardId(), settings.getImageWidth(), settings.getImageHeight());
        LOGGER.debug("Get dashboard image {}",url);
        HttpResponse<InputStream> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asBinary();

        if (resp.getStatus() == 200) {
            // Returns the raw body stream unread; the caller must read and close it.
            return resp.getRawBody();
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        // For the remaining statuses, processError reads the binary body as text and parses it.
        SisenseMessage errorMsg = processError(resp, "Dashboard Image");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    private InputStream getWidgetImage(SisenseSettings settings) throws Exception {
        login(settings);
        String url = String.format(WIDGET_PNG_ENDPOINT, settings.getServer(), settings.getDashboardId(), settings.getWidgetId(), settings.getImageWidth(),
                settings.getImageHeight());
        LOGGER.debug("Get widget image {}",url);
        HttpResponse<InputStream> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asBinary();

        // Status handling matches getDashboardImage.
        if (resp.getStatus() == 200) {
            return resp.getRawBody();
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        SisenseMessage errorMsg = processError(resp, "Widget Image");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    private SisenseDashboard getDashboard(SisenseSettings settings) throws Exception {
        login(settings);
        String url = String.format(DASHBOARD_ENDPOINT, settings.getServer(), settings.getDashboardId());
        LOGGER.debug("Get dashboard metadata from {}", url);
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asString();

        if (resp.getStatus() == 200) {
            LOGGER.debug("Dashboard response: {}",resp.getBody());
            // The parsed dashboard's datasource is what patchDashboard and getData build their
            // JAQL against.
            SisenseDashboard dashboard = Parser.parse(resp.getBody(), SisenseDashboard.class);
            return dashboard;
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        SisenseMessage errorMsg = processError(resp, "Dashboard");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    private SisenseWidget getWidget(SisenseSettings settings) throws Exception {
        login(settings);
        // Needs both the dashboard id and the widget id from the settings.
        String url = String.format(WIDGET_ENDPOINT, settings.getServer(), settings.getDashboardId(), settings.getWidgetId());
        LOGGER.debug("Get widget metadata from {}", url);
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asString();

        if (resp.getStatus() == 200) {
            LOGGER.debug("Widget response: {}",resp.getBody());
            // The widget's metadata supplies the JAQL items that getData sends first.
            SisenseWidget widget = Parser.parse(resp.getBody(), SisenseWidget.class);
            return widget;
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        SisenseMessage errorMsg = processError(resp, "Widget");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    /**
     * Makes its server calls in this order: read the dashboard to learn its datasource, read that
     * datasource's fields (skipped when there are no parameters), then PATCH the filter.
     */
    private SisenseDashboard patchDashboard(SisenseSettings settings) throws Exception {
        login(settings);
        String url = String.format(DASHBOARD_ENDPOINT, settings.getServer(), settings.getDashboardId());

        SisenseDashboard dashboard = getDashboard(settings);
        // Null or empty parameters give an empty list, and a filter object with no JAQL items is
        // still sent.
        List<SisenseJAQL> jaqls = toSisenseJAQL(settings, dashboard.getDatasource(), settings.getRequestParameters());
        SisenseDashboardFilter filter = new SisenseDashboardFilter();
        for (SisenseJAQL jaql : jaqls) {
            // Each JAQL is wrapped in a JAQLItem, in parameter order.
            filter.addJAQL(new SisenseJAQL.JAQLItem(jaql));
        }

        LOGGER.debug("Patch dashboard filters on {}",url);
        HttpResponse<String> resp = Unirest.patch(url)
                .headers(tokenHeader)
                .header("Content-Type","application/json")
                .body(Parser.toJson(filter))
                .asString();

        if (resp.getStatus() == 200) {
            LOGGER.debug("Dashboard response: {}",resp.getBody());
            // The dashboard returned by the PATCH replaces the one read earlier; callers in this
            // class ignore the return value.
            dashboard = Parser.parse(resp.getBody(), SisenseDashboard.class);
            return dashboard;
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        SisenseMessage errorMsg = processError(resp, "Dashboard");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    public List<CubeField> getDatasourceFields(SisenseSettings settings, SisenseDatasource datasource) throws Exception {
        login(settings);

        String url =  String.format(DATASOURCE_METADATA, settings.getServer(), datasource.getId());
        LOGGER.debug("Get field from datasource {}",url);
        HttpResponse<String> resp = Unirest.get(url)
                .headers(tokenHeader)
                .header("Content-Type","application/json")
                .asString();

        if (resp.getStatus() == 200) {
            List<CubeField> cubeFields = Parser.parse(resp.getBody(), FIELDS_LIST_TYPE);
            return cubeFields;
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Datasource.");
            throw new Exception("Looks like you have not access to this Datasource.");
        }
        SisenseMessage errorMsg = processError(resp, "Datasource");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    public List<SisenseJAQL> toSisenseJAQL(SisenseSettings settings, SisenseDatasource datasource, List<RequestParameter> params) throws Exception {
        List<SisenseJAQL> res = new ArrayList<>();
        // CollectionUtils.isEmpty is also true for null, and in either case no fields request is
        // made.
        if (CollectionUtils.isEmpty(params)) {
            return res;
        }

        List<CubeField> fields = getDatasourceFields(settings, datasource);
        for (RequestParameter param : params) {
            CubeField paramCudeField = null;
            // The loop does not break, so when several fields match one name the last one in the
            // server's list wins.
            for (CubeField field : fields) {
                if (field.isThisField(param.getFilterName())) {
                    paramCudeField = field;
                }
            }
            if (paramCudeField != null) {
                LOGGER.debug("Cube field found: {} -> {}", param.getFilterName(), paramCudeField.getId());
                // Each parameter yields exactly one JAQL, so the result has the same size and
                // order as params.
                res.add(new SisenseJAQL(param, paramCudeField.getId()));
            } else {
                String msg = String.format("Field not found: %s", param.getFilterName());
                LOGGER.error(msg);
                // One unmatched parameter stops the whole conversion with an unchecked exception;
                // no partial list is returned.
                throw new MIRuntimeException(msg);
            }
        }
        return res;
    }

    public SisenseData getData(SisenseSettings settings) throws Exception {
        login(settings);
        // The widget supplies the query's own JAQL and the dashboard supplies the datasource the
        // query runs against.
        SisenseWidget widget = getWidget(settings);
        SisenseDashboard dashboard = getDashboard(settings);

        SisenseJAQLRequest request = new SisenseJAQLRequest(dashboard.getDatasource());
        // The widget's JAQL items go first, and the parameter filters are appended after them.
        request.addJAQLs(widget.getMetadata().getAllJAQL());

        List<SisenseJAQL> jaqls = toSisenseJAQL(settings, dashboard.getDatasource(), settings.getRequestParameters());
        request.addJAQLs(jaqls);

        String jaqlQuery = Parser.toJson(request);
        // The request path carries the datasource title, not its id.
        String url = String.format(JAQL_ENDPOINT_OLD, settings.getServer(), dashboard.getDatasource().getTitle());
        LOGGER.debug("Get data: {}",url);
        HttpResponse<String> res = Unirest.post(url)
                .headers(tokenHeader)
                .header("Content-Type","application/json")
                .body(jaqlQuery)
                .asString();

        if (res.getStatus() == 200) {
            return Parser.parse(res.getBody(), SisenseData.class);
        } else if (res.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        // The response body is logged only for statuses other than 200 and 404.
        LOGGER.debug("Data Body Response: {}", res.getBody());

        SisenseMessage errorMsg = processError(res, "execute JAQL query");
        LOGGER.error(errorMsg.getError().getMessage());
        throw errorMsg.getError().asException();
    }

    private InputStream getPdfRest(SisenseSettings settings) throws Exception {

        login(settings);
        String url = String.format(DASHBOARD_PDF_ENDPOINT, settings.getServer(), settings.getDashboardId(),
                false, false, false, "feed");
        LOGGER.debug("Get PDF file: {}",url);
        HttpResponse<InputStream> resp = Unirest.get(url)
                .headers(tokenHeader)
                .asBinary();

        if (resp.getStatus() == 200) {
            return resp.getRawBody();
        } else if (resp.getStatus() == 404) {
            LOGGER.error("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
            throw new Exception("Looks like you have not access to this Object (need to be shared for you) or it has been deleted.");
        }

        SisenseMessage errorMsg = processError(resp, "PDF");
        String errorStr = errorMsg.getError().getMessage();
        LOGGER.error(errorStr);
        // Unlike the other endpoints, this keeps only the message text and wraps it in a new
        // SisenseException.
        throw new SisenseException(errorStr);
    }

    /**
     * Handles error bodies from both asString (String) and asBinary (InputStream) responses.
     */
    private <T> SisenseMessage processError(HttpResponse<T> resp, String who) throws IOException {
        if (resp.getBody() instanceof String) {
            SisenseMessage msg = Parser.parse((String)resp.getBody(), SisenseMessage.class);
            return msg;
        } else if (resp.getBody() instanceof InputStream) {
            // Reads the stream to its end, so the body cannot be read again afterwards.
            String str = IOUtils.toString((InputStream)resp.getBody());
            SisenseMessage msg = Parser.parse(str, SisenseMessage.class);
            return msg;
        }
        // Any other body type, such as the JsonNode that asJson returns, ends in an unchecked
        // MIRuntimeException.
        String errorMsg = String.format("Unexpected body type: '%s'", resp.getBody().getClass().getName());
        LOGGER.debug(errorMsg);
        throw new MIRuntimeException(errorMsg);
    }

    public void shutdown() throws IOException {
        // Unirest is static, so this closes the shared clients for every Unirest user in the JVM,
        // not just this instance; tokenHeader is left as it is.
        Unirest.shutdown();
    }

    // Builds a client that verifies server certificates and host names with the platform defaults
    private static CloseableHttpClient getClient() {
        LOGGER.debug("Creating http client");
        try {
            SSLConnectionSocketFactory sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslConnectionSocketFactory)
                    .build();
            // The pooled connection manager is built from the http/https registry, so connections
            // are reused across requests made through this client.
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(registry);
            CloseableHttpClient httpClient = HttpClients
                    .custom()
                    .setConnectionManager(connectionManager)
                    .build();
            return httpClient;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            throw new RuntimeException(e);
        }
    }
}
