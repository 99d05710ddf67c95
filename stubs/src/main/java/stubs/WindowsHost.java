package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Stand-in for a Windows host, for the parts of the collector that run an outside program only on Windows (the
 * powerbi-poc plugin's OLE DB connector). Given to the JVM as an agent (-javaagent:windows-host.jar, a jar that
 * holds only the manifest naming this class, written by {@link #writeAgentJar}), it runs before the main class:
 * it first has the JDK set up the classes that pick their platform once from os.name and know only Unix names
 * here (the process launcher, the socket options, the port ranges), and then sets os.name to a Windows name, so
 * that the code's own OS checks see Windows while programs and sockets still work the Unix way. Setting -Dos.name
 * on the command line instead breaks the process launcher.
 */
public class WindowsHost {

	public static void premain(String args) throws Exception {
		new ProcessBuilder("true").start().waitFor();
		Class.forName("jdk.net.ExtendedSocketOptions");
		Class.forName("sun.net.PortConfig");
		System.setProperty("os.name", "Windows 10");
	}

	public static File writeAgentJar(File dir) throws IOException {
		File jar = new File(dir, "windows-host.jar");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(new Attributes.Name("Premain-Class"), WindowsHost.class.getName());
		new JarOutputStream(new FileOutputStream(jar), manifest).close();
		return jar;
	}
}
