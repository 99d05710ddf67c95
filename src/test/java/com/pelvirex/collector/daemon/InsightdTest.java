package com.pelvirex.collector.daemon;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.Cli;
import com.pelvirex.util.Config;

import stubs.ReportingServer;

/**
 * insightd against the reporting-server stand-in on 127.0.0.1: jobs run by the dispatcher, the claim rules,
 * and start / stop / restart of bin/insightd's main class in its own JVM.
 */
public class InsightdTest {
	static final String MAIN = "com.pelvirex.collector.daemon.Main";
	static File dir;
	static File jobs;
	static File results;
	static File config;
	static ReportingServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("insightd").toFile();
		jobs = new File(dir, "jobs");
		results = new File(dir, "results");
		jobs.mkdirs();
		config = new File(dir, "config.ini");
		Files.write(config.toPath(), "[parameters]\nPollingInterval = 1\n[authentication]\nhostname = collector1\npassword = s3cret\n".getBytes(UTF_8));
		server = new ReportingServer(config, jobs, results, 0);
		Files.write(config.toPath(), ("requestURL = http://127.0.0.1:" + server.port() + "\n").getBytes(UTF_8),
				java.nio.file.StandardOpenOption.APPEND);
		// JobRunner builds its HttpManager from the dispatcher's config, as a started dispatcher sets it.
		WorkDispatcher.dcConfig = new Config(config.getPath());
		try (Connection pg = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/collector", "postgres", "");
				Statement statement = pg.createStatement()) {
			statement.execute("drop table if exists daemon_sales");
			statement.execute("create table daemon_sales (id int, region varchar(20), amount decimal(8,2))");
			statement.execute("insert into daemon_sales values (1, 'north', 10.50), (2, 'south', 20.25), (3, 'east', null)");
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static void queue(String id, String request) throws Exception {
		File written = new File(jobs, id + ".tmp");
		Files.write(written.toPath(), request.getBytes(UTF_8));
		Files.move(written.toPath(), new File(jobs, id + ".json").toPath());
	}

	static Properties awaitPost(String id) throws Exception {
		File post = new File(results, id + ".post");
		for (int i = 0; i < 600 && !post.exists(); i++) {
			Thread.sleep(100);
		}
		Properties properties = new Properties();
		try (Reader reader = new FileReader(post)) {
			properties.load(reader);
		}
		return properties;
	}

	static String result(Properties post) throws Exception {
		return new String(Files.readAllBytes(new File(results, post.getProperty("file")).toPath()), UTF_8);
	}

	/** Queues the jobs (id, request, id, request...), lets a dispatcher run them and gives their posts. */
	static List<Properties> dispatch(String... idsAndRequests) throws Exception {
		WorkDispatcher dispatcher = new WorkDispatcher(config.getPath());
		Thread thread = new Thread(dispatcher);
		thread.start();
		try {
			List<Properties> posts = new ArrayList<>();
			for (int i = 0; i < idsAndRequests.length; i += 2) {
				queue(idsAndRequests[i], idsAndRequests[i + 1]);
			}
			for (int i = 0; i < idsAndRequests.length; i += 2) {
				posts.add(awaitPost(idsAndRequests[i]));
			}
			return posts;
		} finally {
			dispatcher.setRunning(false);
			thread.join(10000);
		}
	}

	@Test
	public void jdbcJobResultIsPosted() throws Exception {
		Properties post = dispatch("sales", "{\"type\":\"jdbc\",\"uri\":\"jdbc:postgresql://127.0.0.1:5432/collector\",\"username\":\"postgres\","
				+ "\"query\":\"select id, region, amount from daemon_sales where id <= :max order by id\","
				+ "\"queryParams\":{\"max\":{\"type\":\"INTEGER\",\"value\":\"2\"}},\"pluginProperties\":{\"jdbcDriver\":\"org.postgresql.Driver\"}}").get(0);
		assertEquals("sales.json", post.getProperty("file"));
		assertEquals("dataset", post.getProperty("x-application-content-type"));
		assertNull(post.getProperty("status"));
		assertEquals("{\"header\":[{\"name\":\"id\",\"type\":\"INTEGER\"},{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"amount\",\"type\":\"DECIMAL\"}],"
				+ "\"data\":[[1,\"north\",10.50],[2,\"south\",20.25]]}", result(post));
		assertFalse(new File(jobs, "sales.json").exists());
		assertTrue(server.received().contains("PUT /job/sales?status=assigned 200"));
	}

	@Test
	public void dataCollectorInfoJobIsPosted() throws Exception {
		Properties post = dispatch("info", "{\"type\":\"system\",\"command\":\"getDataCollectorInfo\"}").get(0);
		JsonObject info = new JsonParser().parse(result(post)).getAsJsonObject();
		assertTrue(info.get("includedJDBCDrivers").toString().contains("\"org.postgresql.Driver\""));
		assertTrue(info.get("pluginsInfo").toString().contains("{\"pluginName\":\"jdbc\"}"));
		assertEquals("{\"hostname\":\"collector1\",\"password\":\"s3cret\",\"requestURL\":\"http://127.0.0.1:" + server.port() + "\"}",
				info.get("remoteDataCollectorInfo").toString());
	}

	@Test
	public void failuresArePostedWithStatusFailure() throws Exception {
		List<Properties> posts = dispatch("norequest", "[1, 2]", "noplugin", "{\"type\":\"nosuch\",\"query\":\"x\"}");
		assertEquals("FAILURE", posts.get(0).getProperty("status"));
		assertEquals("Fatal error, message - norequest.json holds no request object", posts.get(0).getProperty("error"));
		assertEquals("FAILURE", posts.get(1).getProperty("status"));
		assertEquals("No suitable query plugin found for 'nosuch'", posts.get(1).getProperty("error"));
		assertEquals("{\"error\":\"No suitable query plugin found for 'nosuch'\"}", result(posts.get(1)));
	}

	@Test
	public void claimConflictSkipsNewJobAndRerunsAssignedOne() throws Exception {
		queue("taken", "{\"type\":\"system\",\"command\":\"getDataCollectorInfo\"}");
		Job job = Job.fromJson("{\"jobId\":\"taken\",\"jobURI\":\"http://127.0.0.1:" + server.port() + "/job/taken/result\"}");
		assertEquals(200, new HttpManager(WorkDispatcher.dcConfig).putJob(job));
		new JobRunner(job, DispatchType.NEW).run();
		assertFalse(server.received().contains("GET /job/taken 200"));
		assertFalse(new File(results, "taken.post").exists());
		new JobRunner(job, DispatchType.ASSIGNED).run();
		assertEquals("taken.json", awaitPost("taken").getProperty("file"));
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static FutureTask<Cli> insightd(String... args) {
		FutureTask<Cli> run = new FutureTask<>(() -> Cli.run(null, new ArrayList<>(), MAIN, args));
		new Thread(run).start();
		return run;
	}

	/** Waits until the stand-in has had a job poll after the given count of requests. */
	static void awaitPoll(int from) throws Exception {
		for (int i = 0; i < 600 && !server.received().subList(from, server.received().size()).contains("GET /jobs/new 200"); i++) {
			Thread.sleep(100);
		}
		assertTrue(server.received().subList(from, server.received().size()).contains("GET /jobs/new 200"));
	}

	@Test
	public void startStopAndRestartThroughControlPort() throws Exception {
		String port = String.valueOf(freePort());
		int before = server.received().size();
		FutureTask<Cli> first = insightd("start", "-f", config.getPath(), "-c", port);
		awaitPoll(before);
		assertTrue(server.received().subList(before, server.received().size()).contains("POST /heartbeat 200"));
		FutureTask<Cli> second = insightd("restart", "-f", config.getPath(), "-c", port);
		assertEquals(0, first.get(60, TimeUnit.SECONDS).exitCode);
		awaitPoll(server.received().size());
		Cli stop = Cli.run(null, new ArrayList<>(), MAIN, "stop", "-f", config.getPath(), "-c", port);
		assertEquals("", stop.out);
		Cli restarted = second.get(60, TimeUnit.SECONDS);
		assertEquals(0, restarted.exitCode);
		assertFalse(restarted.out.contains("already running"));
		assertTrue(Cli.run(null, new ArrayList<>(), MAIN, "stop", "-f", config.getPath(), "-c", port).out
				.contains("can not be stopped because it is not currently running"));
	}

	@Test
	public void startEndsOnRefusedPasswordAndOnNewConfig() throws Exception {
		File wrong = new File(dir, "wrong.ini");
		Files.write(wrong.toPath(), new String(Files.readAllBytes(config.toPath()), UTF_8).replace("s3cret", "wrong").getBytes(UTF_8));
		int before = server.received().size();
		Cli refused = Cli.run(null, new ArrayList<>(), MAIN, "start", "-f", wrong.getPath(), "-c", String.valueOf(freePort()));
		assertTrue(refused.err.contains("could not be started because it could not connect"));
		assertTrue(server.received().subList(before, server.received().size()).contains("POST /heartbeat 401"));
		assertFalse(server.received().subList(before, server.received().size()).contains("POST /heartbeat 200"));

		File created = new File(dir, "new/conf/config.ini");
		Cli fresh = Cli.run(null, new ArrayList<>(), MAIN, "start", "-f", created.getPath(), "-c", String.valueOf(freePort()));
		assertTrue(fresh.out.contains("New config.ini file is created in " + created.getParent() + " directory."));
		assertTrue(new String(Files.readAllBytes(created.toPath()), UTF_8).contains("requestURL = server.example"));
	}
}
