/*
 * Decides whether .NET Framework 4.5 or later is present by running the Windows reg query command
 * on the v4 Full setup key and comparing its Release value with a threshold. readRegistry starts
 * the process, drains its output on a separate thread, waits for both, and takes the last
 * whitespace-separated token as the value. Any failure or missing value yields null, which
 * isNETVersion4_5 treats as not installed.
 */
package com.pelvirex.collector.plugin.qlik.util;

import com.pelvirex.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NETFreamworkVersionChecker {
	private static final Logger logger = LoggerFactory.getLogger(NETFreamworkVersionChecker.class);
	/**
	 * Lowest Release value counted as 4.5; any higher value also passes.
	 */
	private static final int NETVersion4_5Code = 378389;
	private static final String NETVersionRegKey = "HKLM\\Software\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full"; 
	private static final String NETVersionRegField = "Release";

	public static boolean isNETVersion4_5() {
		logger.debug("Read registry key '{}'", NETVersionRegKey);
		String releaseVersionStr = readRegistry(NETVersionRegKey, NETVersionRegField);
		
		if(StringUtils.isNullOrWhitespace(releaseVersionStr)) {
			logger.debug("Value not found. .NET Framework v4.5 is not installed");
			return false;
		}
		
		logger.debug(".NET release code: {}", releaseVersionStr);
		// Integer.decode accepts 0x-prefixed hex as well as decimal, so "0x10" gives 16; a
		// non-numeric token throws NumberFormatException.
		int release = Integer.decode(releaseVersionStr);
		return release >= NETVersion4_5Code;
	}

	private static String readRegistry(String location, String key) {
		try {
			Process process = Runtime.getRuntime().exec("reg query "+ '"'+ location+ '"'+ " /v "+key);
			StreamReaderThread reader = new StreamReaderThread(process.getInputStream());
			reader.start();
			// The reader drains output while the process runs, so a full pipe cannot stall it;
			// join makes sure all output is captured before parsing.
			process.waitFor();
			reader.join();
			String[] parsed = reader.getResult().split("\\s+");
			if (parsed.length>1) {
				// For output ending "Release REG_DWORD 0x10", the value is "0x10"; output with one
				// token or none falls through to null.
				return parsed[parsed.length-1];
			}
		}
		catch (IOException | InterruptedException e) {
			logger.error("Failed to read registy: {}", e.getMessage());
		}
		
	    return null;
	}
	
	//internal class to read data from InputStream
	static class StreamReaderThread extends Thread {
		private InputStream is;
		private StringWriter sw = new StringWriter();

		public StreamReaderThread(InputStream is) {
			this.is = is;
		}

		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			} 
			catch (IOException e) { 
				logger.error(e.getMessage());
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}
}
