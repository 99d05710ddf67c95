/*
 * Polls a remote service for jobs and runs each job on its own thread. run first posts a heartbeat
 * and gives up if that fails. It then starts the ASSIGNED jobs once, and every pollInterval
 * seconds it drops finished threads from the map and starts NEW jobs, until setRunning(false) is
 * called. Job lists arrive as a JSON array decoded into Job objects, and the heartbeat refresh
 * flag is sent at most once every 60 seconds, except on ASSIGNED fetches.
 */
package com.pelvirex.collector.daemon;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelvirex.util.Config;
import com.pelvirex.util.StringUtils;
import com.pelvirex.util.env.MIEnvironment;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkDispatcher implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(WorkDispatcher.class);
	/**
	 * Static, so it is shared by all instances and replaced by each constructor call.
	 */
	public static Config dcConfig;

	/**
	 * In seconds; it is multiplied by 1000 for the sleep.
	 */
	private int pollInterval = 1;
	/**
	 * Starting at zero means the first getJobs call always asks for a heartbeat refresh.
	 */
	private long lastHeartbeatPoll = 0;
	/**
	 * Written by other threads through setRunning; volatile, so the loop observes the change.
	 */
	private volatile boolean isRunning = true;
	private HttpManager httpManager;

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	/**
	 * Maps job id to thread; the concurrent map lets removeFinishedJobs remove entries while
	 * iterating over its key set.
	 */
	private Map<String, Thread> threadMap = new ConcurrentHashMap<String, Thread>();

	public WorkDispatcher(String configFile) throws Exception {

		logger.info("Using configuration file " + configFile);

		try {
			dcConfig = new Config(configFile);
		} catch (IOException e) {
			logger.error("Configuration error in file " + configFile + " because of  " + e);
			throw e;
		}
		pollInterval = dcConfig.getConfigValue("PollingInterval");
		String httpsProxyStr = MIEnvironment.getVariable("HTTPS_PROXY");
		// A non-blank HTTPS_PROXY must be a valid URL, otherwise MalformedURLException leaves the
		// constructor.
		httpManager = StringUtils.isNullOrWhitespace(httpsProxyStr) ? new HttpManager(dcConfig) : new HttpManager(dcConfig, new URL(httpsProxyStr));

		logger.info("Using pyinsight URL of " + dcConfig.getRequestURL());

	}

	private List<Job> getJobs(DispatchType dt) {

		long now = System.currentTimeMillis();
		boolean refreshHeartbeat = false;

		// Example: with lastHeartbeatPoll at 0, the first call refreshes; a NEW poll 30 seconds
		// later does not, and one 60 seconds after the refresh does again.
		if ((now - lastHeartbeatPoll) >= 60000 || dt == DispatchType.ASSIGNED) {
			refreshHeartbeat = true;
			lastHeartbeatPoll = now;
		}
		String result = httpManager.getJobList(dt, refreshHeartbeat);

		// A null result yields an empty list, so no jobs start in this round.
		if (result == null) {
			return new ArrayList<Job>();
		}

		JsonParser parser = new JsonParser();
		// The body must be a JSON array; otherwise Gson throws, the exception reaches run, and the
		// dispatcher thread ends.
		JsonArray array = parser.parse(result).getAsJsonArray();

		List<Job> jobs = new ArrayList<Job>(array.size());
		for (JsonElement e : array) {
			jobs.add(Config.gson.fromJson(e, Job.class));
		}
		return jobs;
	}

	private void startJobs(DispatchType dt) {

		List<Job> jobs = getJobs(dt);
		for (Job j : jobs) {
			JobRunner runner = new JobRunner(j, dt);
			Thread jobThread = new Thread(runner);
			// The thread is registered before it starts so the next prune sees it; a repeated job
			// id replaces the earlier map entry.
			threadMap.put(j.getJobId(), jobThread);
			logger.info("Starting thread for Job ID {}", j.getJobId());
			jobThread.start();
		}
	}

	private boolean removeFinishedJobs() {
		Set<String> jobIds = threadMap.keySet();

		for (String id : jobIds) {
			if (threadMap.get(id).isAlive()) {
				continue;
			}
			// now we know the thread is dead, remove it from the map.
			logger.info("Removing Job ID {} from threadpool.", id);
			threadMap.remove(id);
		}
		// True while any tracked job thread is still in the map.
		return threadMap.size() > 0;
	}

	@Override
	public void run() {
		// If the heartbeat fails, run returns before any job has started.
		if (!httpManager.postHeartbeat()) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Insightd could not be started because it could not connect to the Metric Insights server at ");
			stringBuilder.append(dcConfig.getRequestURL().toString());
			stringBuilder.append("  Check your config file settings in ");
			stringBuilder.append(Config.getConfigPath());
			stringBuilder.append(" to verify that server and port specified are correct.");
			logger.error(stringBuilder.toString());
			return;
		}

		startJobs(DispatchType.ASSIGNED);

		// isRunning is checked once per cycle, so a stop takes effect only after the current sleep
		// and poll, and job threads already running are not stopped here.
		while (isRunning) {
			try {
				Thread.sleep(pollInterval * 1000);
			} catch (InterruptedException e) {
				// An interrupt only shortens this wait; the loop continues unless isRunning is
				// false.
				logger.info("Polling interval sleep interrupted" + e.getMessage());
			}

			removeFinishedJobs();

			startJobs(DispatchType.NEW);
		}
		logger.info("Insightd stopped loop.");
	}

}
