/*
 * Reads a report server over HTTP with NTLM or Basic authentication: it walks folder listings to
 * catalogue reports and their data items, downloads a report item's data as CSV (once per
 * combination of requested parameter values when values are given), and downloads rendered media.
 * Every request goes through getResponse, which builds a fresh client per call, buffers a
 * successful body and turns HTTP failures into MIException or MIRuntimeException. Callers skip an
 * item on MIException, while MIRuntimeException ends the operation. Report parameters come from
 * the report definition through getReportParameters, which lazily creates the shared REST client
 * field on first use. The query strings built by concatParameters are spliced into fixed URL
 * templates.
 */
package com.pelvirex.collector.plugin.ssrs.api;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.pluginterface2.ResponseUtils;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.collector.plugin.ssrs.SSRSSettings;
import com.pelvirex.collector.plugin.ssrs.entity.SSRSParameter;
import com.pelvirex.collector.plugin.ssrs.parser.ReportParametersParser;
import com.pelvirex.collector.plugin.ssrs.parser.SSRSDataSetParser;
import com.pelvirex.collector.plugin.ssrs.security.JCIFSNTLMSchemeFactory;
import com.pelvirex.collector.plugin.ssrs.security.SSRSAuthenticator;
import com.pelvirex.collector.plugin.ssrs.utils.MediaUtils;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apart from the lazily created REST client, no state is kept between calls; each public method
 * takes the settings it needs.
 */
public class SSRSClient {

    private static Logger logger = LoggerFactory.getLogger(SSRSClient.class);
    static final private Pattern S3_LOCATION_PATTERN = Pattern.compile(
            "^s3\\:(\\/\\/((?<bucket>[\\w\\-]+)(\\/(?<path>[\\.\\:\\/\\w\\-\\\\]+)?)?)?)?$");
    /**
     * Appends a query part that already begins with "?" directly to the server base, with no
     * separator added.
     */
    private static final String LIST_ITEMS_URL = "%s%s";
    private static final String LIST_CHILDREN_COMMAND = "&rs:Command=ListChildren";
    private static final String RENDER_COMMAND = "&rs:Command=Render";
    /**
     * Joined with a command constant to select listing links: the href must contain "?%2f", the
     * encoded path and then the command, so reports and subfolders are told apart only by that
     * suffix.
     */
    private static final String LIST_CHILDREN_PATTERN = "\\?(%2f.*)";
    /**
     * Layout: base, "/", encoded server path, "?", encoded report path, then the "&name=value"
     * pairs from concatParameters, then the format options.
     */
    private static final String GET_ATOM_DATA = "%s/%s?%s%s&rs:Format=ATOM";
    private static final String GET_CSV_DATA = "%s/%s?%s%s&rs:Format=CSV&rc:ItemPath=%s";
    private static final String GET_ATOM = "%s/%s?%s%s&rs:Command=Render&rs:Format=ATOM&rc:ItemPath=%s";
    /**
     * Classic portal export of a report definition, addressed by encoded path; used when the REST
     * API is not available.
     */
    private static final String EXPORT_RDL_URL = "%s/Reports/Pages/Report.aspx?ItemPath=%s&SelectedTabId=PropertiesTab&Export=true";
    /**
     * REST export of the definition content, addressed by catalogue item id rather than by path.
     */
    private static final String EXPORT_RDL_URL_BY_REST_API = "%s/Reports/api/v1.0/catalogitems(%s)/Content/$value";
    private static final String PARAMETER_DELIMITER = "&";
    private static final String EQUALS_SIGN = "=";
    /**
     * Created on the first getReportParameters call from that call's settings and kept for the
     * life of this instance, so later calls with other settings reuse it.
     */
    SSRSRestApiClient ssrsRestApiClient;

    public SSRSClient(String username, String password) throws Exception {
        SSRSAuthenticator ssrsAuthenticator = new SSRSAuthenticator(username, password);
        // Credentials given here go to the authenticator set by SSRSAuthenticator; the requests in
        // getResponse authenticate separately with the username, password and domain from the
        // settings passed to each call.
        ssrsAuthenticator.setAsDefaultAuthenticator();
    }

