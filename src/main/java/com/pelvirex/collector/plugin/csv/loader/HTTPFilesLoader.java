/*
 * Treats an HTTP or HTTPS URL as a source with exactly one CSV file. A GET on the root URL that
 * returns status 200 counts as a successful connection, and the root URL then becomes the single
 * listed file. loadFile downloads the URL given as the external report id fully into memory. Each
 * request gets a client from MIHttpClients.getDefault() and runs through the shared HttpExecutor.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.csv.entity.DataFile;
import com.pelvirex.collector.plugin.csv.entity.DefaultDataFile;
import com.pelvirex.collector.plugin.csv.entity.URLLocation;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.http.HttpExecutor;
import com.pelvirex.util.http.clientbuilder.MIHttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPFilesLoader extends FilesLoader {

    private final static Logger logger = LoggerFactory.getLogger(HTTPFilesLoader.class);
    /**
     * Same layout as the FTP pattern but for http or https. Here the path group includes its
     * leading slash.
     */
    private final static Pattern HTPP_LOCATION_PATTERN = Pattern.compile("^(?<schema>(http|https)\\:\\/\\/)(((?<host>[\\w\\.\\-]+)(\\:(?<port>\\d+))?((?<path>\\/[\\.\\/\\w|\\W\\-\\\\&&[^:]]+)?)?)?)?$");
    private HttpClient client;
    private URLLocation rootLocation;
    private URLLocation reportLocation;
    private HttpExecutor httpExecutor;

    protected HTTPFilesLoader(CsvPluginSettings settings) {
        super(settings);
        this.client = new DefaultHttpClient();
        httpExecutor = new HttpExecutor();
        rootLocation = StringUtils.isNullOrWhitespace(settings.getRootLocation()) ? null : URLLocation.parse(HTPP_LOCATION_PATTERN, settings.getRootLocation());
        reportLocation = StringUtils.isNullOrWhitespace(settings.getExternalReportId()) ? null : URLLocation.parse(HTPP_LOCATION_PATTERN, settings.getExternalReportId());
    }

    /**
     * Only status 200 counts as reachable. Any other code, including a redirect, returns false. An
     * executor failure is rethrown as MIRuntimeException instead of returning false.
     */
    public boolean connect() {
        HttpGet request = new HttpGet(rootLocation.getWith(true, true, true));
        CloseableHttpClient client = MIHttpClients.getDefault();
        int resp = 0;
        try {
            resp = httpExecutor.executeForResponseCode(client,request);
        } catch (MIException e) {
            throw new MIRuntimeException(e);
        }
        if (resp==200){
            return true;
        }
        else
            return false;
    }

    /**
     * Produces at most one report, because loadFiles lists at most the root URL.
     */
    @Override
    public List<ExternalReport> getReportsList() {
        List<ExternalReport> res = new ArrayList<>();
        for (DataFile file : loadFiles()) {
            logger.debug("connection success");
            res.add(new ExternalReport(file.getId(), file.getName(), Arrays.asList(ReportCapability.DATA)));
        }
        return res;
    }

    @Override
    public List<DataFile> loadFiles() {
        List<DataFile> result = new ArrayList<>();
        // A root URL that answers with anything other than 200 gives an empty list, not an error.
        if (connect()) {
            // The id is the root location with its port, so that loadFile reads the same URL.
            result.add(new DefaultDataFile(rootLocation.getWith(true, true, true)));
        }
        return result;
    }

    @Override
    public DataCollectorResponse testConnection() {
        // Unlike loadFiles, a non-200 answer here is turned into an exception.
        if (connect()) {
            return new StatusResponse();
        } else {
            throw new MIRuntimeException("Cannot connect to remote server");
        }
    }

    /**
     * Fails fast with MIRuntimeException when no external report id was configured. Otherwise the
     * whole response body is read into a byte array. An IOException during the read and an
     * MIException from the executor both become MIRuntimeException.
     */
    @Override
    public DataFile loadFile() {

        DataFile file = null;

        if (reportLocation == null) {
            logger.error("external report id doesn't exist");
            throw new MIRuntimeException("external report id doesn't exist");
        }
        HttpGet request = new HttpGet(reportLocation.getWith(true, true, true));
        CloseableHttpClient client = MIHttpClients.getDefault();
        try {
            InputStream inputStream = httpExecutor.executeForStream(client,request);
            byte content[] = IOUtils.toByteArray(inputStream);
            // The data file is named by the URL path only, without scheme or host.
            file = new DefaultDataFile(content, reportLocation.getPath());
        } catch (IOException e) {
            logger.error("can't download stream from path :{}", reportLocation.getWith(true, true, true));
            throw new MIRuntimeException("can't download stream from path :" + reportLocation.getWith(true, true, true));
        }catch (MIException e) {
            throw new MIRuntimeException(e);
        }
        return file;
    }
}
