package com.pelvirex.collector.plugin.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;

/**
 * The hadoop_pig plugin's job through its Main: a Pig script run locally on a file written here.
 */
public class PigPluginTest {
	static JsonObject main(String script) throws Exception {
		JsonObject request = new JsonObject();
		request.addProperty("query", script);
		Cli cli = Cli.run(null, new ArrayList<>(), Main.class.getName(), "-p", "{}", "-q", request.toString());
		return cli.json();
	}

	@Test
	public void groupAndSumOfALocalFile() throws Exception {
		File sales = File.createTempFile("pig_sales", ".tsv");
		Files.write(sales.toPath(), "north\tapple\t5\nsouth\tpear\t2\nnorth\tplum\t12\nsouth\tapple\t7\neast\tfig\t1\n".getBytes(StandardCharsets.UTF_8));
		JsonObject result = main("s = LOAD '" + sales + "' AS (region:chararray, item:chararray, qty:int);\n"
				+ "g = GROUP s BY region;\nr = FOREACH g GENERATE group AS region, SUM(s.qty) AS total;\ndump r;");
		sales.delete();
		assertEquals("{\"header\":[{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"total\",\"type\":\"INTEGER\"}],"
				+ "\"data\":[[\"east\",1],[\"north\",17],[\"south\",9]]}", result.toString());
	}

	@Test
	public void syntaxErrorOrNoDumpGivesErrorJson() throws Exception {
		String error = main("s = LOAD 'x' AS (a:int);\nr = FILTR s BY a > 1;\ndump r;").get("error").getAsString();
		assertTrue(error, error.startsWith("Failed parsing pig script") && error.contains("Syntax error"));
		assertEquals("Failed parsing pig script: java.lang.IllegalArgumentException: Pig script doesn't end with dump command",
				main("s = LOAD 'x' AS (a:int);").get("error").getAsString());
	}
}