    /**
     * This method calls report atoms
     *
     * @param reportPath : id of report on server
     * @param settings   : settins from UI
     * @return
     * @throws MIException
     */
    private List<String> getReportItems(String reportPath, SSRSSettings settings) throws MIException {
        // Parameters are taken in schema mode, so the ATOM request carries the first valid value
        // of every parameter that offers a valid-value list.
        logger.debug("Get report items for '{}'", reportPath);
        URL url = null;
        try {
            // first we fill the report params
            Map<String, List<String>> parameters = getReportParameters(reportPath, null, true, settings);
            com.pelvirex.collector.plugin.settings.url.URL server = settings.getURLServer();
            // For report "/Sales/Q1" the URL is base + "/" + encoded server path +
            // "?%2FSales%2FQ1" + parameter pairs + "&rs:Format=ATOM".
            url = new URL(String.format(GET_ATOM_DATA, server.getWith(true, true, false), URLEncoder.encode(server.getPath(), "UTF-8"), URLEncoder.encode(reportPath, "UTF-8"), concatParameters(parameters)));
            logger.debug("Get report items from {}", url);
            HttpResponse response = getResponse(url, settings);
            // A null response or entity falls through to the MIRuntimeException below instead of
            // the MIException used for other failures.
            if (response != null && response.getEntity() != null) {
                InputStream is = response.getEntity().getContent();
                List<String> items = SSRSDataSetParser.parsingReportAtoms(is);
                return items;
            }
        } catch (Exception e) {
            // Every failure inside the try, including an MIRuntimeException from getResponse or
            // getReportParameters, becomes a checked MIException, so getListChildren can skip just
            // this report.
            logger.warn("Error while pulling items(atoms) from {}, {}", url, e.getMessage());
            throw new MIException(e.getMessage());
        }
        // Reached only when the response or its entity is null.
        logger.warn("Getting items for puth :{} failed", reportPath);
        throw new MIRuntimeException(" Getting items for puth :" + reportPath + " failed");

    }

