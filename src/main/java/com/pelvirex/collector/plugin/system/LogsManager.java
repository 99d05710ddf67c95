/*
 * Packs the collector's log files into a gzip-compressed tar file and returns a stream over it.
 * The log directories are found at run time from the rolling file appenders configured in Logback,
 * and then two fixed plugin log directories are added by file-name pattern. The period chosen at
 * construction is the only state and is read while the archive is built: "current" narrows each
 * source to its active log, and any other value includes every file found.
 */
package com.pelvirex.collector.plugin.system;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.pelvirex.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogsManager {

	private static Logger logger = LoggerFactory.getLogger(LogsManager.class);
	
	/**
	 * Only the exact value "current" changes behaviour; every other value, including this default,
	 * archives all files found.
	 */
	private String period = "all";
	/**
	 * Relative path, so the archive is written in the process working directory and overwritten by
	 * each request.
	 */
	private static final String TAR_GZ_PATH = "rdc_logs.tar.gz";
	
	private static final String QLIK_LOGS_DIRECTORY = "plugins/qv";
	/**
	 * Group 1 captures the optional date, which getQVLogsDate turns into a sortable number.
	 */
	private static final String QLIK_LOG_FILE = "^qlik\\.(\\d{4}-\\d{2}-\\d{2})?\\.log$";
	
	/*OLEDB log directory and file*/
	private static final String OLEDB_LOGS_DIRECTORY = "plugins/oledb";
	private static final String OLEDB_LOG_FILE = "^powerbi\\.(\\d{4}-\\d{2}-\\d{2})?\\.log$";
	
	/**
	 * A null or whitespace-only period keeps the default "all".
	 */
	public LogsManager(String period) {
		if (!StringUtils.isNullOrWhitespace(period)) {
			this.period = period;
		}
	}

	/**
	 * The archive is fully written and closed before the stream is opened; the caller owns the
	 * returned stream and must close it.
	 */
	public InputStream getTarGzInputStream() throws IOException {
		String tarGzFile = createTarGz(findLogFiles());
		return new FileInputStream(new File(tarGzFile));
	}

	/**
	 * Walks every Logback logger and keeps the parent directory of each active file whose appender
	 * class is exactly RollingFileAppender, so subclasses do not match the equals check. The
	 * contains check keeps one entry per directory when several appenders write to the same place.
	 */
	private List<String> findLogFiles() {
		logger.info("Start searching log files...");
		final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<String> files = new ArrayList<String>();
		for (ch.qos.logback.classic.Logger log : context.getLoggerList()) {
			@SuppressWarnings("unchecked")
			Iterator<Appender<ILoggingEvent>> index = log.iteratorForAppenders();
			while (index.hasNext()) {
				Appender<ILoggingEvent> appender = index.next();
				if (appender.getClass().equals(RollingFileAppender.class)) {
					RollingFileAppender fileAppender = (RollingFileAppender) appender;
					logger.info("Found appender - '" + fileAppender.getName()
							+ "', currently active logs file - '" + fileAppender.getFile() + "'");
					File logFile = new File(fileAppender.getFile()).getParentFile();
					if (!files.contains(logFile.getAbsolutePath())) {
						files.add(logFile.getAbsolutePath());
						logger.info("Add logs directory path " + logFile.getAbsolutePath());
					}
				}
			}
		}
		return files;
	}

	/**
	 * Writes each appender directory recursively, then the Qlik and OLEDB directories, into one
	 * archive, and returns the archive's absolute path.
	 */
	private String createTarGz(List<String> files) throws IOException {
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		GzipCompressorOutputStream gzipOutputStream = null;
		TarArchiveOutputStream tarOutputStream = null;
		try {
			File tarGz = new File(TAR_GZ_PATH);
			fileOutputStream = new FileOutputStream(tarGz);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			gzipOutputStream = new GzipCompressorOutputStream(bufferedOutputStream);
			tarOutputStream = new TarArchiveOutputStream(gzipOutputStream);
			for (String file : files) {
				addFileToTarGz(tarOutputStream, file, "");
			}
			logger.debug("getting qv logs , pattern: {}", QLIK_LOG_FILE);
			addFileToTarGzByName(tarOutputStream, QLIK_LOGS_DIRECTORY, QLIK_LOG_FILE);
			
			logger.debug("getting oledb logs , pattern: {}", OLEDB_LOG_FILE);
			addFileToTarGzByName(tarOutputStream, OLEDB_LOGS_DIRECTORY, OLEDB_LOG_FILE);
			
			return tarGz.getAbsolutePath();
		} finally {
			// finish writes the tar end-of-archive records; the closes sit in the finally block so
			// the file handle is released even when adding an entry fails.
			if (tarOutputStream != null) {
				tarOutputStream.finish();
				tarOutputStream.close();
			}
			if (gzipOutputStream != null) {
				gzipOutputStream.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

	/**
	 * Adds path under the entry name base plus its own name. A directory gets its own entry, which
	 * is closed before its children are added with the directory name and a slash as their base,
	 * so "/var/app/logs" yields "logs", then "logs/insight.log". In "current" mode only children
	 * whose names end in "insight.log" are kept, at every level, so subdirectories are skipped
	 * unless their names end that way.
	 */
	private void addFileToTarGz(TarArchiveOutputStream tarOutputStream, String path, String base) throws IOException {
		File file = new File(path);
		String entryName = base + file.getName();
		TarArchiveEntry tarEntry = new TarArchiveEntry(file, entryName);
		tarOutputStream.putArchiveEntry(tarEntry);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				IOUtils.copy(in, tarOutputStream);
			}
			tarOutputStream.closeArchiveEntry();
		} else {
			tarOutputStream.closeArchiveEntry();
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					logger.debug("Has found java logs :{}", children);
					if (period.equals("current")) {
						if (child.getName().endsWith("insight.log")) {
							addFileToTarGz(tarOutputStream, child.getAbsolutePath(),entryName + "/");
						}
					} else {						
						addFileToTarGz(tarOutputStream, child.getAbsolutePath(), entryName + "/");
					}
				}
			}
		}
	}

	/**
	 * Adds the files in directory path whose whole names match filePattern, as entries under the
	 * path's last segment, so "plugins/qv" puts files under "qv/". The path resolves against the
	 * working directory; if it is not a directory, a warning is logged and nothing is added.
	 */
	private void addFileToTarGzByName(TarArchiveOutputStream tarOutputStream, String path, String filePattern)
			throws IOException {
		File root = new File(path);
		if (path.contains("/")) {
			path = path.substring(path.lastIndexOf("/") + 1);
		}

		if (root.isDirectory()) {
			String entryName = path + "/";
			File[] children = root.listFiles();
			List<File> logs = new ArrayList<File>();
			if (children != null) {
				for (File child : children) {
					if (child.getName().matches(filePattern)) {
						logger.debug("{} logs has Found :{}",path.split("/")[path.split("/").length-1],child.getName());
						logs.add(child);
					}
				}
			}	
			// In "current" mode the matched files collapse to the single newest one.
			if (period.equals("current")) {
				logs = removeNotCurrentLogs(logs);
			} 
			for(File file:logs) {
				TarArchiveEntry tarEntry = new TarArchiveEntry(file, entryName+file.getName());
				tarOutputStream.putArchiveEntry(tarEntry);
				try (InputStream in = new FileInputStream(file)) {
					IOUtils.copy(in, tarOutputStream);
				}
				tarOutputStream.closeArchiveEntry();
			}
		}
		else {
		logger.warn("'{}' must be a directory", root.getPath());
		}
	}
	
	/**
	 * Returns a list holding only the file with the largest date score, or an empty list for empty
	 * input. Ties keep the earliest file in list order, and undated names score 0, so "qlik..log"
	 * is picked only when no dated file exists; given "qlik.2023-04-05.log" and
	 * "qlik.2023-04-06.log", the second wins.
	 */
	private List<File> removeNotCurrentLogs(List<File> logs) {
		List<File> currentFileList = new ArrayList<>();
		if (logs == null || logs.isEmpty()) {
			return currentFileList;
		}

		File current = logs.get(0);
		for (File file : logs) {
			if (getQVLogsDate(file.getName()) > getQVLogsDate(current.getName())) {
				current = file;
			}
		}
		currentFileList.add(current);
		return currentFileList;
	}
	 
	/**
	 * Qlik and OLEDB names are each parsed with their own pattern; names without a date score 0.
	 * Example: "qlik.2023-04-05.log" gives 20230405.
	 */
	private int getQVLogsDate(String logName){
         // A name that matches the OLEDB pattern is parsed with it; every other name uses the Qlik
         // pattern.
         Pattern p = Pattern.compile(logName.matches(OLEDB_LOG_FILE) ? OLEDB_LOG_FILE : QLIK_LOG_FILE);
	        Matcher m = p.matcher(logName);
	        
	        if (m.find() && m.group(1) != null){
	            // Names without a date, as in "qlik..log", score 0.
	            return Integer.parseInt(m.group(1).replaceAll("-", ""));
	        }
	        	          
		// Also reached for names that match neither pattern, because both patterns are anchored at
		// start and end.
		return 0;
	}


}
