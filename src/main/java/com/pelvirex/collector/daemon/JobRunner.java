/*
 * Runs one job from start to finish as a Runnable. It claims the job with putJob, fetches and
 * parses its details, resolves a plugin for the request type, dispatches the request's command and
 * posts the plugin's response back. All instances share one static HttpManager, created when the
 * class is initialized. A RemoteException is only logged; any other failure is posted to the
 * server as an error QueryResponse.
 */
package com.pelvirex.collector.daemon;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.RequestDispatcher;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorInfoResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.reflection.PluginResolver;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.env.MIEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner implements Runnable{
    /**
     * Replaced by the parsed full job once its details are fetched, so a later error post uses
     * whichever version is current at that point.
     */
    Job job;
    DispatchType type;
    private static Logger logger = LoggerFactory.getLogger(JobRunner.class);
    /**
     * Built once, when the class is initialized. WorkDispatcher.dcConfig must already be set by
     * then, and any failure surfaces as an Error that leaves the class unusable.
     */
    private static HttpManager httpManager = createHttpManager();

    private static HttpManager createHttpManager() {
        logger.debug("Create httpManager for JobRunner");
        try {
            // A non-blank HTTPS_PROXY must parse as a URL, since it goes through new URL, and it
            // then overrides the configured proxy. A blank or missing one lets HttpManager use the
            // proxy from the configuration.
            String httpsProxyStr = MIEnvironment.getVariable("HTTPS_PROXY");
            if(StringUtils.isNullOrWhitespace(httpsProxyStr)) {
                return new HttpManager(WorkDispatcher.dcConfig);
            }
            return new HttpManager(WorkDispatcher.dcConfig,
                                   new URL(httpsProxyStr));
        } catch(Exception e) {
            throw new Error(e);
        }
    }

    JobRunner(Job job, DispatchType type) {
        this.job = job;
        this.type = type;
    }
    @Override
    public void run() {
        try {
            //All results or error information (exceptions) should be posted
            //back to metric insights.
            //The only exception is RemoteException because metric insights
            //server has accepted this job but reported error during posting
            //In this case job should be restarted by the server automatically

            int responseCode = httpManager.putJob( job );
            // A 409 means the job already has an owner. A newly listed job is then skipped
            // quietly, while an already assigned job is run again. Any other code, including -1
            // from a failed put, throws and goes to the error post.
            switch(responseCode) {
            case 200:
                logger.debug("Successfully claimed job {}", job);
                break;
            case 409:
                if (type == DispatchType.NEW) {
                    logger.debug("Job {} already owned by someone else. Not executing.", job);
                    return;
                } else {
                    logger.debug("Restarting already assigned job {}", job);
                    break;
                }
            default:
                logger.error("Claiming job {} returned bad response code {}", job, responseCode);
                throw new Exception("Unable to claim job " + job); 
            }
            String jobString = httpManager.getJobDetails( job );
            if (jobString == null) {
                throw new Exception("Unable to get details of job " + job);
            }
            // From here on, job is the parsed one, so the error path below posts to the parsed
            // job's URI.
            job = Job.fromJson(jobString);
            if(job.getQueryRequest() == null) {
                // An empty request is set before throwing so the error post in the catch finds a
                // query request to read.
                job.setQueryRequest(new QueryRequest());
                throw new MIRuntimeException(String.format("Fatal error, message - %s", job.getMessage()));
            }
            QueryRequest request = job.getQueryRequest();
            request.migrateLegacyParameters();
            logger.debug("Parsed query request {} ", request);
            MIPlugin pluginV2 = PluginResolver.getPluginV2( request.getType(), request );
            DataCollectorResponse responseV2 = RequestDispatcher.dispatch(request.getCommand(), pluginV2);
            // Only a getDataCollectorInfo command that returns a DataCollectorInfoResponse gets
            // this manager's credentials and URL attached.
            if(request.getCommand() == CommandType.getDataCollectorInfo && (responseV2 instanceof DataCollectorInfoResponse)){
                DataCollectorInfoResponse dataCollectorInfoResponse = (DataCollectorInfoResponse)responseV2;
                dataCollectorInfoResponse.setRemoteDataCollectorInfo(httpManager.getRDCInfo());
            }
            // The boolean result is ignored, so a reply without an entity counts as neither
            // success nor error here.
            httpManager.postResults(responseV2, job);
        } catch (RemoteException e) { //ignored. Server will resend the job to the data collector
            logger.error("Post failed with a weird remote status. Server will resend if necessary.\n"
                         + "Exception information: " + e);
        } catch ( Throwable e) {
            logger.error("Posting ERROR for " + job + ", Exception: " + e);
            //All exceptions are propagated back to metric insights
            //because dispatcher should decide what to do with the
            //failed job
            try {
                // The job may still be the listed one without details, or a parsed one without a
                // request, so an empty request is supplied before posting.
                if(job.getQueryRequest() == null) {
                    job.setQueryRequest(new QueryRequest());
                }
                Throwable cause = e;
                // Exceptions thrown inside a plugin invoked by reflection arrive wrapped, so one
                // level is unwrapped and the posted error names the plugin's own exception.
                if(cause instanceof InvocationTargetException) {
                    cause = ((InvocationTargetException)cause).getTargetException();
                }
                httpManager.postResults(new QueryResponse(cause), job);
            } catch ( Exception e1 ) {
                logger.error("Failed failing!? Couldn't post error to pyinsight. Exception: {}", e1);
            }
        }
    }
}
