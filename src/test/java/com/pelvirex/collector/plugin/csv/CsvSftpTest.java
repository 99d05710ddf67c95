package com.pelvirex.collector.plugin.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.google.gson.JsonObject;
import com.jcraft.jsch.JSch;

/**
 * data-collector's csv jobs over SFTP, against Apache MINA SSHD on 127.0.0.1 with the old algorithms
 * that the plugin's SSH library speaks. The collector runs with its own user.home, whose
 * .ssh/known_hosts holds the server's key.
 */
public class CsvSftpTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	static SshServer sshd;
	static File home;
	static File userKey;

	@BeforeClass
	public static void startSshd() throws Exception {
		File served = folder.newFolder("served");
		File data = new File(served, "data/sub");
		data.mkdirs();
		Files.write(new File(data.getParentFile(), "sales.csv").toPath(), CsvPluginTest.SALES.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "people.csv").toPath(), "name,age\nann,31\nbob,45\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(data, "notes.txt").toPath(), "not a table\n".getBytes(StandardCharsets.UTF_8));

		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(folder.getRoot(), "host.ser").toPath());
		hostKey.setAlgorithm("RSA");
		sshd.setKeyPairProvider(hostKey);
		sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, Arrays.asList(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX));
		sshd.setCipherFactories(Arrays.asList(BuiltinCiphers.tripledescbc, BuiltinCiphers.blowfishcbc));
		sshd.setMacFactories(Arrays.asList(BuiltinMacs.hmacsha1, BuiltinMacs.hmacmd5));
		sshd.setSignatureFactories(Arrays.asList(BuiltinSignatures.rsa));
		sshd.setPasswordAuthenticator((user, password, session) -> user.equals("csv") && password.equals("secret"));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(served.toPath()));
		sshd.start();

		home = folder.newFolder("home");
		new File(home, ".ssh").mkdir();
		KeyPair pair = hostKey.loadKeys(null).iterator().next();
		String key = PublicKeyEntry.toString(pair.getPublic());
		Files.write(new File(home, ".ssh/known_hosts").toPath(),
				("127.0.0.1 " + key + "\n[127.0.0.1]:" + sshd.getPort() + " " + key + "\n").getBytes(StandardCharsets.UTF_8));
		userKey = new File(home, "id_rsa");
		com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA).writePrivateKey(userKey.getPath());
	}

	@AfterClass
	public static void stopSshd() throws Exception {
		sshd.stop();
	}

	static JsonObject run(String command, JsonObject params, String query) throws Exception {
		return CsvPluginTest.run(Arrays.asList("-Duser.home=" + home), command, params, query);
	}

	static JsonObject params(String... keysAndValues) {
		JsonObject params = CsvPluginTest.params("sftp://127.0.0.1:" + sshd.getPort() + "/data", "pathToSSH", userKey.getPath(),
				"username", "csv", "password", "secret");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			params.addProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return params;
	}

	@Test
	public void testConnectionGivesServerVersion() throws Exception {
		String version = run("testConnection", params(), null).getAsJsonObject("serverInfo").get("version").getAsString();
		assertTrue(version, version.startsWith("SSH-2.0-"));
		assertTrue(run("testConnection", params("password", "wrong"), null).get("error").getAsString().startsWith("connection failed"));
	}

	@Test
	public void getObjectsListsCsvFilesUnderRoot() throws Exception {
		String ids = "ftp://127.0.0.1:" + sshd.getPort() + "/data";
		assertEquals(Arrays.asList(ids + "/sales.csv sales.csv", ids + "/sub/people.csv people.csv"),
				CsvPluginTest.reports(run("getObjects", params(), null)));
	}

	@Test
	public void listedReportIsReadBack() throws Exception {
		String id = "ftp://127.0.0.1:" + sshd.getPort() + "/data/sales.csv";
		assertEquals("region", run("getSchema", params("external_report_id", id), null).getAsJsonArray("header").get(0)
				.getAsJsonObject().get("name").getAsString());
		assertEquals(CsvPluginTest.QUERY_ROWS, run("query", params("external_report_id", id), CsvPluginTest.QUERY).get("data").toString());
	}
}
