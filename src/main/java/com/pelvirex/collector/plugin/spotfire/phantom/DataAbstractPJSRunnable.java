/*
 * Loads a visual's data from the Spotfire Web Player once the base class has logged in, and keeps
 * the result for getData. For getSchema it reads only the header. For query it either makes one
 * unfiltered load or builds every combination of the values of non-column parameters and loads
 * once per combination, with column parameters and external filters added to every load. The
 * responses are then merged and passed through QueryResponseCalculator. Each load opens the
 * analysis with a configuration block in the browser, finds the visual's element id, downloads its
 * export with HttpClient using the browser's cookies, and parses it as UTF-16 tab-separated text.
 */
package com.pelvirex.collector.plugin.spotfire.phantom;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.filter.ExternalFilterCriteria;
import com.pelvirex.collector.plugin.pluginterface2.ResponseUtils;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.request.RequestParameter;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.CsvOptions;
import com.pelvirex.collector.plugin.spotfire.SpotfireSettings;
import com.pelvirex.collector.plugin.spotfire.exception.NoDataException;
import com.pelvirex.collector.plugin.spotfire.exception.TextAreaException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataAbstractPJSRunnable extends AbstractPJSRunnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataAbstractPJSRunnable.class);
    /**
     * Message for a visual that is a text area.
     */
    private static final String NO_DATA_IMAGE_EXCEPTION = "Oops. There are no data and image for this Object. Choose another one.";

    /**
     * May stay null: getSchema passes it only with schemaOnly set, which ignores filters, and the
     * query branch checks it with CollectionUtils.isEmpty.
     */
    private List<RequestParameter> requestParameters;
    /**
     * Stays null for commands other than getSchema and query, or when pulling fails before it is
     * assigned.
     */
    private QueryResponse pulledData;
    private PJSManager pjsManager = new PJSManager();

    public DataAbstractPJSRunnable(SpotfireSettings settings) {
        super(settings);
    }

    public void setRequestParameters(List<RequestParameter> requestParameters) {
        this.requestParameters = requestParameters;
    }

    @Override
    protected void pullData() throws Exception {
        CommandType command = settings.getCommand();

        LOGGER.debug("Command: {}", command);
        switch (command) {
        case getSchema:
            // The parameters have no effect here, because schemaOnly=true skips building filters
            // in pullDataWorker.
            pulledData = pullDataWorker(requestParameters, true);
            break;
        case query:
            QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
            // With no request parameters and no external filters, one unfiltered load is enough.
            if (CollectionUtils.isEmpty(requestParameters)
                    && CollectionUtils.isEmpty(settings.getExternalFilters())) {
                QueryResponse response = pullDataWorker(null, false);
                pulledData = calculator.calculate(response);
                break;
            }

            // A header-only load gives the column names, which decide how each request parameter
            // is applied.
            QueryResponse schemaResponse = pullDataWorker(null, true);
            Set<String> headers = new HashSet<>();
            for (QueryResponse.HeaderEntry header : schemaResponse.getHeader()) {
                headers.add(header.getName());
            }
            LOGGER.debug("Sort request params");
            List<ExternalFilterCriteria> paramsToIterate = new ArrayList<>();
            List<ExternalFilterCriteria> staticParams = new ArrayList<>();
            
            if (!CollectionUtils.isEmpty(requestParameters)) {
	            for (RequestParameter param : requestParameters) {
	                if (param.getValues().isEmpty()) {
	                	LOGGER.warn("Parameter {} has no values. Skipped", param.getParameterName());
	                    continue;
	                }
	                // Only BULK parameters are used; any other type is logged and dropped.
	                if (!param.getType().equals(RequestParameter.RequestParameterType.BULK)) {
	                	LOGGER.warn("Parameter {} has incorrect type '{}'", param.getParameterName(), param.getType());
	                    continue;
	                }
	                // A parameter named like a column is applied with all its values in every
	                // load; any other parameter is split so each load gets one of its values.
	                if (headers.contains(param.getParameterName())) {
	                    staticParams.add(param);
	                } else {
	                    paramsToIterate.add(param);
	                }
	            }
            }
           
            if (!CollectionUtils.isEmpty(settings.getExternalFilters())) {
                for (ExternalFilterCriteria externalFilterCriteria : settings.getExternalFilters()) {
                    if (externalFilterCriteria.getFilterValues().isEmpty()) {
                    	LOGGER.warn("Parameter {} has no values. Skipped", externalFilterCriteria.getFilterName());
                        continue;
                    }
                    // External filters from settings are never split and go into every load.
                    staticParams.add(externalFilterCriteria);
                }
            }
            
            LOGGER.debug("Combine params");
            // The number of loads is the product of the value counts, e.g. parameters with 2 and 3
            // values give 6 loads; with no parameters to split, it is one load carrying only the
            // static filters.
            List<List<ExternalFilterCriteria>> combinedParams = combineRequestParams(paramsToIterate);
            LOGGER.debug("{} calls required.", combinedParams.size());
            List<QueryResponse> responses = new ArrayList<>();
            
            for (List<ExternalFilterCriteria> externalFilters : combinedParams) {
                LOGGER.debug("Executing plugin with parameters: {}", externalFilters);
                // Copied so that the static filters don't end up in the split combination, which
                // alone tags the response via setFilters.
                List<ExternalFilterCriteria> singleRequestFilters = new ArrayList<>(externalFilters);
                singleRequestFilters.addAll(staticParams);
                QueryResponse genericResponse = pullDataWorker(singleRequestFilters, false);
                genericResponse.setFilters(toRequestParameters(externalFilters));
                responses.add(genericResponse);
            }
            
            LOGGER.debug("Combining {} responses", responses.size());
            QueryResponse combinedResponse = ResponseUtils.combine(responses);
            if (combinedResponse.getData() == null || combinedResponse.isEmpty()) {
                throw new MIRuntimeException("No data for specified filters combination.");
            }
            
            LOGGER.debug("Dimension from request: {}", settings.getDimensions());
            // A non-null but empty dimension list is filled with every schema column plus each
            // request parameter's filter name not already present; a null list is left as it is.
            if (settings.getDimensions() != null && settings.getDimensions().isEmpty()) {
                settings.getDimensions().addAll(headers);
                if (!CollectionUtils.isEmpty(requestParameters)) {
                   for (RequestParameter parameter : requestParameters) {
                       if (!settings.getDimensions().contains(parameter.getFilterName())) {
                           settings.getDimensions().add(parameter.getFilterName());
                       }
                   }
                }
                LOGGER.debug("Use all dimensions: {}", settings.getDimensions());
            }
            
            pulledData = calculator.calculate(combinedResponse);
            break;
        // Other commands leave pulledData unset.
        default:
            break;
        }
    }

    /**
     * Builds the cartesian product, one value per parameter in each combination. Starting from
     * [[]], A{1,2} gives [[A=1],[A=2]]; then B{x,y} gives
     * [[A=1,B=x],[A=2,B=x],[A=1,B=y],[A=2,B=y]], because the outer loop runs over values and the
     * inner over earlier results. A parameter with no values would empty the result, which is why
     * empty parameters are dropped before this.
     */
    private List<List<ExternalFilterCriteria>> combineRequestParams(List<ExternalFilterCriteria> params) {
        List<List<ExternalFilterCriteria>> res = new ArrayList<List<ExternalFilterCriteria>>();
        res.add(new ArrayList<ExternalFilterCriteria>());
        for (ExternalFilterCriteria p : params) {
            List<List<ExternalFilterCriteria>> tmpRes = new ArrayList<List<ExternalFilterCriteria>>();
            for (String val : p.getFilterValues()) {
                for (List<ExternalFilterCriteria> r : res) {
                    List<ExternalFilterCriteria> t = new ArrayList<ExternalFilterCriteria>(r);
                    t.add(new ExternalFilterCriteria(p.getFilterName(), new ArrayList<String>(Arrays.asList(val))));
                    tmpRes.add(t);
                }
            }
            res = tmpRes;
        }
        return res;
    }

    /**
     * Wraps each criterion as a BULK parameter, reusing its value list as is.
     */
    private List<RequestParameter> toRequestParameters(List<ExternalFilterCriteria> extFilters) {
        List<RequestParameter> parameters = new ArrayList<>();
        for (ExternalFilterCriteria externalFilterCriteria : extFilters) {
            parameters.add(new RequestParameter(externalFilterCriteria.getFilterName(), externalFilterCriteria.getFilterValues(), RequestParameter.RequestParameterType.BULK));
        }
        return parameters;
    }

    /**
     * Gets ID of Visual content. If the Visual content is a text area, an exception is thrown.
     *
     * @param isOneElementInTab - Does tab has one Visual content or more?
     * @param partsOfRelativePath - Relative path of Visual content
     * @return ID of Visual content.
     * @throws TextAreaException
     */
    private String getIdOfVisualContent(boolean isOneElementInTab, String[] partsOfRelativePath) throws TextAreaException {
        // With one visual in the tab, the first element matching VIS_CONT_SELECTOR is used.
        // Otherwise every visual whose title equals the second path segment is checked; if several
        // match, the last one wins, and if none match the result is null.
        String id = null;
        if (isOneElementInTab) {
            WebElement webElement = webDriver.findElementByCssSelector(VIS_CONT_SELECTOR);
            if (pjsManager.isVisualElementAsTextArea(webElement)) {
                throw new TextAreaException(NO_DATA_IMAGE_EXCEPTION);
            }
            id = webElement.getAttribute("id");

        } else {
            List<WebElement> list = webDriver.findElementsByCssSelector("div.sf-element-visual");
            LOGGER.debug("Size of Visual Elements: {}", list.size());
            for (WebElement el : list) {
                LOGGER.debug("Check Visual Element");
                try {
                    LOGGER.debug("Title which we are looking for - {}", partsOfRelativePath[1]);
                    String visulElementTitle = "";
                    try {
                        // A visual without this title markup is logged and left with an empty
                        // title, so it is not picked.
                        visulElementTitle =  el.findElement(By.className("sf-element-visual-title")).findElement(By.className("sf-element-text-box")).getAttribute("title");
                    } catch (Exception e) {
                        LOGGER.warn("Caught exception: {}", e.getMessage());
                    }
                    LOGGER.debug("title of the current visual - {}", visulElementTitle);

                    if (visulElementTitle.equals(partsOfRelativePath[1])) {

                        // The text area check runs only on a matching visual; TextAreaException is
                        // not a NoSuchElementException, so it stops the scan and reaches the
                        // caller.
                        if (pjsManager.isVisualElementAsTextArea(el)) {
                            throw new TextAreaException(NO_DATA_IMAGE_EXCEPTION);
                        }
                        id = el.findElement(By.cssSelector(VIS_CONT_SELECTOR)).getAttribute("id");
                    }
                } catch (NoSuchElementException e) {
                    // Thrown when a matching visual has no visual-content child; that visual is
                    // skipped.
                    LOGGER.info("Visual Element doesn't match with requested {}", e);
                }
            }
        }
        return id;
    }

    /**
     * Executes a GET request with an HTTP client that uses the web driver's cookies.
     * @param url URL to request
     * @return the HTTP response
     * @throws IOException
     */
    private CloseableHttpResponse fromWebDriverToHttpClient(String url) throws IOException {
        // The browser's cookies are copied so the export request runs in the same Web Player
        // session as the logged-in browser.
        CookieStore cookieStore = pjsManager.seleniumCookiesToCookieStore(webDriver);
        try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultCookieStore(cookieStore).build()) {
            HttpGet httpGet = new HttpGet(url);
            CloseableHttpResponse response = httpClient.execute(httpGet);
            LOGGER.debug("Code: {}", response.getStatusLine().getStatusCode());
            // The body is read into memory so the client can be closed before returning.
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
            return response;
        }
    }


    

    /**
     * Get data from Spotfire
     *
     * @return data in {@link QueryResponse}
     * @throws Exception 
     */
    private QueryResponse pullDataWorker(List<? extends ExternalFilterCriteria> filters, boolean schemaOnly) throws Exception {
        // The visual path is "page/title", e.g. "Sales/Revenue" opens page "Sales" and looks for
        // visual "Revenue"; a path without a slash means the page's only visual.
        String fullPath = settings.getExternalReportId();
        LOGGER.debug("Get object {}", fullPath);

        //Build filters
        String[] partsOfRelativePath = settings.getVisualElemPath().split("/");
        boolean isOneElInTab = isOneElementInTab(partsOfRelativePath);
        String pageTitle = partsOfRelativePath[0];
        // For page "Sales" this gives the block SetPage(pageTitle="Sales");
        String setPage = String.format("SetPage(pageTitle=\"%s\");", pageTitle);
        String confBlock = setPage;

        // Filters are left out for schema loads. For Region with values East and West, the loop
        // writes SetFilter(columnName="Region",values={"East","West","; the delete removes the
        // trailing ," and "});" closes it, giving
        // SetFilter(columnName="Region",values={"East","West"});.
        if (!schemaOnly && null != filters && !filters.isEmpty()) {
            StringBuilder buffer = new StringBuilder();
            for (ExternalFilterCriteria filterCriteria : filters) {
                // Filters that are null or have no values add nothing, so the delete below always
                // follows at least one value.
                if (filterCriteria != null && filterCriteria.getFilterValues() != null && !filterCriteria.getFilterValues().isEmpty()) {
                    // The filter name is trimmed; the values are not.
                    buffer.append("SetFilter(columnName=\"").append(escapeBlockString(filterCriteria.getFilterName().trim())).append("\",values={\"");
                    List<String> filterValues = filterCriteria.getFilterValues();
                    for (String filterValue : filterValues) {
                        buffer.append(escapeBlockString(filterValue)).append("\",\"");
                    }
                    buffer.delete(buffer.length() - 2, buffer.length());
                    buffer.append("});");
                }
            }
            String setFilter = buffer.toString();
            confBlock += setFilter;
        }
        //Open all
        String url = String.format("%s/spotfire/wp/OpenAnalysis?file=%s&configurationBlock=%s", settings.getWebPlayer(),
                URLEncoder.encode(settings.getDocumentPath(), "UTF-8"), URLEncoder.encode(confBlock, "UTF-8"));
        LOGGER.debug("Built URL: {}", url);
        webDriver.get(url);
        // Waits for the visual content to appear before the redirected URL and the page elements
        // are read.
        pjsManager.waitPageElementLoads(webDriver, VIS_CONT_SELECTOR);
        String serialNumber = getSerialNumber(webDriver.getCurrentUrl());
        // Check if tab is opened
        LOGGER.debug("Tab is opened!");
        // The waid is the text between "waid=" and "&configurationBlock=" in the current URL; a
        // URL without "waid=" ends in ArrayIndexOutOfBoundsException here.
        String splitString = webDriver.getCurrentUrl().split("waid=")[1];
        String waid = splitString.split("&configurationBlock=")[0];

        String visContIdData = getIdOfVisualContent(isOneElInTab, partsOfRelativePath);
        String exportDataUrl = String.format("%s/spotfire/wp/render/%s/ExportData.ashx?waid=%s&nid=%s&args=ExportFormatted", settings.getWebPlayer(), serialNumber, waid, visContIdData);
        // The export is read with a tab separator, and schemaOnly is passed on to the parser.
        CsvOptions csvOptions = settings.getCsvOptions().setGetSchemaOnly(schemaOnly).setSeparator('\t');
        // Only a visual recognised as a table is exported; any other visual raises
        // NoDataException.
        if (pjsManager.isTable(webDriver.findElementById(visContIdData))) {
            try (CloseableHttpResponse httpResponse = fromWebDriverToHttpClient(exportDataUrl);
                 InputStream stream = httpResponse.getEntity().getContent()) {
                // The export body is decoded as UTF-16.
                MIReader reader = new CsvMIReader(new InputStreamReader(stream, "UTF-16"));
                QueryResponseParser parser = new QueryResponseParser(reader, csvOptions);
                QueryResponse response = parser.parse();
                return response;
            }
        } else {
            throw new NoDataException("Oops. The Graph doees not provide a data. Select a Table.");
        }
    }

    private String getSerialNumber(String url) {
        // The configured pattern gets the web player URL in place of its %s, so characters such as
        // '.' in that URL act as regex syntax. The pattern must define a group named serialNumber
        // and match the whole URL.
        String pattern = String.format(settings.getTibcoSerialNumberPattern(), settings.getWebPlayer());
        Pattern p = Pattern.compile(pattern);
        Matcher matcher = p.matcher(url);
        if (matcher.matches()) {
            String number = matcher.group("serialNumber");
            LOGGER.debug("Found serial number - {}", number);
            return number;
        } else {
            LOGGER.debug("Could not find serial number, use default - {}", settings.getUrlSerialNumber());
            // If the URL does not match, the serial number configured in settings is used.
            return settings.getUrlSerialNumber();
        }

    }

    /**
     * Null until run has finished pulling; read it after the count-down latch is released, and
     * check getThrownException first.
     */
    public QueryResponse getData() {
        return pulledData;
    }

    private boolean isOneElementInTab(String[] partsOfRelativePath) {
        // String.split drops trailing empty strings, so both "Sales" and "Sales/" count as one
        // element.
        return partsOfRelativePath.length == 1;
    }

}
