package com.pelvirex.collector.plugin.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvirex.collector.Cli;
import com.sun.net.httpserver.HttpServer;

/**
 * data-collector's csv jobs over local files, HTTP (the JDK's server) and FTP/FTPS (Apache
 * FtpServer), all on 127.0.0.1.
 */
public class CsvPluginTest {
	static final String SALES = "region,product,amount\nnorth,tea,10.5\nsouth,tea,4.25\nnorth,coffee,18\neast,cake,7\n";
	static final String QUERY = "fields=region,amount\nfilter=amount>5\nsort=amount desc";
	static final String QUERY_ROWS = "[[\"north\",18.0],[\"north\",10.5],[\"east\",7.0]]";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static File data;
	static HttpServer http;
	static FtpServer ftp;
	static int ftpPort;
	static int ftpsPort;

	@BeforeClass
	public static void startServers() throws Exception {
		data = folder.newFolder("data");
		new File(data, "sub").mkdir();
		Files.write(new File(data, "sales.csv").toPath(), SALES.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "sub/people.csv").toPath(), "name,age\nann,31\nbob,45\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "notes.txt").toPath(), "not a table\n".getBytes(StandardCharsets.UTF_8));

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", exchange -> {
			File file = new File(folder.getRoot(), exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "no such file".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();

		File keystore = new File(folder.getRoot(), "ftps.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "ftps", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
				"-storepass", "secret12", "-keypass", "secret12").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystorePassword("secret12");
		ssl.setKeystoreType("PKCS12");

		FtpServerFactory server = new FtpServerFactory();
		ListenerFactory plain = new ListenerFactory();
		plain.setServerAddress("127.0.0.1");
		plain.setPort(0);
		server.addListener("default", plain.createListener());
		ListenerFactory implicitTls = new ListenerFactory();
		implicitTls.setServerAddress("127.0.0.1");
		implicitTls.setPort(0);
		implicitTls.setImplicitSsl(true);
		implicitTls.setSslConfiguration(ssl.createSslConfiguration());
		server.addListener("ftps", implicitTls.createListener());
		BaseUser user = new BaseUser();
		user.setName("csv");
		user.setPassword("secret");
		user.setHomeDirectory(folder.getRoot().getPath());
		user.setAuthorities(Arrays.asList(new WritePermission()));
		server.getUserManager().save(user);
		ftp = server.createServer();
		ftp.start();
		Listener listener = server.getListener("default");
		ftpPort = listener.getPort();
		ftpsPort = server.getListener("ftps").getPort();
	}

	@AfterClass
	public static void stopServers() {
		http.stop(0);
		ftp.stop();
	}

	static JsonObject params(String rootLocation, String... keysAndValues) {
		JsonObject params = new JsonObject();
		params.addProperty("rootLocation", rootLocation);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	static JsonObject run(String command, JsonObject params, String query) throws Exception {
		return run(new ArrayList<>(), command, params, query);
	}

	/** Runs data-collector in a JVM with these options, as its launcher does with JAVA_OPTS. */
	static JsonObject run(List<String> jvmOptions, String command, JsonObject params, String query) throws Exception {
		JsonObject request = new JsonObject();
		request.addProperty("type", "csv");
		request.addProperty("command", command);
		request.add("connectionParams", params);
		if (query != null) {
			request.addProperty("query", query);
		}
		Cli cli = Cli.run(null, jvmOptions, "com.pelvirex.collector.standalone.DataCollector", "-q", request.toString());
		return cli.json();
	}

	/** The ids of the listed reports, sorted, each with its name. */
	static List<String> reports(JsonObject list) {
		List<String> reports = new ArrayList<>();
		for (JsonElement report : list.getAsJsonArray("data")) {
			reports.add(report.getAsJsonObject().get("id").getAsString() + " " + report.getAsJsonObject().get("name").getAsString());
		}
		Collections.sort(reports);
		return reports;
	}

	JsonObject local(String... keysAndValues) {
		JsonObject params = params(data.getPath(), keysAndValues);
		params.addProperty("access_dirs", folder.getRoot().getPath());
		return params;
	}

	@Test
	public void localTestConnectionGivesSystem() throws Exception {
		assertEquals(System.getProperty("os.name"), run("testConnection", local(), null).getAsJsonObject("serverInfo").get("systemName").getAsString());
	}

	@Test
	public void localGetObjectsListsFilesUnderRootThroughFilter() throws Exception {
		assertEquals(Arrays.asList(data.getPath() + "/sales.csv sales.csv", data.getPath() + "/sub/people.csv people.csv"),
				reports(run("getObjects", local("file_filter", "*.csv"), null)));
	}

	@Test
	public void localGetSchema() throws Exception {
		assertEquals("[{\"name\":\"region\",\"type\":\"TEXT\"},{\"name\":\"product\",\"type\":\"TEXT\"},{\"name\":\"amount\",\"type\":\"DECIMAL\"}]",
				run("getSchema", local("external_report_id", data.getPath() + "/sales.csv"), null).get("header").toString());
	}

	@Test
	public void localQueryAppliesFieldsFilterAndSort() throws Exception {
		assertEquals(QUERY_ROWS, run("query", local("external_report_id", data.getPath() + "/sales.csv"), QUERY).get("data").toString());
	}

	@Test
	public void pathOutsideAccessDirsIsRefusedAndUnknownSchemeNamed() throws Exception {
		JsonObject outside = params(data.getPath(), "access_dirs", new File(data, "sub").getPath());
		assertEquals(true, run("getObjects", outside, null).get("error").getAsString().startsWith("you doesn't have access to this folder"));
		assertEquals("Unknown schema 'smb'", run("getObjects", params("smb://127.0.0.1/data"), null).get("error").getAsString());
		assertEquals("id of report is null or white space", run("query", local(), QUERY).get("error").getAsString());
	}

	@Test
	public void httpTestConnection() throws Exception {
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/data/sales.csv";
		assertEquals("{}", run("testConnection", params(url), null).toString());
		assertEquals("Cannot connect to remote server", run("testConnection", params(url + ".old"), null).get("error").getAsString());
	}

	@Test
	public void httpListedReportIsReadBack() throws Exception {
		String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/data/sales.csv";
		assertEquals(Arrays.asList(url + " sales.csv"), reports(run("getObjects", params(url), null)));
		assertEquals("[\"region\",\"product\",\"amount\"]", run("getSchema", params(url, "external_report_id", url), null)
				.getAsJsonArray("header").toString().replaceAll("\\{\"name\":(\"\\w+\"),\"type\":\"\\w+\"\\}", "$1"));
		assertEquals(QUERY_ROWS, run("query", params(url, "external_report_id", url), QUERY).get("data").toString());
	}

	@Test
	public void ftpTestConnectionGivesSystemName() throws Exception {
		JsonObject params = params("ftp://127.0.0.1:" + ftpPort + "/data", "username", "csv", "password", "secret");
		assertEquals("UNIX Type: Apache FtpServer", run("testConnection", params, null).getAsJsonObject("serverInfo").get("systemName").getAsString());
		params.addProperty("password", "wrong");
		assertEquals("login is failed", run("testConnection", params, null).get("error").getAsString());
	}

	@Test
	public void ftpListedReportsUnderRootPathAreReadBack() throws Exception {
		String root = "ftp://127.0.0.1:" + ftpPort + "/data";
		JsonObject params = params(root, "username", "csv", "password", "secret", "file_filter", "!people*");
		assertEquals(Arrays.asList(root + "/sales.csv sales.csv"), reports(run("getObjects", params, null)));
		params.addProperty("external_report_id", root + "/sub/people.csv");
		assertEquals("[[\"bob\",45],[\"ann\",31]]", run("query", params, "sort=age desc").get("data").toString());
		params.addProperty("external_report_id", root + "/sales.csv");
		assertEquals("region", run("getSchema", params, null).getAsJsonArray("header").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(QUERY_ROWS, run("query", params, QUERY).get("data").toString());
	}

	@Test
	public void ftpsWithImplicitTls() throws Exception {
		String root = "ftps://127.0.0.1:" + ftpsPort + "/data";
		JsonObject params = params(root, "username", "csv", "password", "secret");
		assertEquals("UNIX Type: Apache FtpServer", run("testConnection", params, null).getAsJsonObject("serverInfo").get("systemName").getAsString());
		assertEquals(Arrays.asList(root + "/sales.csv sales.csv", root + "/sub/people.csv people.csv"), reports(run("getObjects", params, null)));
		params.addProperty("external_report_id", root + "/sales.csv");
		assertEquals(QUERY_ROWS, run("query", params, QUERY).get("data").toString());
	}
}
