/*
 * Runs the configured executable for a request and turns the result into a QueryResponse.
 * executeScript builds the command line from the executable and the configured argument string. It
 * passes the query either as a last argument or as the serialized request on STDIN, captures
 * STDOUT and STDERR in memory, and blocks until the process ends. parseResponse then maps a
 * non-zero exit to an error response and otherwise parses STDOUT as CSV or JSON according to the
 * settings.
 */
package com.pelvirex.collector.plugin.extern;

import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.QueryResponse;
import com.pelvirex.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExternalQueryClient {
	private final static Logger logger = LoggerFactory.getLogger(ExternalQueryClient.class);
	private final ExternalPluginSettings settings;

	public ExternalQueryClient(ExternalPluginSettings settings){
		this.settings = settings;
	}

	/**
	 * Returns QueryResponse.SUCCESS once both file checks return; nothing is caught here, so
	 * whatever they throw reaches the caller.
	 */
	public QueryResponse checkExecutableFile() {
		logger.debug("Testing executable file");
		File file = new File(settings.getExecutable());
		FileUtils.checkReadableFile(file);
		FileUtils.checkExecutable(file);
		logger.debug("Executable file is correct.");
		return QueryResponse.SUCCESS;
	}

	public QueryResponse executeScript(QueryRequest request) {
		// Build the command line
		String executable = settings.getExecutable();
		CommandLine commandLine = new CommandLine(executable);
		if (!settings.getArguments().equals("")) {
			// Added only when non-empty, so an empty argument string adds nothing; the false flag
			// turns off quote handling.
			commandLine.addArguments(settings.getArguments(), false);
		}

		logger.debug("Calling external executable '{}'", executable);


		ByteArrayInputStream stdin = null;
		// The query goes either to STDIN as the serialized request or onto the command line as one
		// extra argument, never both. In the second case stdin stays null.
		if (settings.isExpectedQueryRequest()){
			logger.debug("Passing QueryRequest to executable's STDIN");
			stdin = new ByteArrayInputStream(request.serialize());
		}else{
			logger.debug("Passing query as argument: {}", request.getInterpolatedQuery());
			commandLine.addArgument(request.getInterpolatedQuery(), false);
		}

		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		ByteArrayOutputStream stderr = new ByteArrayOutputStream();
		PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr, stdin);
		DefaultExecuteResultHandler executeResultHandler = new DefaultExecuteResultHandler();

		DefaultExecutor executor = new DefaultExecutor();
		executor.setStreamHandler(streamHandler);

		try {
			// execute with a result handler returns at once, and waitFor blocks until the process
			// has finished, so both buffers are complete before parsing.
			executor.execute(commandLine, executeResultHandler);
			executeResultHandler.waitFor();
		} catch (IOException | InterruptedException e) {
			// The error is logged and returned as the response; the result handler is not parsed.
			logger.error("Can not execute script.");
			if (e instanceof InterruptedException) {
				// Restores the interrupt flag so callers further up can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
			return new QueryResponse(e);
		}

		return parseResponse(executeResultHandler, stdout, stderr);

	}

	private QueryResponse parseResponse(DefaultExecuteResultHandler executeResultHandler, ByteArrayOutputStream stdout, ByteArrayOutputStream stderr) {
		// A launch failure recorded by the handler is returned as its exception; otherwise the
		// STDERR text becomes the error message. For example, exit code 2 with STDERR "bad input"
		// gives an Exception("bad input").
		if (executeResultHandler.getExitValue() != 0) {
			// unhappy path
			String err = stderr.toString();
			logger.debug("Script returned result_code={}, STDERR={}", executeResultHandler.getExitValue(), err);
			if (executeResultHandler.getException() != null) {
				return new QueryResponse(executeResultHandler.getException());	
			} else {
				return new QueryResponse(new Exception(err));
			}

		}

		// Only here if we exited cleanly
		// Parse the STDOUT and turn into QueryResponse
		QueryResponse response;
		if (settings.isCSVOutput()) {
			// STDOUT is decoded with the platform default charset here, and also through toString
			// in the JSON branch.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new ByteArrayInputStream(stdout.toByteArray())));
			logger.debug("Parsing CSV Output from script");
			response = QueryResponse.fromCSV(reader, settings.getCsvOptions());
		} else {
			logger.debug("Parsing QueryResponse from script");
			response = QueryResponse.fromJson(stdout.toString());
			// JSON output has its column types inferred afterwards; the CSV branch relies on the
			// CSV options set up in ExternalPluginSettings.parseQuery.
			response.inferTypes();
		}
		return response;
	}

}
