/*
 * Gathers descriptive facts about the running collector: the build version from a classpath
 * properties resource, a name and version for each plugin class found by classpath scanning, and
 * the JDBC driver classes reported by DriverSleuth. The methods share no state apart from the
 * scanner, which is built once when the class loads.
 */
package com.pelvirex.collector.plugin.system;

import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.PluginInfo;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.util.DriverSleuth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;

public class DataCollectorInfoManager {

	/**
	 * Scans only the "com.pelvirex" package; plugin classes outside it are never listed.
	 */
	private static final Reflections REFLECTIONS = new Reflections(
			"com.pelvirex", new Scanner[0]);

	/**
	 * Reads build.version from META-INF/build.properties through the context class loader; a
	 * missing resource or missing key gives null, not an exception.
	 */
	public String getDataCollectorVersion() throws Exception {

		Properties properties = new Properties();
		InputStream propStream = Thread.currentThread()
				.getContextClassLoader()
				.getResourceAsStream("META-INF/build.properties");
		
	
		if (propStream != null) {
		    try {
		        properties.load(propStream);
		    } finally {
		        propStream.close();
		    }
		}
		return properties.getProperty("build.version");
	}
	
	public List<PluginInfo> getDataCollectorPluginsInfo() {
		List<PluginInfo> pluginInfo = new ArrayList<>();
		
		Set<Class<? extends QueryPlugin>> plugins = REFLECTIONS
			    .getSubTypesOf(QueryPlugin.class);
		Set<Class<? extends MIPlugin>> pluginsV2 = REFLECTIONS
			    .getSubTypesOf(MIPlugin.class);
		
		for (Class<?> clazz : plugins) {
			String pluginName = clazz.getAnnotation(Plugin.class).value();
			String version = clazz.getPackage().getImplementationVersion();
			
			pluginInfo.add(new PluginInfo(pluginName, version));				
		}
		
		for (Class<?> clazz : pluginsV2) {
			String pluginName = clazz.getAnnotation(Plugin.class).value();
			String version = clazz.getPackage().getImplementationVersion();
			
			pluginInfo.add(new PluginInfo(pluginName, version));				
		}
		
		return pluginInfo;
	}

	public List<String> getDataCollectorJDBCDrivers() throws IOException, ClassNotFoundException {
		return DriverSleuth.getDriverClassesInPath();
	}

}
