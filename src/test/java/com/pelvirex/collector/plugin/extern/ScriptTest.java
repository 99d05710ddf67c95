package com.pelvirex.collector.plugin.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * data-collector's script requests: scripts of this test in an allowed directory, run with the query as argument.
 */
public class ScriptTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static File allowed;

	static File script(File dir, String name, String body) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
		file.setExecutable(true);
		return file;
	}

	@BeforeClass
	public static void writeScripts() throws Exception {
		allowed = folder.newFolder("scripts");
		script(allowed, "json.sh", "echo '{\"header\":[{\"name\":\"word\",\"type\":\"TEXT\"},{\"name\":\"count\",\"type\":\"TEXT\"}],\"data\":[[\"'$1'\",\"2\"],[\"b\",\"10\"]]}'");
		script(allowed, "csv.sh", "printf 'city;people\\nOslo;%s\\nBergen;285000\\n' \"$1\"");
		script(allowed, "fails.sh", "echo 'no such table' >&2; exit 3");
		script(folder.newFolder("elsewhere"), "json.sh", "echo '{}'");
	}

	static JsonObject run(String executable, String query, String properties) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"script\",\"query\":\"" + query + "\",\"pluginProperties\":{\"executable\":\""
				+ executable + "\",\"directories\":\"" + allowed + "\"" + properties + "}}");
		return cli.json();
	}

	@Test
	public void jsonOutput() throws Exception {
		JsonObject result = run(allowed + "/json.sh", "hello", "");
		assertEquals("[{\"name\":\"word\",\"type\":\"TEXT\"},{\"name\":\"count\",\"type\":\"INTEGER\"}]", result.get("header").toString());
		assertEquals("[[\"hello\",2],[\"b\",10]]", result.get("data").toString());
	}

	@Test
	public void csvOutput() throws Exception {
		JsonObject result = run(allowed + "/csv.sh", "709000", ",\"CSVOutput\":\"true\",\"CSVHeaders\":\"true\",\"CSVSeparator\":\";\"");
		assertEquals("[{\"name\":\"city\",\"type\":\"TEXT\"},{\"name\":\"people\",\"type\":\"INTEGER\"}]", result.get("header").toString());
		assertEquals("[[\"Oslo\",709000],[\"Bergen\",285000]]", result.get("data").toString());
	}

	@Test
	public void refusedOutsideAllowedDirectoriesAndFailingScript() throws Exception {
		String refused = run(folder.getRoot() + "/elsewhere/json.sh", "x", "").get("error").getAsString();
		assertTrue(refused, refused.contains("/elsewhere/json.sh must be in a trusted location"));
		assertEquals("Process exited with an error: 3 (Exit value: 3)", run(allowed + "/fails.sh", "x", "").get("error").getAsString());
	}
}
