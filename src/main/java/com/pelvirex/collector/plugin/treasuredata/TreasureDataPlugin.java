/*
 * Parses Settings once, in the constructor, and hands connection tests, query runs and job
 * cancellation to a single Runner that keeps the client and submitted job between calls.
 * getDataFromSource builds a success response from the runner's result, or wraps failures in a
 * StatusResponse: ClientException gets a fixed login message and other exceptions are passed
 * through as they are.
 */
package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.treasure_data.client.ClientException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

@Plugin("treasuredata")
public class TreasureDataPlugin extends MIPlugin {
	private static Logger _log;
	private Settings settings;
	/**
	 * Created per plugin instance, so cancelJob can only reach a job submitted through this same
	 * runner.
	 */
	private Runner runner = new Runner();

	static {
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		_log = LoggerFactory.getLogger(TreasureDataPlugin.class);
	}


	public TreasureDataPlugin(QueryRequest queryRequest) {
		super(queryRequest);
		// Settings parse errors are thrown from the constructor as IllegalArgumentException.
		settings = Settings.parse(queryRequest);
	}

	@Override
	public DataCollectorResponse testConnection() {
		return runner.testConnection(settings);
	}

	@Override
	public DataCollectorResponse getDataFromSource() {
		DataCollectorResponse response = null;
		
		_log.info("info ");
		
		// The response is always null at this point, so the query always runs.
		if (response == null) {
			try {
				Object[] resultInfo = runner.executeQuery(settings);
				response = ResponseMapper.buildSuccessResponse(resultInfo);
			} catch (ClientException e) {
				String errorMessage = "Failed to login. Please verify that your TreasureData API key is correct";
				_log.error(errorMessage, e);
				response = new StatusResponse(new Exception(errorMessage));
			} catch (Exception ex) {
				_log.error("error while fetching dataset results", ex.getCause()!=null ? ex.getCause() : ex );
				response = new StatusResponse(ex);
			}
		}
		
		return response;
	}
	
	
	/**
	 * Kills the job that is still running on the server, if there is one.
	 */
	public void cancelJob() {
		runner.cancelJob();
	}
}
