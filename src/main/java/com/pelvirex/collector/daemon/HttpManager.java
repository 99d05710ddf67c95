/*
 * Carries the HTTP exchanges between the collector and its server over one client, which is built
 * with basic credentials and an optional proxy. The job methods run in this order: getJobList
 * polls a job list, optionally after a heartbeat; putJob claims one job; getJobDetails fetches
 * that job's JSON; one of the postResults overloads uploads a multipart result, and
 * handleHttpResponse decides whether it succeeded. Most requests append a path to the configured
 * request URL. consumeEntityContent reads response bodies, and logStackTrace writes an exception's
 * frames to the error log.
 */
package com.pelvirex.collector.daemon;

import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.ResponseCode;
import com.pelvirex.collector.plugin.ServiceResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.MediaResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.system.RemoteDataCollectorInfo;
import com.pelvirex.util.Config;
import com.pelvirex.util.http.clientbuilder.MIHttpClientBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpManager {
    private static final Logger logger = LoggerFactory.getLogger(HttpManager.class);
    /**
     * One client is shared by every request of this instance. It carries the hostname and password
     * as basic credentials and, when a proxy is given, the proxy route.
     */
    private CloseableHttpClient httpclient;

    // Metric Insights host
    private URL requestURL;

    // Hostname to use as 'username' when contacting Metric Insights server
    private String hostname;

    // Password to use when contacting Metric Insights server
    private String password;

    // Protocol scheme: 'http' or 'https'
    private String scheme = "https";

    // Port for job claim requests, the request URL's port
    private int port;

    /**
     * Takes the credentials, request URL and proxy all from the configuration.
     */
    public HttpManager(Config dcConfig) throws Exception {
        this (dcConfig.getHostname(), dcConfig.getPassword(),
              dcConfig.getRequestURL(), dcConfig.getProxyServer());
    }

    /**
     * A non-null proxyServer argument is used first. A null one falls back to the configured
     * proxy, which may itself be null and then gives a direct connection.
     */
    public HttpManager(Config dcConfig,URL proxyServer) throws Exception {
        this (dcConfig.getHostname(), dcConfig.getPassword(),
              dcConfig.getRequestURL(), proxyServer != null ? proxyServer : dcConfig.getProxyServer());
    }

    /**
     * Scheme and port are copied from requestURL because putJob rebuilds its URI from parts.
     * getPort yields -1 when the URL names no port. The password must be non-null, since it is
     * masked with replaceAll before anything else runs.
     */
    private HttpManager(String hostname, String password, URL requestURL, URL proxyServer) throws Exception {
        // Each character of the password is replaced by '#', so the log shows only its length; for
        // example, a six-character password prints as ######.
        logger.info("Creating HttpManager with hostname=" + hostname + ", pass=" + password.replaceAll(".", "#") + ", request=" + requestURL);
        this.requestURL = requestURL;
        this.hostname = hostname;
        this.password = password;
        this.scheme = requestURL.getProtocol();
        this.port = requestURL.getPort();

        logger.info("Created HttpManager with hostname=" + this.hostname + ", pass=" + this.password.replaceAll(".", "#") + ", request=" + this.requestURL);

        logger.info("HttpManager get credentials");

        MIHttpClientBuilder miHttpClientBuilder = MIHttpClientBuilder.create().trustEveryone(false).setBasicCredentials(this.hostname, this.password);

        // Route requests through the proxy if one is configured
        if (proxyServer != null) {
            String proxyHost = proxyServer.getHost();
            // This local port shadows the port field and holds the proxy's port, which is -1 if
            // the proxy URL names none.
            int port = proxyServer.getPort();
            logger.debug("Set proxy to {}:{}", proxyHost, port);
            miHttpClientBuilder.setProxyServer(proxyHost, port);
        }

        httpclient = miHttpClientBuilder.build();

        logger.info("HttpManager initialized");
    }

    /**
     * Returns the body of a 200 response as a string, or null in every other case: no entity, a
     * 404, any other status, a failed heartbeat or any exception. A 404 is not logged as an error.
     * When refreshHeartbeat is set, the heartbeat is posted first, and a failure stops the poll
     * before the GET is sent.
     */
    public String getJobList(DispatchType dt, boolean refreshHeartbeat) {
        String initialGetURI = null;
        try { 
            if (refreshHeartbeat) {
                boolean hbOk = postHeartbeat();
                // The exception is thrown into this method's own catch, so a failed heartbeat ends
                // in a logged error and a null result.
                if (!hbOk) throw new Exception("Error posting heartbeat");
            }
            // The qualifier starts with '/', so a request URL ending in /api with NEW gives a URL
            // ending in /api/jobs/new.
            initialGetURI = requestURL + dt.getUriQualifier();
            HttpGet httpget = new HttpGet(initialGetURI);
            httpget.addHeader("Accept", "application/json");
            long timestart = System.currentTimeMillis();
            HttpResponse response  = httpclient.execute(httpget);
            long timeend = System.currentTimeMillis();
            // Only requests slower than five seconds are logged, and then at debug level.
            if (timeend > timestart + 5000) 
                logger.debug("getJobs request took " + (timeend - timestart) + " (msecs) to execute");
            HttpEntity entity = response.getEntity();
            if(entity == null)
                return null;
        
            int responseCode = response.getStatusLine().getStatusCode();
            String entityStr = consumeEntityContent(entity);
            // Releases whatever is left of the stream so the client connection can be reused.
            EntityUtils.consume(entity);
        
            logger.trace("Hitting {}. Response code: {}", initialGetURI, responseCode);
            switch(responseCode) {
            case 200:
                return entityStr;
            // Breaks out to the final return null without logging an error.
            case 404:
                break;
            default:
                logger.error("ERROR Hitting {}. Response code: {}", initialGetURI, responseCode);
                return null;
            }
        } catch (Exception e) {
            logger.error("Error hitting {}, Caught: {}", initialGetURI, e);
        }
        return null;
    }

    /**
     * Returns null when there is no entity, on a status other than 2xx or on an IO error.
     */
    public String getJobDetails(Job job) {
        String entityStr = null;
        try {
            // For example, request URL .../api and job id 42 give .../api/job/42.
            String detailedGetURI = requestURL + "/job/" + job.getJobId();
            HttpGet httpget = new HttpGet(detailedGetURI);
            httpget.addHeader("Accept", "application/json");
        
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if(entity != null)
                entityStr = consumeEntityContent(entity);
            int responseCode = response.getStatusLine().getStatusCode();
            // Integer division keeps only the status class, so 201 or 204 pass, while 404 or 500
            // clear the body read above.
            if (responseCode / 100 != 2) {
                logger.error("ERROR Hitting {}. Response code: {}", detailedGetURI, responseCode);
                entityStr = null;
            }
        } catch (IOException e) {
            // Only IOException is caught here; runtime exceptions such as one from a null job
            // reach the caller.
            logger.error("Fatal transport error: {} ", e.getMessage());
            logStackTrace(e.getStackTrace());
        }
        return entityStr;
    }

    /**
     * Claims the job on the server and returns the HTTP status code. It returns -1 when the URI
     * cannot be built, the transport fails or a NullPointerException occurs. JobRunner reads 200
     * as claimed and 409 as already owned.
     */
    public int putJob(Job job) {
        try {
            // The path appends to the request URL's path, like the other requests, which append
            // to the full request URL.
            URI putURI = URIUtils.createURI(scheme, requestURL.getHost(), port, requestURL.getPath() + "/job/"+job.getJobId(), "status=assigned", null);
            // For example, a request URL on port 8443 with path /api and job id 42 gives a PUT to
            // path /api/job/42 on port 8443 with query status=assigned. A port of -1 leaves the
            // port out of the URI.
            HttpPut httpput = new HttpPut(putURI);
            httpput.addHeader("Accept", "application/json");
            logger.warn("Http putJob request: {}", httpput);
            HttpResponse response = httpclient.execute(httpput);
            // The body is discarded because callers only need the status.
            EntityUtils.consume(response.getEntity());
            return response.getStatusLine().getStatusCode();
        } catch (URISyntaxException e) {
            logger.error("URI build error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
        } catch (IOException e) {
            logger.error("Fatal transport error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());        
        } catch (NullPointerException e) {
            logger.debug("Internal error: NPE in putJob");
        }
        return -1;
    }

    /**
     * Reads the whole entity into a string and returns it, or returns an empty string if an
     * IOException occurs before the body is fully read. A body of known length under 2048 bytes
     * goes through EntityUtils.toString, which uses the entity's declared charset. Longer bodies,
     * and those of unknown length (-1, as with chunked transfer), are streamed and decoded as
     * UTF-8 in 1024-character chunks.
     */
    public static String consumeEntityContent(HttpEntity entity) {
        String entityStr = "";
        long timestart = System.currentTimeMillis();
        try {
        	long len = entity.getContentLength();
        	if( len != -1 && len < 2048) {
        		entityStr = EntityUtils.toString(entity);
        	} else {
        		InputStream instream = entity.getContent();
        		Writer writer = new StringWriter();

        		char[] buffer = new char[1024];
        		try {
        		    Reader reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));
        		    int n;
        		    while ((n = reader.read(buffer)) != -1) {
        		        writer.write(buffer, 0, n);
        		    }
        		} finally {
        		    // Closing the raw stream in finally releases it even when a read fails midway.
        		    instream.close();
        		}

                // This is assigned only after the full loop, so an interrupted read leaves the
                // result as an empty string rather than a partial body.
                entityStr = writer.toString();
        	}
        } catch (IOException e) {
            logger.error("Fatal transport error: {}", e.getMessage());
            for(StackTraceElement element: e.getStackTrace()) {
                logger.error("Trace {}", element);
            }
        }
        long timeend = System.currentTimeMillis();
        // Only reads slower than five seconds are logged, and then with the full body.
        if (timeend > timestart + 5000) 
            logger.debug("Read took " + (timeend - timestart) + " (msecs) to get data: " + entityStr);
        return entityStr;
    }

    /**
     * Uploads a ServiceResponse as a multipart POST to the job's own URI and returns
     * handleHttpResponse's result: true on 200 or 201, false when the reply has no entity, and a
     * RemoteException for any other status. Every failure aborts the request and is rethrown after
     * its stack trace is logged. The job must carry a query request, since its connection params
     * are read first.
     */
    public boolean postResults(ServiceResponse results, Job job) throws Exception {
        String fullUri = job.getJobURI();
        HttpPost httppost = new HttpPost(fullUri);
        try {
            // row limit for the dataset, taken from the job's connection params
            String limit = job.getQueryRequest().getConnectionParams().get("_dataset_max_rows");
            // A missing or empty filename defaults to the job id, so the file part always has a
            // name; the default is written back into results.
            if (results.getFilename() == null || results.getFilename().isEmpty()) {
            	results.setFilename(job.getJobId());
           	}
            logger.debug("Using filename {}, mime type {}", results.getFilename(), results.getContentType().getMimeType());
            //Body
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            // When the job sets _dataset_max_rows and the results are a QueryResponse,
            // serialization is capped at that row count; for example, "500" passes 500. A
            // non-numeric value throws NumberFormatException, which the generic catch logs, aborts
            // and rethrows.
            if(results instanceof QueryResponse && limit != null && !limit.isEmpty()) {
                entityBuilder.addBinaryBody("file", ((QueryResponse)results).serialize(Integer.parseInt(limit)),
                 		 ContentType.create(results.getContentType().getMimeType(), "utf-8"), results.getFilename());
            } else {
                entityBuilder.addBinaryBody("file", results.serialize(),
               		 ContentType.create(results.getContentType().getMimeType(), "utf-8"), results.getFilename());
            }
            entityBuilder.addTextBody("overwrite", "foo");
            // The status field carries the response code's string form. The error field carries
            // the message, or an empty string when there is none.
            entityBuilder.addTextBody("status", results.getResponseCode().toString());
            String errStr = results.getMessage();
            entityBuilder.addTextBody("error", errStr == null ? "" : errStr);
            entityBuilder.setCharset(Charset.forName("UTF-8"));
            httppost.setEntity(entityBuilder.build());
            
            httppost.addHeader("Accept", "application/json");
            // The job's element type is sent as a custom header along with the body.
            httppost.addHeader("x-application-content-type", job.getElementType());
            
            HttpResponse httpResponse = httpclient.execute(httppost);
            
            return handleHttpResponse(httpResponse, fullUri, job);
        } catch (IOException e) {
            logger.error("IO error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
            httppost.abort();
            throw e;        	
        } catch (Exception e) {
            logger.error("Posting error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
            httppost.abort();
            throw e;
        }  catch (Throwable t) {
            logger.error("Fatal error: {}", t.getMessage());
            logStackTrace(t.getStackTrace());
            httppost.abort();
            throw t;
        }
    }
    /**
     * Uploads a plugin response to the job URI and handles success and failure the same way as the
     * ServiceResponse overload. A MediaResponse is sent as raw bytes. Any other response is
     * serialized and sent as <jobId>.json with type application/json. Status and error fields are
     * added only for a StatusResponse that has an error, and that error is reported as FAILURE.
     */
    public boolean postResults(DataCollectorResponse response, Job job) throws Exception {
        String fullUri = job.getJobURI();
        HttpPost httppost = new HttpPost(fullUri);
        try {
            //Body
            MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
            if(response instanceof MediaResponse){
                MediaResponse mediaResponse = (MediaResponse)response;
                // The file name is the job id followed directly by getExtension(), with no
                // separator added, and the MIME type is the content type's string form.
                entityBuilder.addBinaryBody("file", mediaResponse.getBytes(),
                   ContentType.create(mediaResponse.getContentType() + "","utf-8"), job.getJobId() + ((MediaResponse) response).getContentType().getExtension());
            }else {
                entityBuilder.addBinaryBody("file", response.serialize(),
                     ContentType.create("application/json", "utf-8"), String.format("%s.json", job.getJobId()));
            }
            if (response instanceof StatusResponse){
                StatusResponse statusResponse = (StatusResponse)response;
                //a StatusResponse carrying an error is reported with FAILURE status
                if(statusResponse.getError() != null){
                    entityBuilder.addTextBody("status", ResponseCode.FAILURE.toString());
                    entityBuilder.addTextBody("error", statusResponse.getError());
                }
            }
            entityBuilder.setCharset(Charset.forName("UTF-8"));
            
            httppost.setEntity(entityBuilder.build());
            httppost.addHeader("Accept", "application/json");
            httppost.addHeader("x-application-content-type", job.getElementType());
            
            HttpResponse httpResponse = httpclient.execute(httppost);
            
            return handleHttpResponse(httpResponse, fullUri, job);
        } catch (IOException e) {
            logger.error("IO error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
            httppost.abort();
            throw e;        	
        } catch (Exception e) {
            logger.error("Posting error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
            httppost.abort();
            throw e;
        }  catch (Throwable t) {
            logger.error("Fatal error: {}", t.getMessage());
            logStackTrace(t.getStackTrace());
            httppost.abort();
            throw t;
        }
    }

    /**
     * Returns true for 200 or 201, false when the reply has no entity at all (whatever its
     * status), and throws RemoteException for any other status. When there is an entity, the body
     * is read and released before the status is checked, so the connection is freed on both
     * outcomes.
     */
    private boolean handleHttpResponse(HttpResponse httpResponse, String fullUri, Job job) throws IOException, RemoteException {
        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) { 
            int responseCode = httpResponse.getStatusLine().getStatusCode();
            String responseString = httpResponse.getStatusLine().toString();
            String entityStr = consumeEntityContent(httpEntity);
            EntityUtils.consume(httpEntity);
            switch (responseCode) {
            case 200:
            case 201:
                logger.info("Successfully posted to {} job results for job_id {}", fullUri, job.getJobId());
                logger.debug("Post Body: {}", entityStr);
                return true;
            default:
                logger.error("Error posting to {}, response = {}", fullUri, responseCode);
                logger.debug("response: {}", responseString);
                logger.debug("entity: {}", entityStr);
                // JobRunner catches RemoteException separately and does not post an error back for
                // it.
                throw new RemoteException("Posting job " + job.getJobId() + " failed with remote error: ");
            }
        } 
        return false;

    }
    
    /**
     * Logs one error line per frame, in the order getStackTrace returns them, innermost call
     * first.
     */
    private void logStackTrace(StackTraceElement[] stackTrace) {
        for (StackTraceElement elem: stackTrace) {
            logger.error("Trace {}", elem); 
        }
    }

    /**
     * Posts a bodiless request to <requestURL>/heartbeat and returns true only on a 200 or 201
     * reply that has an entity. A missing entity, any other status, a transport error or any other
     * throwable is logged, the request is aborted and false is returned, so nothing propagates to
     * the caller.
     */
    public boolean postHeartbeat() {
        String heartbeatURI = requestURL + "/heartbeat";
        HttpPost httppost = new HttpPost(heartbeatURI);
        try {
            httppost.addHeader("Accept","application/json");
            httppost.addHeader("Content-Type","application/json");
            long timestart = System.currentTimeMillis();
            HttpResponse response = httpclient.execute(httppost);
            long timeend = System.currentTimeMillis();
            if (timeend > timestart + 5000) 
                logger.debug("Heartbeat request took " + (timeend - timestart) + " (msecs) to execute");
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                int responseCode = response.getStatusLine().getStatusCode();
                String responseString = response.getStatusLine().toString();
                String entityStr = consumeEntityContent(entity);
                EntityUtils.consume(entity);
                switch(responseCode) {
                case 200:
                case 201:
                    logger.trace("Successfully posted to {}, response: {}.", heartbeatURI, entityStr);
                    return true;
                default:
                    logger.error("Error posting to {}, response: {}", heartbeatURI, entityStr);
                    logger.debug(responseString);
                    // Thrown only to reach the catch below, which turns it into a false result.
                    throw new Exception("Error Posting Heartbeat to Metric Insights");
                }
            } else {
                throw new Exception("Error Posting Heartbeat to Metric Insights");
            }
        } catch (IOException e) {
            logger.error("Heartbeat IO error: {}", e.getMessage());
            logStackTrace(e.getStackTrace());
            httppost.abort();
        }  catch (Throwable t) {
            logger.error("Heartbeat Posting error: {} ", t.getMessage());
            logStackTrace(t.getStackTrace());
            httppost.abort();
        }
        return false;
    }

    /**
     * Builds a new info object from the credentials and request URL this manager was created with.
     * JobRunner attaches it to getDataCollectorInfo replies.
     */
    public RemoteDataCollectorInfo getRDCInfo() {
        return new RemoteDataCollectorInfo(hostname, password, requestURL);
    }
}
