package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.util.Config;
import com.treasure_data.auth.TreasureDataCredentials;
import com.treasure_data.client.ClientException;
import com.treasure_data.client.HttpClientException;
import com.treasure_data.client.HttpConnectionImpl;
import com.treasure_data.client.TreasureDataClient;
import com.treasure_data.model.Job;
import com.treasure_data.model.SubmitJobRequest;
import com.treasure_data.model.SubmitJobResult;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.google.gson.JsonObject;

/**
 * A TreasureDataClient that submits a PooledJob with a pool name itself, adding the pool_name
 * parameter that td-client 0.5.5 does not send, in one attempt. Every other job is submitted by the
 * library as before.
 */
public class PooledJobClient extends TreasureDataClient {
	private static final String JOB_ISSUE = "/v3/job/issue/%s/%s";

	public PooledJobClient(TreasureDataCredentials credentials, Properties props) {
		super(credentials, props);
	}

	@Override
	public SubmitJobResult submitJob(SubmitJobRequest request) throws ClientException {
		Job job = request.getJob();
		if (!(job instanceof PooledJob) || ((PooledJob) job).getPoolName() == null) {
			return super.submitJob(request);
		}
		request.setCredentials(getTreasureDataCredentials());
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("query", HttpConnectionImpl.e(job.getQuery()));
		params.put("version", "0.7");
		params.put("priority", "" + job.getPriority().getPriority());
		params.put("retry_limit", "" + job.getRetryLimit());
		params.put("pool_name", HttpConnectionImpl.e(((PooledJob) job).getPoolName()));
		String path = String.format(JOB_ISSUE, HttpConnectionImpl.e(job.getType().type()),
				HttpConnectionImpl.e(request.getDatabase().getName()));
		HttpConnectionImpl conn = new HttpConnectionImpl(getConfig().getProperties());
		try {
			conn.doPostRequest(request, path, null, params);
			int code = conn.getResponseCode();
			if (code != 200) {
				throw new HttpClientException("Submit job failed", conn.getResponseMessage() + ", detail = "
						+ conn.getErrorMessage(), code);
			}
			job.setJobID(Config.gson.fromJson(conn.getResponseBody(), JsonObject.class).get("job_id").getAsString());
			return new SubmitJobResult(job);
		} catch (IOException e) {
			throw new HttpClientException("Submit job failed", e.getMessage(), 0, e);
		} finally {
			conn.disconnect();
		}
	}
}
