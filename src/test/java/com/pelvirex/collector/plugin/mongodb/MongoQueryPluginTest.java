package com.pelvirex.collector.plugin.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;

import de.bwaldvogel.mongo.MongoServer;
import stubs.MongoHost;

/**
 * The mongodb plugin's query job through its Main and data-collector, against the MongoDB stand-in seeded with
 * stubs/data/mongodb and the mongo shell stand-in stubs/bin/mongo.
 */
public class MongoQueryPluginTest {
	static MongoServer server;
	static JsonObject connection = new JsonObject();

	@BeforeClass
	public static void start() throws Exception {
		server = MongoHost.start(0, new File("stubs/data/mongodb"));
		connection.addProperty("uri", "127.0.0.1:" + server.getLocalAddress().getPort() + "/shop");
		connection.addProperty("mongo.executable.path", new File("stubs/bin/mongo").getAbsolutePath());
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	static JsonObject main(String query) throws Exception {
		JsonObject request = new JsonObject();
		request.addProperty("query", query);
		Cli cli = Cli.run(null, new ArrayList<>(), Main.class.getName(), "-p", connection.toString(), "-q", request.toString());
		return cli.json();
	}

	@Test
	public void findWithAConditionGivesTheMatchingDocuments() throws Exception {
		JsonObject result = main("db.orders.find({qty: {$gt: 4}})");
		assertEquals("[{\"name\":\"item\",\"type\":\"TEXT\"},{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"qty\",\"type\":\"DECIMAL\"},"
				+ "{\"name\":\"price\",\"type\":\"DECIMAL\"},{\"name\":\"paid\",\"type\":\"STRING\"},{\"name\":\"ordered\",\"type\":\"DATE\"}]",
				result.get("header").toString());
		assertEquals("[[\"apple\",\"north\",5.0,1.25,true,\"2024-01-02 10:00:00\"],[\"plum\",\"north\",12.0,0.5,true,\"2024-02-11 16:45:00\"],"
				+ "[\"apple\",\"south\",7.0,1.25,true,\"2024-02-20 12:00:00\"]]", result.get("data").toString());
	}

	@Test
	public void aggregateGivesTheGroupedRows() throws Exception {
		JsonObject result = main("db.orders.aggregate([{$group: {_id: '$region', total: {$sum: '$qty'}}}, {$sort: {_id: 1}}])");
		assertEquals("[[\"east\",1.0],[\"north\",17.0],[\"south\",9.0]]", result.get("data").toString());
	}

	@Test
	public void missingCollectionGivesAnEmptyResultAndABadQueryAnError() throws Exception {
		assertEquals("{\"header\":[],\"data\":[]}", main("db.nosuch.find({})").toString());
		assertTrue(main("db.orders.find({$nosuch: 1})").get("error").getAsString().contains("unknown top level operator: $nosuch"));
	}

	@Test
	public void dataCollectorBindsTheQueryVariables() throws Exception {
		JsonObject request = new JsonObject();
		request.addProperty("type", "mongodb");
		request.addProperty("uri", connection.get("uri").getAsString());
		request.addProperty("query", "db.orders.find({region: :region, paid: true}, {_id: 0, item: 1, qty: 1})");
		request.add("queryParams", new JsonParser().parse("{\"region\":{\"type\":\"TEXT\",\"value\":\"south\"}}"));
		request.add("pluginProperties", connection);
		Cli cli = Cli.dataCollector("-q", request.toString());
		assertEquals("[[\"apple\",7.0]]", new JsonParser().parse(cli.out).getAsJsonObject().get("data").toString());
	}
}
