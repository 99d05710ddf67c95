package com.pelvirex.collector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Runs a main class of the collector in its own JVM, as its launcher in bin/ does, and keeps what
 * it printed.
 */
public class Cli {
	public final int exitCode;
	public final String out;
	public final String err;

	private Cli(int exitCode, String out, String err) {
		this.exitCode = exitCode;
		this.out = out;
		this.err = err;
	}

	/**
	 * The JSON object the run printed; the run must have ended with exit code 0.
	 */
	public JsonObject json() {
		org.junit.Assert.assertEquals(err, 0, exitCode);
		return new JsonParser().parse(out).getAsJsonObject();
	}

	public static Cli run(String stdin, List<String> jvmOptions, String mainClass, String... args)
			throws IOException, InterruptedException {
		List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dmi.log_dir=target/test-logs"));
		command.addAll(jvmOptions);
		command.add(mainClass);
		command.addAll(Arrays.asList(args));
		File outFile = File.createTempFile("cli", ".out");
		File errFile = File.createTempFile("cli", ".err");
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile);
		if (stdin == null) {
			builder.redirectInput(new File("/dev/null"));
		}
		Process process = builder.start();
		if (stdin != null) {
			process.getOutputStream().write(stdin.getBytes(StandardCharsets.UTF_8));
			process.getOutputStream().close();
		}
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new IllegalStateException(mainClass + " did not end");
		}
		Cli result = new Cli(process.exitValue(), new String(Files.readAllBytes(outFile.toPath()), StandardCharsets.UTF_8),
				new String(Files.readAllBytes(errFile.toPath()), StandardCharsets.UTF_8));
		outFile.delete();
		errFile.delete();
		return result;
	}

	public static Cli dataCollector(String... args) throws IOException, InterruptedException {
		return run(null, new ArrayList<>(), "com.pelvirex.collector.standalone.DataCollector", args);
	}
}
