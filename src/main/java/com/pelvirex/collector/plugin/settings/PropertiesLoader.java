/*
 * Reads plugin configuration into ini4j Options from streams, files, strings or a plugin's bundled
 * resources. Every loader goes through load(InputStream), which doubles backslashes before parsing
 * and adds imageSize=true when both image dimensions are set. The plugin loaders find the plugin's
 * name, then read either a bundled resource named after it with .conf.default or a file with .conf
 * beside its jar. The V2 variants get the name from PluginResolver instead of creating the plugin.
 * Read failures are logged and give null, while a null stream gives empty Options.
 */
package com.pelvirex.collector.plugin.settings;

import com.pelvirex.collector.plugin.QueryPlugin;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.reflection.PluginResolver;
import com.pelvirex.util.FileUtils;
import com.pelvirex.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.ini4j.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesLoader {

	private static Logger logger = LoggerFactory.getLogger(PropertiesLoader.class);

	private PropertiesLoader() {
	}

	/**
	 * Does not close the stream, so callers own it; returns empty Options for a null stream but
	 * null when reading fails, so callers must handle both.
	 */
	public static Options load(InputStream input) {

		if (input == null) {
			logger.warn("Config stream is null.");
			return new Options();
		}

		Options res = new Options();

		try {
			String propertiesString = IOUtils.toString(input);

			// Each backslash is doubled so it stays literal through ini4j's escape handling,
			// letting a path such as C:\data survive parsing.
			propertiesString = propertiesString.replace("\\", "\\\\");

			res.load(new StringReader(propertiesString));
		} catch (IOException e) {
			logger.warn("Can't load properties from stream: {}", e.getMessage());
			return null;
		}
		
		logger.debug("Loaded props.: {}", res.keySet());

		// Adds the imageSize key that PluginSettings declares on its useImageSize field.
		if (res.keySet().contains("image_height") && res.keySet().contains("image_width")) {
			res.put("imageSize", "true");
		}

		return res;
	}

	public static Options load(File file) {
		// A missing or unreadable file gives null; try-with-resources closes the stream even when
		// load fails.
		try (FileInputStream fis = new FileInputStream(file)) {
			return load(fis);
		} catch (IOException e) {
			logger.warn("Can't load properties from file: {}", e.getMessage());
			return null;
		}
	}

	public static Options load(String pathToFile) {
		try (FileInputStream fis = new FileInputStream(pathToFile)) {
			return load(fis);
		} catch (IOException e) {
			logger.warn("Can't load properties from file: {}", e.getMessage());
			return null;
		}
	}

	public static Options loadInternalPluginProperties(Class<? extends QueryPlugin> clazz) {
		String pluginName;
		try {
			// Creates a throwaway plugin through its no-argument constructor only to read its
			// name; the leading slash in the path makes the resource lookup absolute on the class
			// path.
			pluginName = clazz.newInstance().getPluginName();
		} catch (InstantiationException | IllegalAccessException e1) {
			logger.warn("Error while loading internal config.");
			return null;
		}

		String pathToConfig = String.format("/%s.conf.default", pluginName);

		InputStream is = getInternalConfigStream(clazz, pathToConfig);

		if (is == null) {
			logger.warn("Default config not found in jar.");
			return null;
		}

		try {
			return load(is);
		} finally {
			// This method opened the stream, and load leaves it open, so it is closed here.
			IOUtils.closeQuietly(is);
		}
	}
	
	public static Options loadExternalPluginProperties(Class<? extends QueryPlugin> clazz) {
		String pluginName;
		try {
			pluginName = clazz.newInstance().getPluginName();
		} catch (InstantiationException | IllegalAccessException e1) {
			logger.warn("Error while loading external config.");
			return null;
		}

		String pathToConfig = String.format("%s/%s.conf", FileUtils.getPathToJar(clazz), pluginName);

		return load(pathToConfig);
	}
	
	public static Options loadInternalPluginPropertiesV2(Class<? extends MIPlugin> clazz) {
		String pluginName = PluginResolver.getPluginName(clazz);

		String pathToConfig = String.format("/%s.conf.default", pluginName);

		InputStream is = getInternalConfigStream(clazz, pathToConfig);

		if (is == null) {
			logger.warn("Default config not found in jar.");
			return null;
		}

		try {
			return load(is);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	public static Options loadExternalPluginPropertiesV2(Class<? extends MIPlugin> clazz) {
		String pluginName = PluginResolver.getPluginName(clazz);

		String pathToConfig = String.format("%s/%s.conf", FileUtils.getPathToJar(clazz), pluginName);

		return load(pathToConfig);
	}

	private static InputStream getInternalConfigStream(Class<?> clazz, String fileName) {
		InputStream is = clazz.getResourceAsStream(fileName);

		return is;
	}

	public static Options loadFromString(String props) {
		// A null string reaches load as a null stream and so gives empty Options; the bytes use
		// the platform charset, the same one IOUtils.toString reads them back with.
		ByteArrayInputStream bais = props != null ? new ByteArrayInputStream(props.getBytes()) : null;

		return load(bais);
	}

	@Deprecated
	public static String getPathToJar(Class<?> clazz) {

		String jarPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
		File jarFile = new File(jarPath);

		File curDir = jarFile.getParentFile();

		String jarLocation = curDir.getAbsolutePath();

		try {
			// Decodes URL escapes in the jar's directory path, so %20 becomes a space; the working
			// directory below is only logged.
			jarLocation = URLDecoder.decode(jarLocation, Charset.defaultCharset().name());
		} catch (UnsupportedEncodingException e) {
			logger.error("Unsupported Encoding.");
		}

		logger.debug("Jar dir: {}", jarLocation);

		File workingDir = Paths.get(".").toFile();

		logger.debug("Working dir: {}", workingDir);

		return jarLocation;
	}
	
	/**
	 * Finds properties which start with specified prefix and returns them in new properties object.
	 * Properties with given prefix but without any keys will be skipped.
	 */
	public static Options filterByPrefix(Options props, String prefix) {
		Options res = new Options();

		for(String key : props.keySet()) {
			// Prefix matching ignores case and the rest of the key is trimmed: with prefix db.,
			// the key DB. user becomes user.
			if (StringUtils.startsWithIgnoreCase(key, prefix)) {
				String newKey = StringUtils.removeStartIgnoreCase(key, prefix).trim();
				
				if(StringUtils.isNullOrWhitespace(newKey)) {
					logger.debug("Property with prefix '{}' has no key. Skipped", prefix);
					continue;
				}
				
				res.put(newKey, props.get(key));
			}
		}
		
		return res;
	}
}