    private String concatParameters(Map<String, List<String>> params) {
        // A null map yields an empty string, so the URL templates simply get no parameter pairs.
        if (params == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String key : params.keySet()) {
            List<String> values = params.get(key);
            for (String value : values) {
                builder.append(PARAMETER_DELIMITER).append(key).append(EQUALS_SIGN).append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        // Each value becomes its own pair, so a multi-value parameter repeats its key: {P=[a,b],
        // Q=[c]} gives "&P=a&P=b&Q=c" (map order decides key order). Keys are appended as given and
        // values are URL-encoded, and every pair starts with "&" so the result can follow
        // an existing query string.
        return builder.toString();
    }

    /**
     * Collects the reports of the given folders and of all their subfolders
     *
     * @param settings
     * @param hierarchy
     * @return
     */
    public List<ExternalReport> getListChildren(SSRSSettings settings, boolean hierarchy) {
        logger.info("Get objects list");
        List<ExternalReport> externalReports = new ArrayList<>();
        // Breadth-first work list of query strings of the form "?<encoded
        // folder>&rs:Command=ListChildren"; starting folders seed it and subfolder hrefs from each
        // listing are appended as they are found.
        Queue<String> queue = new LinkedList<String>();
        List<String> startingFolders = settings.getStartingFolder();
        for (String folder : startingFolders) {
            try {
                //build initial URL
                queue.add("?" + URLEncoder.encode(folder, "UTF-8") + LIST_CHILDREN_COMMAND);
            } catch (UnsupportedEncodingException e) {
                // A folder that cannot be encoded is skipped with a warning, and the other
                // starting folders are still walked.
                logger.warn("Error when encoded {} value : {}", folder, e.getMessage());
            }
        }
        InputStream inputStream = null;
        URL url = null;
        // start of while based of queue ,because each folder can have reports and folder
        // , and we need to implement recursion for each folder
        while (!queue.isEmpty()) {
            String currFolder = queue.poll();
            try {
                // The queued string is appended verbatim; for "/Sales" it is
                // "?%2FSales&rs:Command=ListChildren".
                url = new URL(String.format(LIST_ITEMS_URL, settings.getURLServer().getWith(true, true, true), currFolder));
            } catch (MalformedURLException e) {
                // A malformed URL aborts the whole walk rather than skipping the folder.
                logger.error("wrong format of server :{} ,or format of  puth to folder :{}", settings.getURLServer().getWith(true, true, true), currFolder);
                throw new MIRuntimeException("wrong format of server:" + settings.getURLServer().getWith(true, true, true) + " or format of folder name");
            }
            logger.debug("Get reports from {}", url.toString());
            String parentId = null;
            try {
                // Takes the text between "?" and the first "&rs" and decodes it, so
                // "?%2FSales&rs:Command=ListChildren" gives "/Sales". For seeded entries
                // URLEncoder has turned any "&" in the folder name into "%26", so the first "&rs"
                // is the command; on a decode failure parentId stays null.
                parentId = URLDecoder.decode(currFolder.substring(1, currFolder.indexOf("&rs")), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.warn("cen't decode parent id:{}", currFolder);
            }
            // The folder node (level 1, id and name both the folder path, no capabilities) is
            // added before the listing is fetched, so it is kept even when the fetch below fails.
            if (hierarchy)
            {
                // if we need to get hierarchies for each folder we create his presentation in our structure by creating object of ExternalReport
                // and adding to iit the current folder
                ExternalReport externalReport = new ExternalReport(parentId, parentId, new ArrayList<ReportCapability>());
                externalReport.setLevel(1);
                externalReports.add(externalReport);
            }
            HttpResponse response = null;
            try {
                // An MIException skips only this folder; an MIRuntimeException, such as bad
                // credentials or an unknown host, propagates and ends the whole walk.
                response = getResponse(url, settings);
            } catch (MIException e) {
                logger.warn("Getting response from :{} failed", url);
                continue;
            }
            if (response != null && response.getEntity() != null) {
                Document document = null;
                try {
                    inputStream = response.getEntity().getContent();
                    // Parsed as UTF-8, with the request URL as the base for relative links.
                    document = Jsoup.parse(inputStream, "UTF-8", url.toString());
                } catch (Exception e) {
                    logger.warn("geting documents from response failed");
                    continue;
                }
                // Links are looked for only inside the first pre element; a page without one adds
                // nothing and its subfolders are not followed.
                Elements preElement = document.select("pre");
                if (preElement == null || preElement.size() == 0) {
                    continue;
                }
                // if we found tag pre ,then the response has reports of folders ,so first we will find reports
                Elements reports = preElement.get(0)
                        .getElementsByAttributeValueMatching("href", LIST_CHILDREN_PATTERN + RENDER_COMMAND);
                // for each report we get his items, and create objects for external report,
                // which contains information of reports and his atoms as nodes of report
                for (Element report : reports) {
                    String path = report.attr("href");
                    //if there is two reports with same path on server,then there are double of reports in our server
                    try {
                        // Same extraction as for parentId: "?%2FSales%2FQ1&rs:Command=Render"
                        // decodes to "/Sales/Q1".
                        path = URLDecoder.decode(path.substring(1, path.indexOf("&rs")), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        logger.warn("parsing path :{} , failed", path);
                        continue;
                    }
                    logger.debug("Found '{}' report in '{}' folder", path,
                            currFolder.substring(1, currFolder.indexOf(LIST_CHILDREN_COMMAND)));
                    // Deduplication is by report path across all folders walked so far, so a
                    // report linked from two folders is listed once, under the first folder
                    // reached.
                    if (!isReportAlreadyFound(externalReports, path)) {
                        String name = report.text();
                        List<String> reportItems = null;
                        try {
                            // One extra ATOM request per new report; if it fails, the report and
                            // all its items are left out.
                            reportItems = getReportItems(path, settings);
                        } catch (MIException e) {
                            logger.warn("getting items for path:{} failed", path);
                            continue;
                        }
                        //first we add information about atoms
                        for (String atom : reportItems) {
                            // Item ids are "<path>&<item>" and names "<name>&<item>";
                            // isReportAlreadyFound relies on the path coming before the first "&".
                            ExternalReport externalReport = new ExternalReport(path + "&" + atom, name + "&" + atom, Collections
                                    .singletonList(ReportCapability.DATA));
                            if (hierarchy) {
                                // Items and their report sit at level 0 under the folder node
                                // whose id equals parentId.
                                externalReport.setLevel(0);
                                externalReport.setParentId(parentId);
                            }
                            externalReports.add(externalReport);
                        }
                        // we add information about report ,we'll use this information when we
                        // will get report itself,not atoms ,in method getMediaCollection
                        ExternalReport externalReport = new ExternalReport(path, name,
                                Arrays.asList(ReportCapability.IMAGE));
                        if (hierarchy) {
                            externalReport.setLevel(0);
                            externalReport.setParentId(parentId);
                        }
                        // The report node is added after its items and offers only IMAGE.
                        externalReports.add(externalReport);

                    } else {
                        logger.debug("Report '{}' has already been found!", path);
                    }
                }
                // this is a recursion part ,we get folders ,we add them to the queue,and with
                // while cycle at the beginning we get the folders out ,process them,then again
                // we will get here
                Elements folders = preElement.get(0)
                        .getElementsByAttributeValueMatching("href", LIST_CHILDREN_PATTERN + LIST_CHILDREN_COMMAND);
                // Subfolder hrefs are queued as found, without decoding; only report paths are
                // checked for repeats, folders are not.
                for (Element folder : folders) {
                    logger.debug("Add new folder: name={}", folder.text());
                    String folderHref = folder.attr("href");
                    queue.add(folderHref);
                }
            } else {
                // No response body: this folder is skipped and the walk continues.
                logger.warn("getting from {} failed", settings.getURLServer().getWith(true, true, true));
            }
        }
        // With hierarchy on, each folder node comes before the item and report nodes of the new
        // reports found in it, in breadth-first folder order.
        return externalReports;
    }

    /**
     * This method checking if given report path is already found or not
     *
     * @param reports
     * @param reportId
     * @return
     */
    private boolean isReportAlreadyFound(List<ExternalReport> reports, String reportId) {
        // A null or empty list means nothing has been found yet.
        if (reports == null || reports.size() == 0) {
            return false;
        }
        // Linear scan over everything collected, so each lookup costs time proportional to the
        // list so far.
        for (ExternalReport report : reports) {
            String id = report.getId();
            // Ids are compared only up to the first "&", so item id "/Sales/Q1&Chart1" matches
            // report path "/Sales/Q1"; folder nodes compare by their own path.
            if (id.contains("&")) {
                id = id.substring(0, id.indexOf("&"));
            }
            if (id.equals(reportId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method gets response from server by given URL and authorisation parameters
     *
     * @param url      : url of report
     * @param settings
     * @return
     */
    private HttpResponse getResponse(URL url, SSRSSettings settings) throws MIException {

        // Only these two schemes are registered, so the client can answer NTLM or Basic challenges
        // and no others.
        Registry<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder
                .<AuthSchemeProvider>create()
                .register(AuthSchemes.NTLM, new JCIFSNTLMSchemeFactory())
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .build();

        // A client is built for this one request and closed in finally on every path.
        CloseableHttpClient httpClient = null;
        try {
            HttpGet httpget = new HttpGet(url.toURI());

            httpClient = HttpClients.custom()
                    .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                    .build();
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // The same NT credentials (no workstation, domain from settings) are offered for any
            // host, port and realm.
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new NTCredentials(settings.getUsername(), settings.getPassword(), null, settings.getDomain()));
            HttpClientContext context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);

            HttpResponse response = httpClient.execute(httpget, context);

            // Stays 0 without a status line, which falls to the default branch and becomes "Http
            // status 0. ...".
            int statusCode = 0;
            if (null != response && null != response.getStatusLine()) {
                statusCode = response.getStatusLine().getStatusCode();
            }

            // Used only for the debug line below.
            ContentType contentType = ContentType.get(response.getEntity());

            logger.debug("Got response from " + url + " , statusCode=" + statusCode + ", contentType=" + contentType);
            // 401 and 503 become MIRuntimeException, which the first catch rethrows so callers
            // abort; 404 and every other non-200 status become MIException, which the second catch
            // rewraps.
            switch (statusCode) {
                case HttpStatus.SC_OK:
                    // Read into memory, as the client is closed before the caller reads the body.
                    response.setEntity(new BufferedHttpEntity(response.getEntity()));
                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    throw new MIRuntimeException("Please, verify your credentials.");

                case HttpStatus.SC_NOT_FOUND:
                    throw new MIException("Check plugin parameters.");

                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    throw new MIRuntimeException("Service Unavailable");


                default:
                    // The body text goes into the message, so an HTML error page reaches the
                    // second catch and can be reduced to its first list item.
                    String respMessage = null;
                    if (response.getEntity() != null) {
                        respMessage = EntityUtils.toString(response.getEntity());
                    }

                    throw new MIException("Http status " + statusCode + ". " + (respMessage != null ? respMessage : ""));
            }
            return response;
        } catch (UnknownHostException | HttpHostConnectException | MIRuntimeException e) {
            logger.error("connection to :{} refused , {}", url, e.getMessage());
            throw new MIRuntimeException(e.getMessage());
        } catch (Exception e1) {
            // if the error message is an HTML page, pass its first list item to the user
            // so the problem can be understood
            Document errorDocument = Jsoup.parse(e1.getMessage());
            // Only the first li element is used, and only if its text is not empty.
            Elements errorElements = errorDocument.select("li");
            if (errorElements.size() != 0) {
                Element errorElement = errorElements.get(0);
                if (errorElement.text() != null && !errorElement.text().equals("")) {
                    throw new MIException(errorElement.text());
                }
            }
            // Example: a 404 throws MIException("Check plugin parameters."), which has no li
            // element, so the caller sees "Error while getting response from server: Check plugin
            // parameters.".
            throw new MIException(String.format("Error while getting response from server: %s", e1.getMessage()));
        } finally {
            // Closed quietly, so a close error never replaces the returned response or the
            // exception in flight.
            IOUtils.closeQuietly(httpClient);
        }
    }

    /**
     * Returns input stream file represents as certain MediaType via url depending
     * on settings
     *
     * @param settings Settings object to fetch response.
     * @return
     * @throws Exception
     */
    public InputStream getMediaCollection(List<RequestParameter> requestParameters, SSRSSettings settings)
            throws Exception {
        String reportId = settings.getExternalReportId();
        logger.debug("Get media for {}", reportId);
        // Uses the request values; with none, it only checks that every parameter has a default
        // and gets back an empty map.
        Map<String, List<String>> parameters = getReportParameters(reportId, requestParameters, false, settings);
        for (Map.Entry<String, List<String>> parameter : parameters.entrySet()) {
            // A media request carries one value per parameter, so a multi-valued filter is
            // rejected here instead of being expanded as getDataWithParams does.
            if (parameter != null && parameter.getValue().size() > 1) {
                logger.error("for media type object it should be only one value for  parameter with name :" + parameter.getKey());
                throw new MIRuntimeException("for media type object it should be only one value for parameter with name :" + parameter.getKey());
            }
        }
        // The URL layout comes from the plugin's MediaUtils; only the parameter pairs are built
        // here.
        URL url = MediaUtils.makeURL(settings, concatParameters(parameters));
        logger.debug("URL for pulling {}", url.toString());
        InputStream inputStream = null;
        HttpResponse response = getResponse(url, settings);
        // Without a body the method returns null.
        if (response != null && response.getEntity() != null) {
            inputStream = response.getEntity().getContent();
            // if external report type is image ,then we need to delete the white part
            // of image
            if (settings.getCommand() == CommandType.getImage) {
                // The entity was buffered in getResponse, so its content can be read again from
                // the start for cropping; the cropped stream replaces the one taken above.
                inputStream = com.pelvirex.util.MediaUtils.getCrop(response.getEntity().getContent());
            }
        }
        return inputStream;
    }

    private List<Map<String, List<String>>> combineRequestParams(Map<String, List<String>> params) {

        List<Map<String, List<String>>> res = new ArrayList<>();
        // Starts from one empty map, so an empty input yields exactly one combination: a single
        // call with no parameters.
        res.add(new HashMap<String, List<String>>());

        // Builds the Cartesian product: for {A=[1,2], B=[x,y,z]} the list goes [{}] to
        // [{A=1},{A=2}] to six maps, each holding one value per key. A key with an empty value
        // list empties the result, so no calls are made.
        for (Map.Entry<String, List<String>> p : params.entrySet()) {
            List<Map<String, List<String>>> tmpRes = new ArrayList<>();
            for (String val : p.getValue()) {
                for (Map<String, List<String>> r : res) {
                    // Every combination is its own copy, so getDataWithParams can later remove
                    // keys from one map without touching the others.
                    Map<String, List<String>> t = new HashMap(r);
                    // A mutable single-element list per key, matching the one-value-per-call rule.
                    t.put(p.getKey(), new ArrayList<String>(Arrays.asList(val)));
                    tmpRes.add(t);
                }
            }
            res = tmpRes;
        }
        return res;
    }

    public QueryResponse getDataWithParams(List<RequestParameter> requestParameters, SSRSSettings settings)
            throws Exception {
        // each map holds exactly one value per report parameter; together the maps cover
        // every combination of the requested values, so the report is called once per map
        List<Map<String, List<String>>> parametersList = combineRequestParams(
                getReportParameters(settings.getExternalReportId(), requestParameters, false, settings));
        logger.debug("Combine params");
        // The call count is the product of the value counts, for example 2 × 3 = 6.
        logger.debug("{} calls required.", parametersList.size());
        List<QueryResponse> parametrizedResponses = new ArrayList<>();
        // The schema costs one extra request using each parameter's first valid value; its column
        // names decide which filters are dropped below.
        QueryResponse schema = getSchema(settings);
        Set<String> headers = new HashSet<>();
        for (QueryResponse.HeaderEntry header : schema.getHeader()) {
            headers.add(header.getName());
        }

        for (Map<String, List<String>> singleRequestFilters : parametersList) {
            logger.debug("Executing plugin with params: {}", singleRequestFilters);
            // for each element of parameters map we call the report
            QueryResponse dataSet = getDataSet(false, singleRequestFilters, settings);

            QueryResponse tmpParametrizedResponse = new QueryResponse();
            tmpParametrizedResponse.setHeader(dataSet.getHeader());
            // Rows whose every cell is null are removed before the data is attached.
            deleteEmptyValues(dataSet.getData());
            tmpParametrizedResponse.setData(dataSet.getData());
            // Keys are copied first because removing from the map while iterating its key set
            // would throw ConcurrentModificationException.
            List<String> extFiltersNames = new ArrayList<>(singleRequestFilters.keySet());
            for (String filterName : extFiltersNames) {
                // Removal happens after the call, so the request still used every filter; a filter
                // named like a result column is dropped and the rest are attached to this partial
                // response.
                if (headers.contains(filterName)) {
                    singleRequestFilters.remove(filterName);
                }
            }
            tmpParametrizedResponse.setFilters(convertToListRequestParam(singleRequestFilters));
            parametrizedResponses.add(tmpParametrizedResponse);
        }
        // combine the responses of all calls into one
        return ResponseUtils.combine(parametrizedResponses);
    }


    /**
     * A null list is left unchanged.
     */
    private void deleteEmptyValues(List<List<Object>> data) {
        if (data != null) {
            Iterator<List<Object>> listIterator = data.iterator();
            while (listIterator.hasNext()) {
                int countOfNull = 0;
                List<Object> values = listIterator.next();
                for (Object value : values) {
                    if (value == null) {
                        countOfNull++;
                    }
                }
                // An empty row counts as all-null (0 equals 0) and is removed too; a row [null, 5]
                // stays.
                if (countOfNull == values.size()) {
                    // Removing through the iterator keeps the loop valid.
                    listIterator.remove();
                }
            }
        }
    }

    private List<RequestParameter> convertToListRequestParam(Map<String, List<String>> singleRequestFilters) {
        List<RequestParameter> parameters = new ArrayList<>();
        for (Map.Entry<String, List<String>> requestParameter : singleRequestFilters.entrySet()) {
            // One BULK parameter per remaining key, carrying that key's single-value list.
            parameters.add(new RequestParameter(requestParameter.getKey(), requestParameter.getValue(), RequestParameter.RequestParameterType.BULK));
        }
        return parameters;
    }

    /**
     * This method calls to certain element ,retrieves report items,and form a report
     *
     * @param onlySchema : flag for getting only schema
     * @param settings   : settins from UI
     * @return
     * @throws Exception
     */
    public QueryResponse getItemData(boolean onlySchema, SSRSSettings settings) throws Exception {
        String reportId = settings.getExternalReportId();
        // With onlySchema each parameter gets its first valid value; otherwise getReportParameters
        // returns an empty map after checking that every parameter has a default, so no parameter
        // pairs are sent.
        return getDataSet(onlySchema, getReportParameters(reportId, null, onlySchema, settings), settings);
    }

    // In this method we will call to parse report by combination of report path and parameters
    private QueryResponse getDataSet(boolean onlySchema, Map<String, List<String>> parameters, SSRSSettings settings)
            throws Exception {

        String reportItemId = settings.getExternalReportItemId();

        // A null, empty or literal "image" item id is refused before any request is made.
        if (reportItemId == null || reportItemId.equals("") || reportItemId.equals("image")) {
            throw new Exception("Wrong external report id or this report is available only in image/pdf formats");
        }

        String reportId = settings.getExternalReportId();

        com.pelvirex.collector.plugin.settings.url.URL server = settings.getURLServer();

        // Example: report "/Sales/Q1" and item "Table1" give
        // ...?%2FSales%2FQ1<pairs>&rs:Format=CSV&rc:ItemPath=Table1; the item id goes in
        // unencoded.
        URL url = new URL(String.format(GET_CSV_DATA, server.getWith(true, true, false), URLEncoder.encode(server.getPath(), "UTF-8"), URLEncoder.encode(reportId, "UTF-8"), concatParameters(parameters), reportItemId));

        logger.debug("Get Schema from {}", url);

        HttpResponse response = getResponse(url, settings);

        InputStream is = response.getEntity().getContent();

        // Decoded with the platform default charset, since InputStreamReader is given none.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        MIReader csvReader = new CsvMIReader(reader);

        // Schema-only mode, date formats and locale are set on the options object taken from the
        // settings before parsing.
        CsvOptions csvOptions = settings.getCsvOptions().setGetSchemaOnly(onlySchema);
        csvOptions.setPrimaryDateFormats(settings.getPrimaryDateFormat());
        csvOptions.setDataLocale(settings.getLocaleParameter());

        QueryResponseParser parser = new QueryResponseParser(csvReader, csvOptions);

        QueryResponse data = parser.parse();
        for (QueryResponse.HeaderEntry header : data.getHeader()) {
            String name = header.getName();
            if (name.startsWith("\ufeff")) {
                header.setName(name.substring(1));
            }
        }
        return data;
    }

    /**
     * This method returns data from the server.
     *
     * @param requestParameters : if user add some values of parameters in UI ,then we
     *                          will send them in this list(NULL if nothing)
     * @param settings          : settins from UI
     * @return
     * @throws Exception
     */
    public QueryResponse getCSVCollection(List<RequestParameter> requestParameters, SSRSSettings settings) throws Exception {
        QueryResponse response;
        // Null or empty parameters give a single call with no parameter pairs; otherwise one call
        // per value combination, merged into one response.
        if (CollectionUtils.isEmpty(requestParameters)) {
            response = getItemData(false, settings);
        } else {
            response = getDataWithParams(requestParameters, settings);
        }
        return response;
    }

    public QueryResponse getSchema(SSRSSettings settings) throws Exception {
        // The same CSV request, parsed for schema only and sent with each parameter's first valid
        // value.
        return getItemData(true, settings);
    }

    /**
     * This method returns information about SQLServer Reporting Services
     *
     * @param settings : settins from UI
     * @return
     * @throws Exception
     */
    public String getVersion(SSRSSettings settings) throws Exception {
        List<String> startingFolders = settings.getStartingFolder();
        String folder = "/";
        // Only the first starting folder is used, and without one the root "/" is requested;
        // unlike the listing walk, no command is added.
        if (startingFolders != null && startingFolders.size() != 0) {
            folder = "?" + URLEncoder.encode(startingFolders.get(0), "UTF-8");
        }
        URL url = new URL(String.format(LIST_ITEMS_URL, settings.getURLServer().getWith(true, true, true), folder));
        logger.debug("Start connection test ({})", url);
        HttpResponse response = getResponse(url, settings);
        InputStream inputStream = response.getEntity().getContent();
        // Parsed as UTF-8 with the request URL as base.
        Document document = Jsoup.parse(inputStream, "UTF-8", url.toString());
        Elements metaElement = document.select("meta");
        String version = null;
        if (metaElement != null && metaElement.size() != 0) {
            for (int i = 0; i < metaElement.size(); i++) {
                Element meta = metaElement.get(i);
                // Returns the content attribute of the first meta element whose content is not
                // blank; which element that is depends on the page.
                version = meta.attr("content");
                if (!StringUtils.isNullOrWhitespace(version)) {
                    return version;
                }
            }
        }
        logger.warn("getting version of SSRS failed");
        // Fallback when no meta content is found; request errors from getResponse still propagate.
        return "Microsoft SQL Server Reporting Service";
    }

    private void checkIsAllFiltersExist(List<RequestParameter> requestParameters,
                                        List<SSRSParameter> reportParameters) {
        // Becomes true as soon as any report parameter has a null or empty valid-value list; the
        // per-value check at the end runs only while it stays false, that is only when every
        // report parameter lists valid values.
        boolean isAnyValidValuesExist = false;
        List<String> namesOfRequestParameters = new ArrayList<>();
        for (RequestParameter requestParameter : requestParameters) {
            namesOfRequestParameters.add(requestParameter.getFilterName());
        }
        List<String> namesOfReportParameters = new ArrayList<>();
        for (SSRSParameter ssrsParameter : reportParameters) {
            namesOfReportParameters.add(ssrsParameter.getName());

        }
        for (SSRSParameter ssrsParameter : reportParameters) {
            if (ssrsParameter.getValidValues() == null || ssrsParameter.getValidValues().isEmpty()) {
                isAnyValidValuesExist = true;
            }
            // Each report parameter needs a default or a request parameter of the same name,
            // otherwise MIRuntimeException is thrown.
            boolean objArePresent = (ssrsParameter.getDefaultValues() != null
                    && !ssrsParameter.getDefaultValues().isEmpty())
                    || namesOfRequestParameters.contains(ssrsParameter.getName());
            if (!objArePresent) {
                logger.error("Filter {} does not exist in request parameters", ssrsParameter.getName());
                throw new MIRuntimeException(
                        "Filter " + ssrsParameter.getName() + " does not exist in request parameters");
            }
        }
        for (RequestParameter requestParameter : requestParameters) {
            // Each request parameter must carry at least one value and must name an existing
            // report parameter.
            if (requestParameter.getFilterValues().isEmpty()) {
                logger.error("There is no one value for request parameter with name  : {}",
                        requestParameter.getFilterName());
                throw new MIRuntimeException(String.format("%s%s", "There is no one value for request parameter with name  :", requestParameter.getFilterName()));
            }
            if (!namesOfReportParameters.contains(requestParameter.getFilterName())) {
                logger.error("Your report doesn't contain filter with request parameter name :{}", requestParameter.getFilterName());
                throw new MIRuntimeException(String.format("%s%s", "your report doesn't contain filter with request parameter name :", requestParameter.getFilterName()));
            }
            if (!isAnyValidValuesExist) {
                List<String> valuesOfFilter = null;
                // Reached only when every report parameter has non-empty valid values and the name
                // passed the check above, so valuesOfFilter is found; if names repeat, the last
                // match wins.
                for (SSRSParameter ssrsParameter : reportParameters) {
                    if (ssrsParameter.getName().equals(requestParameter.getFilterName())) {
                        valuesOfFilter = ssrsParameter.getValidValues();
                    }
                }
                for (String valueOfRequestFilter : requestParameter.getFilterValues()) {
                    // Values must equal a valid value exactly, by String equality.
                    if (!valuesOfFilter.contains(valueOfRequestFilter)) {
                        throw new MIRuntimeException(
                                "Value : " + valueOfRequestFilter + " is not valid for filter : " + requestParameter.getFilterName());
                    }
                }
            }

        }

    }

    /**
     * This method runs in case when user sets parameters in UI for calling to api ,and returns list
     * of calling parameters (can contain default values and request parameters)
     *
     * @param externalReportId   : external report id
     * @param requestParameters  : parameters of request if exist
     * @param onlyForSchema      : flag for getting only schema
     * @param settings           : settins from UI
     * @return
     */
    private Map<String, List<String>> getReportParameters(String externalReportId, List<RequestParameter> requestParameters, boolean onlyForSchema,
                                                          SSRSSettings settings) {
        logger.debug("Try to find parameters for '{}' report", externalReportId);
        URL url = null;
        try {
            // Built once from the first settings seen and cached in the field.
            if (ssrsRestApiClient == null) {
                ssrsRestApiClient = new SSRSRestApiClient(settings);
            }
            // With the REST API the definition is fetched by catalogue id, looked up by path;
            // otherwise by path through the classic export page.
            if (ssrsRestApiClient.isRestApiExist()) {
                Map<String, String> pathsIdsPairs = ssrsRestApiClient.getPathsIdsPairs();
                // An unknown path throws a plain RuntimeException, which the catch below does not
                // intercept, so it reaches the caller unwrapped.
                if (!pathsIdsPairs.containsKey(externalReportId)) {
                    logger.error("Report with path: {} does not exist", externalReportId);
                    throw new RuntimeException("Report with path: " + externalReportId + " does not exist");
                }
                // The id is encoded twice, first with the default charset and then as UTF-8, so a
                // space becomes "+" and then "%2B".
                url = new URL(String.format(EXPORT_RDL_URL_BY_REST_API, settings.getServerWithPort(), URLEncoder
                        .encode(URLEncoder.encode(pathsIdsPairs.get(externalReportId)), "UTF-8")));
            } else {
                url = new URL(String.format(EXPORT_RDL_URL, settings.getServerWithPort(),
                        URLEncoder.encode(externalReportId, "UTF-8")));
            }
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            logger.warn("Error when building URL. {}", e.getMessage());
            // Only URL-building errors land here, and they become MIRuntimeException.
            throw new MIRuntimeException("Error when building URL. " + e.getMessage());
        }
        ReportParametersParser parametersParser = new ReportParametersParser();
        // Fetches and parses the definition; null means the report declares no parameters.
        List<SSRSParameter> reportParameters = parametersParser.parseReportParameters(url.toString());
        Map<String, List<String>> parameters = new HashMap<>();
        // Schema mode ignores requestParameters and takes the first valid value of each parameter
        // that has any, leaving the others out; Region with [East, West] gives Region=[East].
        if (onlyForSchema) {
            if (reportParameters == null) {
                return parameters;
            }
            for (SSRSParameter reportParameter : reportParameters) {
                if (reportParameter.getValidValues() != null
                        && reportParameter.getValidValues().size() != 0) {
                    parameters.put(reportParameter.getName(), Arrays.asList(reportParameter.getValidValues().get(0)));
                }
            }
        } else if (requestParameters != null && !requestParameters.isEmpty()) {
            // Request values for a report without parameters are an error.
            if (reportParameters == null) {
                logger.error("This report has not any parameters, remove them from request");
                throw new MIRuntimeException("This report has not any parameters, remove them from request");
            }
            // Names, presence and valid values are checked before any value is stored.
            checkIsAllFiltersExist(requestParameters, reportParameters);

            List<String> requestParametersNames = new ArrayList<>();
            for (RequestParameter requestParameter : requestParameters) {
                requestParametersNames.add(requestParameter.getFilterName());
            }
            for (RequestParameter requestParameter : requestParameters) {
                // Values are stored by name, so with duplicate names the later request parameter
                // replaces the earlier one.
                parameters.put(requestParameter.getFilterName(), requestParameter.getFilterValues());
            }
        } else if (reportParameters != null) {
            // Without request values every report parameter must have a default; the map stays
            // empty either way, so defaults are not put into the URL.
            for (SSRSParameter reportParameter : reportParameters) {
                if (reportParameter.getDefaultValues() == null
                        || reportParameter.getDefaultValues().size() == 0) {
                    logger.error("some report parameter:{} is requared , please add values for them in request parameters:{}",
                            reportParameter.getName());
                    throw new MIRuntimeException("some report parameters is requared , please add values for them in request parameters");
                }
            }
        }

        // Empty outside schema and request modes, and also in schema mode when no parameter has
        // valid values.
        return parameters;
    }

}
