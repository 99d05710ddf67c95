/*
 * Lists and reads CSV data files stored in Amazon S3 for the CSV plugin. The constructor builds
 * one S3 client from the username and password settings. It also parses the optional root and
 * report locations with the nested S3Location parser. loadFiles selects buckets through
 * listBuckets, then pages through each bucket's objects under the root path. It wraps every
 * non-empty object that is not a folder marker as an S3DataFile, and getReportsList maps those
 * files to report entries. loadFile fetches the single object named by the report location, and
 * the getObjectInputStream overloads give access to an object's content.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.csv.entity.CsvServerInfo;
import com.pelvirex.collector.plugin.csv.entity.DataFile;
import com.pelvirex.collector.plugin.csv.entity.S3DataFile;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class S3FilesLoader extends FilesLoader {
    /**
     * Holds the bucket and key path parsed from an 's3:' location string; either may be null when
     * the string stops before that part.
     */
    public static class S3Location {
        private static final Pattern S3_LOCATION_PATTERN = Pattern.compile("^s3\\:(\\/\\/((?<bucket>[\\w\\-]+)(\\/(?<path>[\\.\\:\\/\\w\\-\\\\]+)?)?)?)?$");

        private String bucket;
        private String path;

        private S3Location(String bucket, String path) {
            this.bucket = bucket;
            this.path = path;
        }

        public static S3Location parse(String location) {
            Matcher matcher = S3_LOCATION_PATTERN.matcher(location);
            // A blank or non-matching string is rejected with MIRuntimeException rather than
            // producing an empty location.
            if ((StringUtils.isNullOrWhitespace(location)) || !matcher.matches())
                throw new MIRuntimeException(String.format("Malformed S3 location: '%s'", location));
            else {
                String bucket = matcher.group("bucket");
                String path = matcher.group("path");
                return new S3Location(bucket, path);
            }
        }

        public String getBucket() {
            return bucket;
        }

        public String getPath() {
            return path;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(S3FilesLoader.class);
    private AmazonS3 s3client;
    /**
     * Null when the root location setting is blank, in which case buckets are chosen by the bucket
     * pattern and all keys are listed.
     */
    private S3Location rootLocation;
    /**
     * Parsed from the external report id; loadFile reads the single object it names.
     */
    private S3Location reportLocation;

    protected S3FilesLoader(CsvPluginSettings settings) {
        super(settings);
        // The username and password settings serve as the access key and secret key.
        AWSCredentials credentials = new BasicAWSCredentials(settings.getUsername(), settings.getPassword());
        s3client = new AmazonS3Client(credentials);
        rootLocation = (StringUtils.isNullOrWhitespace(settings.getRootLocation()))
                ? null
                : S3Location.parse(settings.getRootLocation());
        reportLocation = (StringUtils.isNullOrWhitespace(settings.getExternalReportId()))
                ? null
                : S3Location.parse(settings.getExternalReportId());
    }

    @Override
    public List<ExternalReport> getReportsList() {
        List<ExternalReport> res = new ArrayList<>();
        // Goes through loadFiles, so each call lists the selected buckets on S3 again.
        for (DataFile file : loadFiles()) {
            res.add(new ExternalReport(file.getId(), file.getName()));
        }
        return res;
    }

    @Override
    public List<DataFile> loadFiles() {
        List<Bucket> buckets = listBuckets();
        // list of S3 objects from all selected buckets
        List<S3ObjectSummary> s3Objects = new ArrayList<S3ObjectSummary>();
        for (Bucket b : buckets) {
            log.debug("Loading bucket {}", b.getName());
            ObjectListing objects;
            // The root path is used as a key prefix, not a folder, so a path 'in' matches both
            // 'in/a.csv' and 'inbox/b.csv' in every selected bucket.
            if ((rootLocation != null) && (!StringUtils.isNullOrWhitespace(rootLocation.getPath())))
                objects = s3client.listObjects(b.getName(), rootLocation.getPath());
            else
                objects = s3client.listObjects(b.getName()); // root - all objects
            List<S3ObjectSummary> objectSummaries = new ArrayList<S3ObjectSummary>();
            objectSummaries.addAll(objects.getObjectSummaries());

            // S3 returns listings in pages; following isTruncated until it is false gathers every
            // object, not just the first page.
            while (objects.isTruncated()) {
                objects = s3client.listNextBatchOfObjects(objects);
                objectSummaries.addAll(objects.getObjectSummaries());
            }
            log.debug("Objects found: {}", objectSummaries.size());
            s3Objects.addAll(objectSummaries);
        }

        List<DataFile> resFiles = new ArrayList<DataFile>();

        for (S3ObjectSummary obj : s3Objects) {
            // Zero-byte objects and keys ending in '/' are skipped, so folder markers never become
            // data files.
            if ((obj.getSize() > 0) && (!obj.getKey().endsWith("/")))
                resFiles.add(new S3DataFile(this, obj));
        }
        return resFiles;
    }

    @Override
    public DataCollectorResponse testConnection() {

        List<Bucket> bucketList = null;
        bucketList = s3client.listBuckets();
        if (bucketList == null) {
            throw new MIRuntimeException("Test connection failed");
        }
        // A configured root bucket must appear among the buckets these credentials can list,
        // otherwise the test fails with the bucket name in the message.
        if (rootLocation != null && !StringUtils.isNullOrWhitespace(rootLocation.getBucket())) {
            boolean exist = false;
            for (Bucket bucket : bucketList) {
                if (bucket.getName().equals((rootLocation.getBucket())))
                    exist = true;
            }
            if (!exist) {
                log.error("Test connection failed, bucket " + rootLocation.getBucket() + " does not exist");
                throw new MIRuntimeException("Test connection failed, bucket " + rootLocation.getBucket() + " does not exist");
            }
        }
        CsvServerInfo info = new CsvServerInfo();
        // The client's region is the only server detail returned.
        info.setRegion(s3client.getRegionName());
        StatusResponse response = new StatusResponse();
        response.setServerInfo(info);
        return response;
    }

    private List<Bucket> listBuckets() {
        List<Bucket> buckets = s3client.listBuckets();
        // A configured root bucket takes priority: exactly that bucket is returned, or an
        // exception is thrown if it is not listed, and the bucket pattern is not consulted.
        if ((rootLocation != null) && (!StringUtils.isNullOrWhitespace(rootLocation.getBucket()))) {
            String bucketId = rootLocation.getBucket();
            for (Bucket bucket : buckets) {
                if (bucket.getName().equals(bucketId))
                    return new ArrayList<Bucket>(Arrays.asList(bucket));
            }
            throw new MIRuntimeException(String.format("Bucket '%s' not found", bucketId));

        } else {
            log.debug("Buckets loaded: {}", buckets.size());
            // Without a root bucket, a bucket pattern keeps only buckets whose name matches at
            // least one of its patterns; with no pattern every listed bucket is kept.
            if (settings.getBucketPattern() != null) {
                MultiPattern bucketPattern = settings.getBucketPattern();
                List<Bucket> tmpBuckets = new ArrayList<Bucket>();
                for (Bucket b : buckets) {
                    if (bucketPattern.matchesAny(b.getName()))
                        tmpBuckets.add(b);
                }
                buckets = tmpBuckets;
                log.debug("Buckets after filtration: {}", buckets.size());
            }
            return buckets;
        }
    }

    @Override
    public DataFile loadFile() {
        // The report location must name a bucket; its path is used as the object key unchanged.
        String bucket = reportLocation.getBucket();
        if (bucket == null)
            throw new MIRuntimeException("S3 Bucket not specified");
        S3Object s3Object = s3client.getObject(bucket, reportLocation.getPath());
        DataFile res = new S3DataFile(this, s3Object);
        return res;
    }

    /**
     * Fetches the object by the summary's bucket and key before returning its content, so each
     * call issues a separate request to S3.
     */
    public InputStream getObjectInputStream(S3ObjectSummary objectSummary) {
        S3Object object = s3client.getObject(objectSummary.getBucketName(), objectSummary.getKey());
        return getObjectInputStream(object);
    }

    public InputStream getObjectInputStream(S3Object object) {
        // The stream reads the object's data from the S3 response and should be closed by the
        // reader to release the connection.
        return object.getObjectContent();
    }
}
