/*
 * Builds and runs Analytics Reporting API v4 queries against one view and converts the answer into
 * the collector's QueryResponse. getData reads a map of string parameters (startDate, endDate,
 * metrics, dimensions, segments, limit) into a single ReportRequest and sends it with batchGet. It
 * passes the result to getResponse, which builds column headers from FieldsInfo and converts each
 * cell to the type of its header through a DataTypeInterpolator. getFilterValues reuses getData to
 * list the values of one dimension. The external request parameters are only logged and never
 * shape the query.
 */
package com.pelvirex.collector.plugin.googleanalytics.pluginClient;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.analyticsreporting.v4.AnalyticsReporting;
import com.google.api.services.analyticsreporting.v4.model.ColumnHeader;
import com.google.api.services.analyticsreporting.v4.model.DateRange;
import com.google.api.services.analyticsreporting.v4.model.DateRangeValues;
import com.google.api.services.analyticsreporting.v4.model.Dimension;
import com.google.api.services.analyticsreporting.v4.model.GetReportsRequest;
import com.google.api.services.analyticsreporting.v4.model.GetReportsResponse;
import com.google.api.services.analyticsreporting.v4.model.Metric;
import com.google.api.services.analyticsreporting.v4.model.MetricHeaderEntry;
import com.google.api.services.analyticsreporting.v4.model.Report;
import com.google.api.services.analyticsreporting.v4.model.ReportRequest;
import com.google.api.services.analyticsreporting.v4.model.ReportRow;
import com.google.api.services.analyticsreporting.v4.model.Segment;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.googleanalytics.entities.FieldsInfo;
import com.pelvirex.collector.plugin.googleanalytics.entities.GAField;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParsingOptions;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolator;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.typeinterpolator.DataTypeInterpolatorImpl;
import com.pelvirex.collector.plugin.request.RequestParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsReportingApiClient {

    /**
     * Built once in the constructor and used for every batchGet call.
     */
    private AnalyticsReporting analyticsReporting;

    private static final Logger logger = LoggerFactory.getLogger(AnalyticsReportingApiClient.class);

    public AnalyticsReportingApiClient(NetHttpTransport httpTransport, JsonFactory jsonFactory, GoogleCredential credential) {
        analyticsReporting = new AnalyticsReporting.Builder(httpTransport, jsonFactory, credential).build();
    }

    /**
     * parametersForGARequest must not be null, and each key it uses must hold a non-null list,
     * except segments, which is checked for null. Keys that are absent leave the matching request
     * field unset.
     */
    public QueryResponse getData(List<RequestParameter> requestParameters, Map<String, List<String>> parametersForGARequest,
                                 String viewId) {
        if (requestParameters != null && !requestParameters.isEmpty()) {
            logger.warn("sorry external filters dnot implemented yet");
        }
        ReportRequest request = new ReportRequest();

        // A date range is set only when exactly one startDate is given. A missing or multi-valued
        // endDate falls back to "today". With no startDate, or with two, no range is sent at all.
        if (parametersForGARequest.containsKey("startDate") && parametersForGARequest.get("startDate").size() == 1) {
            logger.debug("Stetting start date for request :{}", parametersForGARequest.get("startDate").get(0));
            DateRange dateRange = new DateRange();
            dateRange.setStartDate(parametersForGARequest.get("startDate").get(0));
            if (parametersForGARequest.containsKey("endDate") && parametersForGARequest.get("endDate").size() == 1) {
                dateRange.setEndDate(parametersForGARequest.get("endDate").get(0));
                logger.debug("Stetting end date for request :{}", parametersForGARequest.get("endDate").get(0));
            } else {
                dateRange.setEndDate("today");
            }
            request.setDateRanges(Arrays.asList(dateRange));
        }

        if (parametersForGARequest.containsKey("metrics") && parametersForGARequest.get("metrics").size() > 0) {
            List<Metric> metrics = new ArrayList<>();
            logger.debug("Stetting metrics for request :{}", parametersForGARequest.get("metrics"));
            for (String metricValue : parametersForGARequest.get("metrics")) {
                // The alias strips "ga:", so "ga:sessions" is requested with alias "sessions".
                Metric metric = new Metric().setExpression(metricValue).setAlias(metricValue.replace("ga:", ""));
                metrics.add(metric);
            }
            request.setMetrics(metrics);
        }
        List<Dimension> dimensions = new ArrayList<>();
        if (parametersForGARequest.containsKey("dimensions") && parametersForGARequest.get("dimensions").size() > 0) {
            // The request fails before any API call when "ga:segment" is requested but no segment
            // ids are supplied.
            if (parametersForGARequest.get("dimensions").contains("ga:segment") &&
                (parametersForGARequest.get("segments") == null || parametersForGARequest.get("segments").size() == 0)){
                logger.error("segments is empty but dimension 'ga:segment' exist in query");
                throw new MIRuntimeException("please specify segments or remove ga:segments from query");
            }
            logger.debug("Stetting dimensions for request :{}", parametersForGARequest.get("dimensions"));
            for (String dimensionValue : parametersForGARequest.get("dimensions")) {
                Dimension dimension = new Dimension().setName(dimensionValue);
                dimensions.add(dimension);
            }
        }

        // Each value is sent as a segment id. The "ga:segment" dimension is appended after the
        // caller's dimensions, which puts it in the last dimension column of the response.
        if (parametersForGARequest.containsKey("segments") && parametersForGARequest.get("segments") != null && parametersForGARequest.get("segments").size() > 0) {
            List<Segment> segments = new ArrayList<>();
            logger.debug("Setting segments for request :{}", parametersForGARequest.get("segments"));
            for (String segmentValue : parametersForGARequest.get("segments")) {
                Segment segment = new Segment().setSegmentId(segmentValue);
                segments.add(segment);
            }
            // Segments require the "ga:segment" dimension, so it is appended here unless the caller
            // already listed it.
            if (parametersForGARequest.get("dimensions") == null || !parametersForGARequest.get("dimensions").contains("ga:segment")) {
                dimensions.add(new Dimension().setName("ga:segment"));
            }
            request.setSegments(segments);
        }

        // Dimensions stay unset when neither dimensions nor segments were given, so the report is
        // metrics only.
        if (!dimensions.isEmpty()) {
            request.setDimensions(dimensions);
        }

        // Only the first limit value is read, and "0" means no page size is sent. A non-numeric
        // value throws NumberFormatException, and an empty list throws IndexOutOfBoundsException.
        if (parametersForGARequest.containsKey("limit") && !parametersForGARequest.get("limit").get(0).equals("0")) {
            logger.debug("Stetting count of rows :{}", parametersForGARequest.get("limit").get(0));
            request.setPageSize(Integer.parseInt(parametersForGARequest.get("limit").get(0)));
        }
        request.setViewId(viewId);

        // Create the GetReportsRequest object.
        ArrayList<ReportRequest> requests = new ArrayList<>();
        requests.add(request);
        GetReportsRequest getReport = new GetReportsRequest()
                .setReportRequests(requests);
        // Call the batchGet method.
        GetReportsResponse response = null;
        try {
            logger.debug("getting data from view  : {} ", viewId);
            // One request goes out per call. An IOException is rethrown as MIRuntimeException
            // carrying the cause's message.
            response = analyticsReporting.reports().batchGet(getReport).execute();
        } catch (IOException e) {
            logger.error("getting data failed : {} ", e.getMessage());
            throw new MIRuntimeException("getting data failed  " + e.getMessage());
        }

        QueryResponse queryResponse = getResponse(response, viewId);
        return queryResponse;
    }

    /**
     * Headers are collected into one list that is set on the response first and filled afterwards.
     * Dimension headers come before metric headers, which matches the order of cells in each row.
     * getData sends a single ReportRequest, so one report is expected here.
     */
    private QueryResponse getResponse(GetReportsResponse response, String viewId) {
        FieldsInfo fieldsInfo = FieldsInfo.getInstance();
        QueryResponse queryResponse = new QueryResponse();
        List<QueryResponse.HeaderEntry> headers = new ArrayList<>();
        queryResponse.setHeader(headers);
        DataTypeInterpolator impl = new DataTypeInterpolatorImpl(new QueryResponseParsingOptions());

        for (Report report : response.getReports()) {
            ColumnHeader header = report.getColumnHeader();
            List<String> dimensionHeaders = header.getDimensions();
            List<MetricHeaderEntry> metricHeaders = header.getMetricHeader().getMetricHeaderEntries();
            List<ReportRow> rows = report.getData().getRows();
            if (dimensionHeaders != null) {
                for (String dimensionHeader : dimensionHeaders) {
                    // FieldsInfo supplies the header, including the type later used to convert
                    // that column's cells.
                    headers.add(fieldsInfo.getHeader(dimensionHeader));
                }
            }
            for (MetricHeaderEntry metricHeader : metricHeaders) {
                headers.add(fieldsInfo.getHeader(metricHeader.getName()));
            }
            // A report with no rows throws instead of returning an empty result, even though its
            // headers were already built.
            if (rows == null) {
                logger.error("no data for view :{}", viewId);
                throw new MIRuntimeException("no data for this view");
            }

            List<List<Object>> data = new ArrayList<>();
            for (ReportRow row : rows) {
                // index walks across dimension cells and then metric cells, so headers.get(index)
                // always gives the current cell's type. For dimensions [ga:date] and metrics
                // [ga:sessions, ga:users], the row's date uses header 0, sessions header 1 and
                // users header 2.
                int index = 0;
                List<Object> rowData = new ArrayList<>();
                List<String> dimensions = row.getDimensions();
                List<DateRangeValues> metrics = row.getMetrics();
                if (dimensionHeaders != null) {
                    // Bounding by both sizes means a row with fewer dimension values than headers
                    // simply adds fewer cells.
                    for (int i = 0; i < dimensionHeaders.size() && i < dimensions.size(); i++) {
                        String field = dimensions.get(i);
                        rowData.add(impl.getObjectAsSpecified(field, headers.get(index).getType()));
                        index++;
                    }
                }

                // There is one DateRangeValues per date range, and getData sets at most one range.
                // Each range's values are capped at the number of metric headers.
                for (int j = 0; j < metrics.size(); j++) {
                    DateRangeValues values = metrics.get(j);
                    for (int k = 0; k < values.getValues().size() && k < metricHeaders.size(); k++) {
                        String field = values.getValues().get(k);
                        rowData.add(impl.getObjectAsSpecified(field, headers.get(index).getType()));
                        index++;
                    }
                }
                data.add(rowData);
            }
            // Rows from this report replace any data already set on the response.
            queryResponse.setData(data);
        }

        return queryResponse;
    }

    /**
     * Only non-metric fields are accepted. The view is queried with just that dimension and the
     * sessions metric, with no dates. The first cell of each row is returned, so each row gives
     * one distinct value. A value typed as something other than String fails the cast.
     */
    public List<String> getFilterValues(String filterName, String externalReportId) {
        FieldsInfo fieldsInfo = FieldsInfo.getInstance();
        List<String> filterValues = new ArrayList<>();
        Map<String, GAField> fields = fieldsInfo.getGaFields();
        // The lookup is by exact field name, such as "ga:browser". A name missing from FieldsInfo
        // is rejected the same way as a metric.
        GAField field = fields.get(filterName);
        if (field == null || field.getType().equals("METRIC")) {
            logger.error("there is no one filter with name:{}", filterName);
            throw new MIRuntimeException("there is no one filter with name:" + filterName);
        }
        Map<String, List<String>> parametersForGARequest = new HashMap<>();
        parametersForGARequest.put("dimensions", Arrays.asList(filterName));
        // The API answers no report without a metric; the sessions column is not read.
        parametersForGARequest.put("metrics", Arrays.asList("ga:sessions"));
        // Passing null for the request parameters avoids getData's warning. No segments, limit or
        // dates are sent, so only the view, this dimension and sessions shape the query.
        QueryResponse queryResponse = getData(null, parametersForGARequest, externalReportId);
        for (List<Object> row : queryResponse.getData()) {
            // Column 0 holds the dimension, because it is the only dimension and dimension cells
            // come before metric cells.
            filterValues.add((String) row.get(0));
        }
        return filterValues;
    }
}
