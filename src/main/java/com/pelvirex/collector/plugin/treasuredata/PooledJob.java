package com.pelvirex.collector.plugin.treasuredata;

import com.treasure_data.model.Database;
import com.treasure_data.model.Job;

/**
 * A job with the resource pool it is to run in. The Job of td-client 0.5.5, the newest version on
 * Maven Central, has no pool name; PooledJobClient sends this one with the submission.
 */
public class PooledJob extends Job {
	private String poolName;

	public PooledJob(Database database, Job.Type type, String query, String resultTable) {
		super(database, type, query, resultTable);
	}

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}
}
