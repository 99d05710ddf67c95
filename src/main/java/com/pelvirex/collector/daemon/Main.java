/*
 * Command-line starter that parses a start, stop or restart command plus options, asks Config to
 * create the config file, and then acts on the commands. A stop, including the stop half of
 * restart, is sent as a text line over a local socket to the instance already listening on the
 * port. A start runs a WorkDispatcher on a non-daemon thread and opens a daemon socket listener on
 * the same port, which stops that dispatcher when the stop text arrives. The dispatcher sits in a
 * static field so the listener's handler can reach it.
 */
package com.pelvirex.collector.daemon;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.pelvirex.util.Config;
import com.pelvirex.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.LoggerFactory;

/**
 * Console starter executable. For Linux or Windows environment.
 * 
 */
@Deprecated
public class Main {
	/**
	 * Parsed command-line state; without -f the config path is the computed default location, and
	 * without -c the port is 3024.
	 */
	private static class CmdOptions {
		private String configFile = DEFAULT_CONFIG_LOCATION;
		private Level level;
		private Integer port = 3024;
		private boolean stopRequired;
		private boolean startRequired;

		public CmdOptions() {
		}

		public String getConfigFile() {
			return configFile;
		}

		public void setConfigFile(String configFile) {
			this.configFile = configFile;
		}

		public Level getLogLevel() {
			return level;
		}

		public void setLogLevel(Level level) {
			this.level = level;
		}

		public Integer getPort() {
			return port;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public boolean isStopRequired() {
			return stopRequired;
		}

		public void setStopRequired(boolean stopRequired) {
			this.stopRequired = stopRequired;
		}

		public boolean isStartRequired() {
			return startRequired;
		}

		public void setStartRequired(boolean startRequired) {
			this.startRequired = startRequired;
		}

	}

	/**
	 * Computed once during class initialisation, before logger is assigned, so the method that
	 * computes it cannot log through logger.
	 */
	private static final String DEFAULT_CONFIG_LOCATION = getConfigFileDefaultLocation();
	private static final Logger logger = (Logger) LoggerFactory.getLogger(Main.class);
	private static final String START = "start";
	private static final String STOP = "stop";
	private static final String RESTART = "restart";
	/**
	 * Sender and listener must agree on this text; the listener compares it exactly against the
	 * line it reads, with the newline stripped.
	 */
	private static String STOP_REQUEST = "stopdispatcher";

	/**
	 * Set only when start is requested; the listener's handler reads it, so it must be assigned
	 * before waitForStopRequest starts the listener thread.
	 */
	private static WorkDispatcher dispatcher;

	public static void main(String[] args) throws IOException, ParseException {
		CmdOptions options = parseCLArgs(args);
		String configPath = options.getConfigFile();
		// Runs before any command, so both stop and start see the config file; start reads it
		// through WorkDispatcher.
		createConfig(configPath);
		/** If a stop command was entered. */
		if (options.isStopRequired())
			sendStopRequest(options.getPort());

		// For restart both flags are set: the stop above blocks until the old listener closes, and
		// only then does the new listener bind the same port.
		if (options.isStartRequired()) {
			try {
				dispatcher = new WorkDispatcher(configPath);
				Thread dispatcherThread = new Thread(dispatcher);
				// Non-daemon, so the JVM keeps running after main returns; the listener thread is
				// a daemon and would not keep it alive alone.
				dispatcherThread.setDaemon(false);
				dispatcherThread.start();
				// Returns as soon as the listener thread starts, so main finishes while the
				// dispatcher keeps running.
				waitForStopRequest(options.getPort());
			} catch (Exception e) {
				// A failure building the dispatcher, such as a bad config or proxy URL, is only
				// logged, and main goes on to the log level step.
				logger.error("WorkDispatcher unable to start.  " + e);
			}
		}
		/** If a valid log level was entered. */
		if (options.getLogLevel() != null) {
			// Applied after any start, and it changes the level of this class's logger only.
			setLogLevel(options.getLogLevel());
		}
	}

	/**
	 * OptionBuilder keeps static state that the next create call consumes, so each description and
	 * hasArg call must come directly before its create.
	 */
	private static Options prepareOptions() {
		OptionBuilder.withDescription("Require forced shutdown");
		Option force = OptionBuilder.create("F");

		OptionBuilder.withDescription("Print usage info");
		Option help = OptionBuilder.create("h");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set port for start/stop service");
		Option port = OptionBuilder.create("c");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set config file location. Default location is " + DEFAULT_CONFIG_LOCATION);
		Option configPath = OptionBuilder.create("f");

		OptionBuilder.hasArg(true);
		OptionBuilder.withDescription("Set log level. One of: ALL, DEBUG, ERROR, FATAL, INFO, OFF, TRACE, WARN");
		Option logLevel = OptionBuilder.create("l");

		Options options = new Options();
		options.addOption(help);
		options.addOption(configPath);
		options.addOption(force);
		options.addOption(logLevel);
		options.addOption(port);
		return options;
	}

