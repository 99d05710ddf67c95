/*
 * Locates Selenium driver executables for the current operating system. One instance is chosen
 * during class initialization: a Windows or a Unix subclass. Each subclass takes a driver path
 * from an environment variable, or else builds a bundled path under the directory that
 * FileUtils.getPathToJar reports for this class. getSeleniumDriverExecutable picks the driver by
 * type, rejects a blank path and returns the path in absolute form.
 */
package com.pelvirex.util.env;

import com.pelvirex.collector.plugin.settings.selenium.SeleniumDriverType;
import com.pelvirex.util.FileUtils;
import com.pelvirex.util.StringUtils;

import java.io.File;

import org.apache.commons.lang3.SystemUtils;

public abstract class MIEnvironment {
	protected final static String PHANTOM_JS_VARIABLE = "PHANTOMJS_DRIVER";
	protected final static String CHROME_DRIVER_VARIABLE = "CHROME_DRIVER";
	protected final static String WIN_PHANTOMJS_PATH = "thirdparty\\phantomjs.exe";
	protected final static String UNIX_PHANTOMJS_PATH = "third_party/phantomjs/phantomjs";
	protected final static String WIN_CHROME_DRIVER_PATH = "thirdparty\\chromedriver.exe";
	protected final static String UNIX_CHROME_DRIVER_PATH = "third_party/chromedriver/chromedriver";
	/**
	 * Created once during class initialization and returned by get().
	 */
	protected static MIEnvironment environment = initEnvironment();


	protected static MIEnvironment initEnvironment()
	{
		return SystemUtils.IS_OS_WINDOWS ? new WinMIEnvironment() : new UnixMIEnvironment();
	}

	public static MIEnvironment get()
	{
		return environment;
	}

	public abstract String getChromeDriverExecutable();

	public abstract String getPhantomJSExecutable();

	public String getSeleniumDriverExecutable(SeleniumDriverType type)
	{
		return getSeleniumDriverExecutable(type, false);
	}

	public String getSeleniumDriverExecutable(SeleniumDriverType type, boolean checkExecutable)
	{
		String path = null;
		// Any type other than PHANTOM_JS or CHROMIUM leaves path null, which the blank check below
		// turns into an IllegalArgumentException.
		switch(type){
			case PHANTOM_JS: path = getPhantomJSExecutable(); break;
			case CHROMIUM: path = getChromeDriverExecutable(); break;
			default:
		}

		if (StringUtils.isNullOrWhitespace(path)) {
			throw new IllegalArgumentException("Path to driver executable not found");
		}

		File pathFile = new File(path);

		// The one-argument overload passes false, so by default the path is returned without
		// checking the file.
		if (checkExecutable) {
			FileUtils.checkExecutable(pathFile);
		}
		return pathFile.getAbsolutePath();
	}

	public static boolean hasVariable(String variable)
	{
		// A variable holding only whitespace counts as absent, so getVariable falls back to its
		// default value.
		return !StringUtils.isNullOrWhitespace(System.getenv(variable));
	}

	public static String getVariable(String variable)
	{
		return getVariable(variable, null);
	}

	public static String getVariable(String variable, String defaultValue)
	{
		return hasVariable(variable) ? System.getenv(variable) : defaultValue;
	}

	/**
	 * Uses backslash paths under thirdparty, while the Unix variant uses slash paths under
	 * third_party with a subfolder per driver.
	 */
	static class WinMIEnvironment extends MIEnvironment {

		@Override
		public String getChromeDriverExecutable() {
			// The fallback path is computed even when CHROME_DRIVER is set, so getPathToJar runs
			// on every call.
			return getVariable(CHROME_DRIVER_VARIABLE, new File(FileUtils.getPathToJar(MIEnvironment.class), WIN_CHROME_DRIVER_PATH).getAbsolutePath());
		}

		@Override
		public String getPhantomJSExecutable() {
			return getVariable(PHANTOM_JS_VARIABLE, new File(FileUtils.getPathToJar(MIEnvironment.class), WIN_PHANTOMJS_PATH).getAbsolutePath());
		}
	}

	static class UnixMIEnvironment extends MIEnvironment {


		@Override
		public String getChromeDriverExecutable() {
			return getVariable(CHROME_DRIVER_VARIABLE, new File(FileUtils.getPathToJar(MIEnvironment.class), UNIX_CHROME_DRIVER_PATH).getAbsolutePath());
		}

		@Override
		public String getPhantomJSExecutable() {
			return getVariable(PHANTOM_JS_VARIABLE, new File(FileUtils.getPathToJar(MIEnvironment.class), UNIX_PHANTOMJS_PATH).getAbsolutePath());
		}

	}
}
