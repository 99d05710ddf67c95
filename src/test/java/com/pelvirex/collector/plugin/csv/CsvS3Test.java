package com.pelvirex.collector.plugin.csv;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;

/**
 * data-collector's csv jobs over S3, against s3rver (npm, installed by scripts/services.sh) serving
 * TLS on 127.0.0.1:443. The plugin's S3 client always calls https://[bucket.]s3.amazonaws.com, so
 * the collector runs with a hosts file that points those names at 127.0.0.1 and a trust store
 * holding s3rver's certificate.
 */
public class CsvS3Test {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static Process s3rver;
	static List<String> jvmOptions;

	static void exec(String... command) throws Exception {
		assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeClass
	public static void startS3rver() throws Exception {
		File dir = folder.getRoot();
		exec("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=s3.amazonaws.com",
				"-addext", "subjectAltName=DNS:s3.amazonaws.com,DNS:*.s3.amazonaws.com,IP:127.0.0.1",
				"-keyout", dir + "/key.pem", "-out", dir + "/cert.pem");
		exec(System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", "s3rver", "-file", dir + "/cert.pem",
				"-keystore", dir + "/trust.p12", "-storetype", "PKCS12", "-storepass", "changeit");
		Files.write(new File(dir, "hosts").toPath(), "127.0.0.1 s3.amazonaws.com\n127.0.0.1 csv-data.s3.amazonaws.com\n".getBytes(StandardCharsets.UTF_8));
		jvmOptions = Arrays.asList("-Djdk.net.hosts.file=" + dir + "/hosts", "-Djavax.net.ssl.trustStore=" + dir + "/trust.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit");

		s3rver = new ProcessBuilder("s3rver", "-d", dir + "/store", "-a", "127.0.0.1", "-p", "443", "--key", dir + "/key.pem",
				"--cert", dir + "/cert.pem", "--configure-bucket", "csv-data", "--configure-bucket", "other").inheritIO().start();
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				break;
			} catch (Exception e) {
				if (i == 100 || !s3rver.isAlive()) {
					throw new IllegalStateException("s3rver did not start on 127.0.0.1:443", e);
				}
				Thread.sleep(200);
			}
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir + "/trust.p12")) {
			trust.load(in, "changeit".toCharArray());
		}
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trust);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trustManagers.getTrustManagers(), null);
		put(tls, "csv-data/reports/sales.csv", CsvPluginTest.SALES);
		put(tls, "csv-data/reports/sub/people.csv", "name,age\nann,31\nbob,45\n");
		put(tls, "csv-data/old/sales.csv", "region\nwest\n");
	}

	/** Stores an object the way any S3 client would, with a PUT to its path. */
	static void put(SSLContext tls, String path, String content) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://127.0.0.1:443/" + path).openConnection();
		connection.setSSLSocketFactory(tls.getSocketFactory());
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
	}

	@AfterClass
	public static void stopS3rver() throws Exception {
		s3rver.destroy();
		s3rver.waitFor();
	}

	static JsonObject run(String command, String rootLocation, String reportId, String query) throws Exception {
		JsonObject params = CsvPluginTest.params(rootLocation, "username", "S3RVER", "password", "S3RVER");
		if (reportId != null) {
			params.addProperty("external_report_id", reportId);
		}
		return CsvPluginTest.run(jvmOptions, command, params, query);
	}

	@Test
	public void testConnectionGivesRegionAndChecksBucket() throws Exception {
		assertEquals("{\"serverInfo\":{\"region\":\"us-east-1\"}}", run("testConnection", "s3://csv-data", null, null).toString());
		assertEquals("Test connection failed, bucket nosuch does not exist", run("testConnection", "s3://nosuch", null, null).get("error").getAsString());
	}

	@Test
	public void getObjectsListsKeysUnderPrefix() throws Exception {
		assertEquals(Arrays.asList("s3://csv-data/reports/sales.csv reports/sales.csv", "s3://csv-data/reports/sub/people.csv reports/sub/people.csv"),
				CsvPluginTest.reports(run("getObjects", "s3://csv-data/reports", null, null)));
	}

	@Test
	public void getSchemaAndQueryOfAnObject() throws Exception {
		String id = "s3://csv-data/reports/sales.csv";
		assertEquals("region", run("getSchema", "s3://csv-data", id, null).getAsJsonArray("header").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(CsvPluginTest.QUERY_ROWS, run("query", "s3://csv-data", id, CsvPluginTest.QUERY).get("data").toString());
	}
}
