/*
 * Runs an external command on a worker thread and waits up to the configured timeout, or without
 * limit when the timeout is zero or less. The worker reads a two-byte response-type marker, then
 * buffers the rest of stdout in memory. Its result or exception is passed back through volatile
 * fields. After the join, the caller turns those fields into a PluginNETResponse or rethrows the
 * failure.
 */
package com.pelvirex.collector.plugin.qlik.shell;

import com.pelvirex.collector.plugin.qlik.QlikSettings;
import com.pelvirex.collector.plugin.qlik.shell.response.PluginNETResponse;
import com.pelvirex.collector.plugin.qlik.shell.response.PluginNETResponseType;
import com.pelvirex.collector.plugin.qlik.util.NETFreamworkVersionChecker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellCommandExecutor {
	
	/**
	 * Fields are public and volatile because the calling thread reads them after join returns.
	 */
	public static class ShellCommandThread extends Thread {
		private final static Logger logger = LoggerFactory.getLogger(ShellCommandThread.class);
		
		public volatile PluginNETResponseType responseType;		
		public volatile ByteArrayOutputStream byteStream;
		/**
		 * Starts as true and becomes false only after stdout has been read to the end, so any
		 * earlier exit or exception leaves it reporting failure.
		 */
		public volatile boolean error = true;
		public volatile Exception exception = null;		
		
		private String[] command;
		private Process process;
		
		public ShellCommandThread(String[] command) {
			this.command = command;	
		}
		
		@Override
		public void run() {
			logger.info("Thread started!");
			
			try {
				// Stderr goes to this JVM's stderr, so only stdout is read here.
				this.process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
				
				logger.debug("Waiting for response.");
				BufferedInputStream bis = new BufferedInputStream(process.getInputStream(), 8192);
				byteStream = new ByteArrayOutputStream(8192);
				
				// The output starts with a two-byte type marker: one letter followed by ':'
				byte[] typeBuf = new byte[2];
				int res = bis.read(typeBuf);	
				// A single read may return just one byte, so one more read fetches the colon.
				if (res == 1)
					bis.read(typeBuf, 1, 1);
				// A result of zero or less means nothing was read before end of stream.
				if (res <= 0) {
					logger.error("Can\'t read response type");
															
					if (!NETFreamworkVersionChecker.isNETVersion4_5())
						throw new Exception("Can\'t read response type. Check that .NET Framework 4.5+ is installed");
					
					throw new Exception("Can\'t read response type. Plugin returns empty result");
				}
				
				String type = new String(typeBuf);
				// Only a marker of one of the letters i, e, c or t followed by ':' is accepted;
				// for example "e:" maps through fromString("e").
				if (!type.matches("^[iect]:$"))
					throw new Exception("Malformed response type");

				responseType = PluginNETResponseType.fromString(type.substring(0, 1));
				
				logger.debug("NET Plugin response parsed: {} => {}", type, responseType);
				
				int n = 0;
				byte[] buffer = new byte[8192];
				
				logger.debug("Reading response.");
				while ((n = bis.read(buffer)) > 0) {
					byteStream.write(buffer, 0, n);
			    }
				
				bis.close();
				
				error = false;
			}
			catch(Exception e) {
				logger.error("Error in thread: {}", e.getMessage());
				exception = e;
			}
			finally {
				// Runs on every path, so the child process is destroyed even when reading fails.
				if (process != null)
					process.destroy();
			}
		}
		
		public Process getProcess() {
			return process;
		}
	}	
	
	private static Logger logger = LoggerFactory.getLogger(ShellCommandExecutor.class);
	
	public static PluginNETResponse execute(String[] command, QlikSettings settings) throws Exception {
		String commandStr = StringUtils.join(command, ", ");
		// A joined command longer than 40 characters is logged as its first 30 characters plus
		// "..."; a shorter one is logged as the array object itself.
		logger.debug("Execute: {}", (commandStr.length() > 40 ? commandStr.substring(0, 30) + "..." : command));			
		long timeout = settings.getTimeout();
				
		ShellCommandThread t = new ShellCommandThread(command);
		t.start();
		
		if (timeout > 0) {
			logger.debug("Thread timeout: {}", timeout);
			// Waits at most timeout milliseconds; the thread may still be running afterwards.
			t.join(timeout);
		}
		else {
			logger.debug("No thread timeout");
			t.join();
		}
		
		t.interrupt();
		
		if (t.error) {
			// A thread still alive with a started process is taken as a timeout, and the process
			// is destroyed before throwing.
			if (t.isAlive() && t.getProcess() != null) {
				Process spawnedProcess = t.getProcess();
				spawnedProcess.destroy();
				
				throw new Exception("Timeout error");
			}				
			else if (t.exception != null) {
				throw t.exception;				
			}
			else {
				logger.error("Runtime error! The thread crashed without any exceptions!");
				throw new Exception("Unknown runtime exception");
			}
		}

		// This guards against a reported success with no output buffer.
		if (t.byteStream == null) {
			logger.error("Runtime error. Plugin returns empty response");
			throw new Exception("Runtime error. Plugin returns empty response");
		}
		
		logger.debug("Process finished successfully.");
		
		// The buffered output is copied into a new in-memory stream for the response.
		return new PluginNETResponse(new ByteArrayInputStream(t.byteStream.toByteArray()), t.responseType);	
	}
	
	public static PluginNETResponse execute(QlikShellRequest shellReq, QlikSettings settings) throws Exception {
		return execute(shellReq.buildRequest(), settings);
	}
	
}
