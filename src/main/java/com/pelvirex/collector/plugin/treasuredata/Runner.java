/*
 * Runs a TreasureData job and waits for its result. connect builds the client and submits a job,
 * storing it in the shared job and client fields. testConnection and executeQuery both call
 * connect first. executeQuery then polls the job status every POLL_INTERVAL until the job
 * succeeds, fails or times out. It returns the result stream with the column names. cancelJob uses
 * the same fields to kill a job that is still active, so it does nothing before a connect has set
 * them.
 */
package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.util.Config;
import com.treasure_data.auth.TreasureDataCredentials;
import com.treasure_data.client.ClientException;
import com.treasure_data.client.HttpClientException;
import com.treasure_data.client.TreasureDataClient;
import com.treasure_data.model.Database;
import com.treasure_data.model.Job;
import com.treasure_data.model.JobResult;
import com.treasure_data.model.JobSummary;
import com.treasure_data.model.ShowJobRequest;
import com.treasure_data.model.ShowJobResult;
import com.treasure_data.model.SubmitJobRequest;
import com.treasure_data.model.SubmitJobResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner {
	
	/**
	 * Milliseconds between status polls; each poll also adds this amount to the time counted in
	 * the current status.
	 */
	private static final int POLL_INTERVAL = 15000; 
	private static Logger _log = LoggerFactory.getLogger(Runner.class);
	private Job job;
	private TreasureDataCredentials credential;
	private TreasureDataClient client;
	
	/**
	 * With testConnection true, a fixed probe query is submitted instead of the configured one, so
	 * a connection test still submits a job; a pool name is set only when it is non-empty.
	 */
	private void connect(Settings settings, boolean testConnection) throws ClientException {
		this.credential = new TreasureDataCredentials(settings.getApiKey());
		_log.debug("Connecting to TreasureData");
		client = new PooledJobClient(this.credential, settings.getClientProperties());
		Database db = new Database(settings.getDbName());
		String query = "SELECT TEST";
		if (!testConnection)
			query = settings.getQuery();
		_log.debug("Submitting treasure data job against td db: {}", settings.getDbName());
		PooledJob job = new PooledJob(db, settings.getJobType(), query, null);
		if (!settings.getPoolName().isEmpty()) {
			job.setPoolName(settings.getPoolName());
			_log.debug("treasure data job using pool_name: {}", settings.getPoolName());
		}
		SubmitJobRequest submitJobRequest = new SubmitJobRequest(job);
		SubmitJobResult submitJobResult = client.submitJob(submitJobRequest);
		this.job = submitJobResult.getJob();
	}

	public StatusResponse testConnection(Settings settings) {
		StatusResponse response = new StatusResponse();
		try {
			connect(settings, true);
			// The server status is read through the same client after the probe job has been
			// submitted.
			TreasureDataServerInfo serverInfo = new TreasureDataServerInfo();
			serverInfo.setServerStatus(client.getServerStatus().getMessage());
			response.setServerInfo(serverInfo);
		} catch (ClientException e) {
			_log.error("Test connection failed :{}", e.getMessage());
			response.setError("Test connection failed : " + e.getMessage());
		}

		return response;
	}
	

	public Object[] executeQuery(Settings settings) throws Exception {
		connect(settings, false);
		ShowJobResult showJobResult = null;
		String jobId = job.getJobID();
		boolean needPoll = true;

		// Milliseconds spent in the current status, estimated as the number of polls times
		// POLL_INTERVAL.
		long statusNoChangeSince = 0;
		_log.debug("Starting treasure data jobID {} with timeout of {}", jobId, settings.getTimeout());

		JobSummary.Status lastStatus = null;
		while (needPoll) {
			// The sleep comes before each check, so even a job that finishes quickly waits at
			// least one interval.
			Thread.sleep(POLL_INTERVAL);
			try {
				JobSummary.Status st = client.showJobStatus(job);
				switch (st) {
				case BOOTING:
				case QUEUED:
				case RUNNING:
				case UNKNOWN:
				default:
					// the timeout counts the time spent in the same status
					if (st != lastStatus) {
						lastStatus = st;
						statusNoChangeSince = POLL_INTERVAL;
					} else {
						statusNoChangeSince += POLL_INTERVAL;
					}

					// A timeout of 0 means wait without limit.
					if (settings.getTimeout() > 0 && statusNoChangeSince > settings.getTimeout()) {
						_log.debug("Waited {}ms in status {}, killing jobid = {}.", statusNoChangeSince, lastStatus,
								jobId);
						client.killJob(job);
						throw new Exception("TreasureData job timed out after " + settings.getTimeout() / 1000
								+ " seconds (jobId=" + jobId + "). Aborting job.");
					}
					break;
				case ERROR:
					// Full job details are fetched so the stderr output can go into the error
					// message.
					ShowJobRequest showJobRequest = new ShowJobRequest(job);
					showJobResult = client.showJob(showJobRequest);
					JobSummary summary = showJobResult.getJob();
					String errorStr = String.format("TreasureData job failed in status ERROR: %s (jobID=%s)",
							summary.getDebug().getStderr(), jobId);
					throw new Exception(errorStr);
				case KILLED:
					throw new Exception("TreasureData job was terminated. (jobID=" + jobId + ")");
				case SUCCESS:
					needPoll = false;
					break;
				}
			} catch (HttpClientException e) {
				_log.debug("Caught Exception during poll: {}. Cause: {}", e, e.getCause());
				statusNoChangeSince += POLL_INTERVAL;
				if (settings.getTimeout() > 0 && statusNoChangeSince > settings.getTimeout())
					throw e;
			}
		}
		JobResult result = client.getJobResult(job);
		JobSummary summary = client.showJob(job);
		// The result schema is parsed as a JSON array of arrays, and the first element of each
		// entry is taken as the column name.
		String[][] colInfo = (String[][]) Config.gson.fromJson(summary.getResultSchema(), String[][].class);
		String[] colNames = new String[colInfo.length];
		int i = 0;
		for (String[] colName : colInfo)
			colNames[i++] = colName[0];

		return new Object[] { result.getResult(), colNames };
	}
	
	/**
	 * Kills the job only while it is UNKNOWN, BOOTING, QUEUED or RUNNING; finished jobs are left
	 * alone, and errors are logged rather than thrown.
	 */
	void cancelJob() {
		_log.debug("Cleaning up treasuredata jobs if necessary");
		if (client != null) {
			if (job != null && job.getJobID() != null) {
				try {
					_log.debug("Attempting to kill jobId {}", job.getJobID());
					JobSummary.Status st = client.showJobStatus(job);
					switch (st) {
					case UNKNOWN:
					case BOOTING:
					case QUEUED:
					case RUNNING:
						_log.warn("Cancelling TreasureData jobid {} in shutdown", job.getJobID());
						client.killJob(job);
					default:
						break;
					}
				} catch (Exception e) {
					_log.error("Could not kill treasure data jobid {}. Error={}", job.getJobID(), e);
				}
			}
		}
	}
	
	
}
