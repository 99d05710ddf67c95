/*
 * Encrypts and decrypts text by running an external mi-crypt tool as a child process and returning
 * what it prints. encode and decode build a command line from getBaseDir and pass it with the text
 * to runCmd. runCmd adds the text as the last argument, reads stdout and stderr, and raises an
 * exception with the tool's stderr when the exit code is not zero.
 */
package com.pelvirex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AES {
	private static Logger logger = LoggerFactory.getLogger(AES.class);
	private static final String DEFAULT_BASE_DIR = "/usr/local";
	private static final String RELATIVE_CRYPT_TOOL_LOCATION = "/lib/mi/bin/mi-crypt";
	private static final String ENCODE_COMMAND = "encrypt";
	private static final String DECODE_COMMAND = "decrypt";
	
	private AES() {}
	
	/**
	 * Utility function to actually run a command and return the output, or blow up
	 */
	protected static String runCmd(String cmd, byte[] stdin) throws Exception {
		return runCmd(cmd, new String(stdin, "UTF-8"));
	}

	protected static String runCmd(String cmd, String stdin) throws Exception {
		// Only a placeholder is logged, not the input text.
		logger.debug("AES stdin: '***'");
		Process p = null;
		try {
			// The input is passed as one command argument, not on stdin, whatever whitespace it
			// holds.
			Process process = Runtime.getRuntime().exec(ArrayUtils.add(cmd.split(" "), stdin));
			p = process;

			// Both outputs are read while the tool runs, so neither can fill its pipe and block it.
			CompletableFuture<String> errText = CompletableFuture.supplyAsync(() -> new BufferedReader(
					new InputStreamReader(process.getErrorStream())).lines().map(errLine -> errLine + '\n').collect(Collectors.joining()));
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder sb = new StringBuilder();
			String line;

			while ((line = out.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
			p.waitFor();

			if (p.exitValue() != 0) {
				// errText.get() waits for the stderr reader to finish, so the message carries the
				// tool's full error output.
				throw new Exception("Error running cmd: " + cmd + "\n" + errText.get());
			}
			p.destroy();
			// The loop ends every line with a newline, so removing the last one turns a one-line
			// output "abc" into "abc"; no output gives "".
			return sb.toString().replaceFirst("\\n$", "");
		} catch (Exception e) {
			// Any failure, including the non-zero exit above, is logged, the process is destroyed
			// if it was started, and the same exception is rethrown.
			logger.error("Fail to run command. Error: {}", e.getMessage());
			if (p != null) {
				p.destroy();
			}
			throw e;
		}

	}

	public static String decode(String text) throws Exception {
		// Null and empty input both return null without running the tool.
		return (text == null || text.isEmpty()) ? null : runCmd(getDecodeCommand(), text);
	}

	public static String decode(byte[] text) throws Exception {
		return text == null ? null : decode(new String(text, "UTF-8"));
	}

	public static String encode(String text) throws Exception {
		// Only null returns early here; an empty string still runs the tool.
		return text == null ? null : runCmd(getEncodeCommand(), text);
	}

	public static String encode(byte[] text) throws Exception {
		return text == null ? null : encode(new String(text, "UTF-8"));
	}
	
	/**
	 * Called for every encode and decode, so a change to mi.base_dir takes effect on the next
	 * call.
	 */
	public static String getBaseDir() {
		String baseDir = System.getProperty("mi.base_dir");
		if(!StringUtils.isNullOrWhitespace(baseDir)) {
			try {
				FileUtils.checkExecutable(new File(baseDir + RELATIVE_CRYPT_TOOL_LOCATION));
				return baseDir;
			} catch (IllegalStateException ise) {
				logger.warn("Cannot execute {}{} : {}. Use default base dir: {}", baseDir, RELATIVE_CRYPT_TOOL_LOCATION, ise.getMessage(), DEFAULT_BASE_DIR);
				baseDir = DEFAULT_BASE_DIR;
			}
		} else {
			logger.warn("'mi.base_dir' property not found. Use default base dir: {}", DEFAULT_BASE_DIR);
			baseDir = DEFAULT_BASE_DIR;
			
		}
		// Nothing catches a failure from this second check, so it reaches the caller.
		FileUtils.checkExecutable(new File(baseDir + RELATIVE_CRYPT_TOOL_LOCATION));
		return DEFAULT_BASE_DIR;
	}

	private static String getEncodeCommand() {
		// runCmd splits this string on spaces into the tool path and the encrypt verb.
		return String.format("%s%s %s", getBaseDir(), RELATIVE_CRYPT_TOOL_LOCATION, ENCODE_COMMAND);
	}
	
	public static String getDecodeCommand() {
		return String.format("%s%s %s", getBaseDir(), RELATIVE_CRYPT_TOOL_LOCATION, DECODE_COMMAND); 
	}
}
