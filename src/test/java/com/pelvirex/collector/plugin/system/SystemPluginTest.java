package com.pelvirex.collector.plugin.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * data-collector's system requests: the archive of the collector's log files (target/test-logs, see Cli) and the
 * collector's info.
 */
public class SystemPluginTest {
	/** Runs getLogs and reads the archive that it also leaves in the working directory. */
	static Map<String, String> logs(String request) throws Exception {
		Cli cli = Cli.dataCollector("-q", request);
		assertEquals(cli.err, 0x1f, cli.out.charAt(0));
		Map<String, String> entries = new HashMap<>();
		try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new FileInputStream("rdc_logs.tar.gz")))) {
			for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
				entries.put(entry.getName(), new String(IOUtils.toByteArray(tar), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void getLogs() throws Exception {
		Map<String, String> all = logs("{\"type\":\"system\",\"query\":\"command=getLogs\"}");
		assertTrue(all.keySet().toString(), all.get("test-logs/insight.log").contains("LogsManager - Start searching log files..."));
		assertTrue(all.get("test-logs/query.log").contains("system::QUERY: command=getLogs"));
		Map<String, String> current = logs("{\"type\":\"system\",\"command\":\"getLogs\",\"pluginProperties\":{\"period\":\"current\"}}");
		assertTrue(current.containsKey("test-logs/insight.log"));
		assertTrue(current.keySet().toString(), !current.containsKey("test-logs/query.log"));
	}

	@Test
	public void getDataCollectorInfo() throws Exception {
		JsonObject info = new JsonParser().parse(Cli.dataCollector("-q", "{\"type\":\"system\",\"command\":\"getDataCollectorInfo\"}").out)
				.getAsJsonObject();
		String plugins = info.get("pluginsInfo").toString();
		for (String name : new String[] { "jdbc", "webservice", "script", "system", "metadata" }) {
			assertTrue(plugins, plugins.contains("{\"pluginName\":\"" + name + "\""));
		}
		String drivers = info.get("includedJDBCDrivers").toString();
		assertTrue(drivers, drivers.contains("\"org.postgresql.Driver\"") && drivers.contains("\"com.mysql.jdbc.Driver\""));
	}
}
