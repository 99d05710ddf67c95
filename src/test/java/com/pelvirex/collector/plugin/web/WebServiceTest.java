package com.pelvirex.collector.plugin.web;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.DataService;

/**
 * data-collector's webservice requests against the data service stand-in (user analyst, stubs/data/web).
 */
public class WebServiceTest {
	static HttpServer service;
	static String url;

	@BeforeClass
	public static void startService() throws Exception {
		service = DataService.start(0, Paths.get("stubs/data/web"));
		url = "http://127.0.0.1:" + service.getAddress().getPort() + "/sales";
	}

	@AfterClass
	public static void stopService() {
		service.stop(0);
	}

	static JsonObject query(String password, String extra) throws Exception {
		Cli cli = Cli.dataCollector("-q", "{\"type\":\"webservice\",\"username\":\"analyst\",\"password\":\"" + password + "\"," + extra + "}");
		return cli.json();
	}

	@Test
	public void rowsOfTheServiceForTheUrlAndFormParameters() throws Exception {
		JsonObject result = query("plum-42", "\"query\":\"" + url + "?region=:region\",\"queryParams\":{"
				+ "\"region\":{\"type\":\"TEXT\",\"value\":\"north\"},\"id\":{\"type\":\"INTEGER\",\"value\":\"3\"}}");
		assertEquals("[{\"name\":\"id\",\"type\":\"INTEGER\"},{\"name\":\"region\",\"type\":\"TEXT\"},"
				+ "{\"name\":\"amount\",\"type\":\"DECIMAL\"},{\"name\":\"sold\",\"type\":\"DATE\"}]", result.get("header").toString());
		assertEquals("[[3,\"north\",7.75,\"2024-03-04\"]]", result.get("data").toString());
	}

	@Test
	public void refusedCredentialsAndConnectionTest() throws Exception {
		assertEquals("Web query request failed with 401: Unauthorized",
				query("wrong", "\"query\":\"" + url + "\"").get("error").getAsString());
		assertEquals("{\"header\":[],\"data\":[]}",
				query("plum-42", "\"query\":\"" + url + "?region=x\",\"queryType\":\"CONNECTION_VALIDATION\"").toString());
	}
}
