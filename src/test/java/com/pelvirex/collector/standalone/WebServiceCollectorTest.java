package com.pelvirex.collector.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvirex.collector.Cli;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DataService;

/**
 * ws-collector against the data service stand-in, with credentials given or taken from the application database.
 */
public class WebServiceCollectorTest {
	static HttpServer service;
	static String url;

	@BeforeClass
	public static void start() throws Exception {
		service = DataService.start(0, Paths.get("stubs/data/web"));
		url = "http://127.0.0.1:" + service.getAddress().getPort() + "/sales";
		AppDatabase.addWebServiceElement(4201, "analyst", "plum-42");
	}

	@AfterClass
	public static void stop() {
		service.stop(0);
	}

	static Cli run(String... args) throws Exception {
		return Cli.run(null, AppDatabase.OPTIONS, "com.pelvirex.collector.standalone.WebServiceCollector", args);
	}

	@Test
	public void userAndPassword() throws Exception {
		Cli cli = run("-l", url, "-u", "analyst", "-p", "plum-42", "-v", "{\"region\":\"south\"}");
		assertTrue(cli.out, cli.out.endsWith("\"data\":[[2,\"south\",20.25,\"2024-02-03\"]]}\n"));
	}

	@Test
	public void credentialsOfAnElement() throws Exception {
		Cli cli = run("-l", url, "-d", "4201", "-v", "{\"region\":\"east\"}");
		assertTrue(cli.out, cli.out.endsWith("\"data\":[[4,\"east\",null,null]]}\n"));
		assertEquals("{\"error\":\"Can't find web service credentials for id = 4299\"}\n", run("-l", url, "-d", "4299").out);
	}

	@Test
	public void needsUserOrElement() throws Exception {
		Cli cli = run("-l", url);
		assertEquals(1, cli.exitCode);
		assertTrue(cli.err.contains("Either a username or a web service credentials id is required."));
	}
}
