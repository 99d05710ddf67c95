/*
 * Holds a list of external reports, narrows it with wildcard filters on name and id, and
 * serializes the result as JSON. The constructor turns the raw filters into regular expressions.
 * Callers then set the data and call filter, which keeps only the reports that match the name and
 * id patterns. The error text and the filters are transient, so Gson leaves them out of the JSON,
 * while the error still decides the response code and the message.
 */
package com.pelvirex.collector.plugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pelvirex.collector.plugin.pluginterface2.entity.CommonExternalReportMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @deprecated
 */
@Deprecated
public class ExternalReportsListResponse extends ServiceResponse {
    /**
     * One report entry; its title lives in the metadata object, and level starts at 1.
     */
    @Deprecated
    public static class ExternalReport {
        private String id;
        private String name;
        private List<ReportCapability> capabilities;
        private CommonExternalReportMetadata metadata = new CommonExternalReportMetadata();
        @SerializedName("parent_id") private String parentId;
        private int level;



        /**
         * Gives the report every capability returned by ReportCapability.suportedValues.
         */
        public ExternalReport(String id, String name) {
            this(id, name, Arrays.asList(ReportCapability.suportedValues()));
        }

        public ExternalReport(String id, String name, List<ReportCapability> capabilities) {
            this.id = id;
            this.name = name;
            this.capabilities = capabilities;
            this.level = 1;
            logger.debug("New report : " + toString());
        }

        public String getId() {
            return id;
        }

        public ExternalReport setId(String id) {
            this.id = id;
            return this;
        }

        public String getName() {
            return name;
        }

        public ExternalReport setName(String name) {
            this.name = name;
            return this;
        }

        public void setTitle(String title) {
            this.metadata.setTitle(title);
        }

        public String getTitle() {
            return this.metadata.getTitle();
        }

        public List<ReportCapability> getCapabilities() {
            return capabilities;
        }

        public ExternalReport setCapabilities(List<ReportCapability> capabilities) {
            this.capabilities = capabilities;
            return this;
        }

        public String getParentId() {
            return parentId;
        }

        public ExternalReport setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        public int getLevel() {
            return level;
        }

        public ExternalReport setLevel(int level) {
            this.level = level;
            return this;
        }

        /**
         * Equality uses only capabilities, id and name, so parentId, level and title are ignored;
         * this report's three compared fields must be non-null or a NullPointerException follows.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ExternalReport)) return false;

            ExternalReport that = (ExternalReport) o;

            if (!capabilities.equals(that.capabilities)) return false;
            if (!id.equals(that.id)) return false;
            if (!name.equals(that.name)) return false;

            return true;
        }

        /**
         * Combines the same three fields as equals, so equal reports share a hash code.
         */
        @Override
        public int hashCode() {
            int result = id.hashCode();
            result = 31 * result + name.hashCode();
            result = 31 * result + capabilities.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "ExternalReport{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", capabilities=" + capabilities +
                    ", parentId='" + parentId + '\'' +
                    ", level=" + level +
                    '}';
        }
    }

    private static Logger logger = LoggerFactory.getLogger(ExternalReportsListResponse.class);

    @QueryResponse.Optional
    private transient String error = null;
    /**
     * Anchored regex forms of the caller's patterns, or null when none were given.
     */
    private transient List<String> objIdFilters;
    private transient List<String> objNameFilters;

    private List<ExternalReport> data;

    /**
     * Failure response: the error text is the localized message, or the throwable's toString when
     * that is null; the filters and data stay null.
     */
    public ExternalReportsListResponse(Throwable error) {
        this.error = (error.getLocalizedMessage() == null) ? error.toString() : error.getLocalizedMessage();
    }

    public ExternalReportsListResponse() {
       // No filters are set, so filter leaves the data untouched.
       this(null, null);
    }

    public ExternalReportsListResponse(List<String> objIdFilters, List<String> objNameFilters) {
        logger.info("add objIdFilters...");
        this.objIdFilters = generateFilters(objIdFilters);
        logger.info("added "+((this.objIdFilters == null)?0:this.objIdFilters.size())+" objIdFilters...");
        logger.info("add objNameFilters...");
        this.objNameFilters = generateFilters(objNameFilters);
        logger.info("added "+((this.objNameFilters == null)?0:this.objNameFilters.size())+" objNameFilters...");
    }