	/**
	 * Takes the code location of this class and, if it contains a /lib/ segment, resolves the
	 * config against the directory above the last one. Example: /opt/app/lib/app.jar gives
	 * /opt/app/, then /opt/app/./conf/config.ini, which is canonicalised to
	 * /opt/app/conf/config.ini. With no /lib/, the relative ./conf/config.ini is returned and is
	 * later resolved against the working directory.
	 */
	private static String getConfigFileDefaultLocation() {
		String DEFAULT_CONFIG_RELATIVE_LOCATION = "./conf/config.ini";
		String configPath = DEFAULT_CONFIG_RELATIVE_LOCATION;
		String exePath;
		try {
			exePath = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		} catch (URISyntaxException e) {
			// Fallback to the raw URL path, which leaves any URL escapes undecoded.
			exePath = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		}
		int insightDirIndex = exePath.lastIndexOf("/lib/");
		if (insightDirIndex > -1) {
			String insightDirPath = exePath.substring(0, insightDirIndex + 1);
			File configFile = new File(insightDirPath + configPath);
			try {
				configPath = configFile.getCanonicalPath();
			} catch (IOException e) {
				System.out.println(configFile + "   Exception " + e);
			}

		}
		return configPath;

	}

	/**
	 * Returns a CmdOptions or ends the process: -h prints usage and exits with 0, and any parse
	 * error or missing command prints usage and exits with 1, so callers never receive the null
	 * return.
	 */
	private static CmdOptions parseCLArgs(String[] args) throws FileNotFoundException, IOException {
		CommandLineParser parser = new BasicParser();
		Options options = prepareOptions();
		try {
			CommandLine cl = parser.parse(options, args);
			cl = parser.parse(options, args);
			CmdOptions cmdOptions = new CmdOptions();
			if (cl.hasOption("h")) {
				printUsage(options);
				System.exit(0);
			}

			String configFile = cl.getOptionValue("f");
			if (configFile != null) {
				// The -f value is URL-decoded, so a path containing escapes such as %20 can be
				// passed.
				cmdOptions.setConfigFile(StringUtils.urlDecode(configFile));
			}

			String logLevel = cl.getOptionValue("l");
			if (logLevel != null) {
				// Logback maps an unknown level name to DEBUG here rather than failing.
				Level level = Level.toLevel(logLevel);
				cmdOptions.setLogLevel(level);
			}
			String port = cl.getOptionValue("c");
			if (port != null) {
				// A non-numeric -c value throws NumberFormatException, which is not caught here
				// and leaves main.
				cmdOptions.setPort(Integer.parseInt(port));
			}

			// These are the words left after the options. Example: "restart -c 4000" sets both
			// flags, so the process stops the instance on port 4000 and then starts a new one on
			// that port.
			List<String> cmds = cl.getArgList();

			if (cmds.contains(STOP) || cmds.contains(RESTART)) {
				cmdOptions.setStopRequired(true);
			}
			if (cmds.contains(START) || cmds.contains(RESTART)) {
				cmdOptions.setStartRequired(true);
			}
			// At least one known command is required; any other leftover words are ignored.
			if (!cmds.contains(START) && !cmds.contains(STOP) && !cmds.contains(RESTART)) {
				throw new ParseException("Command not found.");
			}
			return cmdOptions;
		} catch (ParseException exp) {
			System.out.println("Can not parse arguments.  Reason: " + exp.getMessage());
			printUsage(options);
			System.exit(1);
			return null;
		}

	}

	private static void printUsage(Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp("insightd start | stop | restart [options]", "Options:", options, "");
	}

	private static void setLogLevel(Level level) {
		logger.setLevel(level);
	}

	private static void sendStopRequest(int port) {
		ServiceController.sendCommand(STOP_REQUEST, port);
	}

	private static void waitForStopRequest(int port) {
		// Only the exact stop text stops the dispatcher and ends the listener; any other text
		// keeps it listening. A bind failure means the port is taken, which is read as another
		// instance running, so the dispatcher that was just started is stopped.
		ServiceController serviceController = new ServiceController(port, new ServiceController.CloseHandler() {
			@Override
			public boolean onClose(String received) {
				if (STOP_REQUEST.equals(received)) {
					dispatcher.setRunning(false);
					return true;
				}
				return false;
			}

			@Override
			public void onFailure() {
				System.out.println("work-dispatcher is already running");
				dispatcher.setRunning(false);
			}
		});
		
		Thread controllerThread = new Thread(serviceController);
		controllerThread.setDaemon(true);
		controllerThread.start();
	}

	private static void createConfig(String configPath) throws IOException {
		logger.debug("Instructed to use config file at " + configPath);
		// The message is printed only when Config reports that it created the file and the file
		// exists.
		boolean created = Config.createConfig(configPath);
		File config = new File(configPath);
		if (created && config.exists()) {
			System.out.println("New config.ini file is created in " + config.getParent() + " directory.");
			System.out.println("Edit this file to set your specific configuration parameters and re-start work-dispatcher.");
		}
	}
}