    public void filter() {
        // Nothing is filtered when setData was never called or was given an empty list.
        if (data == null || data.size() == 0) {
            logger.info("There are no data for filtering");
            return;
        }
        logger.info("Number of objects before filtration - " + data.size());
        if (objNameFilters == null || objNameFilters.size() == 0) {
            logger.info("objNameFilter is empty");
        }
        else {
            logger.info("Filtering by name...");
            List<ExternalReport> newData = new ArrayList<>();
            // A report is kept when its name matches any pattern; the break stops it from being
            // added twice when several patterns match.
            for (int i = 0; i < data.size(); i++) {
                ExternalReport report = data.get(i);
                for (int j = 0; j < objNameFilters.size(); j++) {
                    if (report.getName().matches(objNameFilters.get(j))) {
                        newData.add(report);
                        break;
                    }
                }
            }
            data = newData;
            logger.info("Number of objects after filtration by name - " + data.size());
        }
        if (objIdFilters == null || objIdFilters.size() == 0) {
            logger.info("objIdFilter is empty");
        }
        else {
            // Id filtering runs on the list already narrowed by name, so when both filters are set
            // a report must pass both. Example: name pattern ^a.*$ and id pattern ^1$ over (1,ab),
            // (2,ax), (1,b) leave (1,ab) and (2,ax) after the names, and only (1,ab) after the
            // ids.
            logger.info("Filtering by id...");
            List<ExternalReport> newData = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                ExternalReport report = data.get(i);
                for (int j = 0; j < objIdFilters.size(); j++) {
                    if (report.getId().matches(objIdFilters.get(j))) {
                        newData.add(report);
                        break;
                    }
                }
            }
            data = newData;
            logger.info("Number of objects after filtration by id - " + data.size());
        }
    }

    // Turns wildcard patterns ('*', '?') into anchored regular expressions
    private List<String> generateFilters(List<String> derivedFilters) {
        // Null or empty input gives null, which filter treats as no filter.
        if (derivedFilters == null || derivedFilters.size() == 0) return null;
        List<String> filters = new ArrayList<>();
        for (int i = 0; i < derivedFilters.size(); i++) {
            String idFilter = derivedFilters.get(i);
            // Dots are escaped first so that the dots produced for '*' and '?' are not escaped
            // again; other regex characters pass through unchanged. Example: rep*.v? becomes
            // ^rep.*[.]v.$, which matches report.v1.
            String newFilter = "^" + idFilter
                    .replaceAll("\\.", "[.]")
                    .replaceAll("\\*", ".*")
                    .replace("?", ".") + "$";
            logger.info("add filter - " + newFilter);
            filters.add(newFilter);
        }
        return filters;
    }

    /**
     * Copies into a new list, so later changes to the caller's list do not affect this response; a
     * null argument becomes an empty list.
     */
    public void setData(List<ExternalReport> data) {
        int len = data == null ? 0 : data.size();
        this.data = new ArrayList<>(len);
        if (data != null) {
            for (ExternalReport report : data) {
                this.data.add(report);
            }
        }
    }

    public List<ExternalReport> getData() {
        return data;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.JSON;
    }

    @Override
    public byte[] serialize() throws com.pelvirex.collector.exception.SerializationException {
        // serializeNulls writes null fields, such as a missing parentId, as JSON nulls instead of
        // dropping them.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String reportsSrt =  gson.toJson(this);
        // getBytes uses the platform default charset.
        return reportsSrt.getBytes();
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode use only error and data; the filters are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExternalReportsListResponse that = (ExternalReportsListResponse) o;

        // error is null on success, and data may be null; both are compared null-safely, as in
        // hashCode below.
        if (!Objects.equals(error, that.error)) return false;
        if (!Objects.equals(data, that.data)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Objects.hashCode(error);
        result = 31 * result + Objects.hashCode(data);
        return result;
    }

    @Override
    public ResponseCode getResponseCode() {
        // Any error text, even an empty one, marks the response as failed.
        if (error != null) return ResponseCode.FAILURE;
        return ResponseCode.SUCCESS;
    }

    @Override
    public String getMessage() {
        if (error != null) return error;
        return "Success";
    }

    @Override
    public String toString() {
        // The string form is the JSON itself, with the inherited toString as a fallback if
        // serialization fails.
        try {
            return new String(serialize());
        } catch (com.pelvirex.collector.exception.SerializationException e) {
            return "Unserializeable: " + super.toString();
        }
    }
}
