/*
 * Plugin registered as "csv" that answers collector commands by reading CSV files through a
 * FilesLoader chosen from its settings. The constructor creates the settings, validates the
 * request and only then builds the loader, and every command method relies on both. Listing
 * commands return the loader's reports narrowed by the settings' file filter. Data and schema
 * commands both load one file, parse it as CSV into a QueryResponse and pass that through
 * QueryResponseCalculator. Parse and calculation failures are rethrown as MIRuntimeException with
 * the original message.
 */
package com.pelvirex.collector.plugin.csv;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.QueryRequest;
import com.pelvirex.collector.plugin.csv.loader.FilesLoader;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.dimensions.QueryResponseCalculator;
import com.pelvirex.collector.plugin.pluginterface2.MIPlugin;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.reader.CsvMIReader;
import com.pelvirex.collector.plugin.pluginterface2.reader.MIReader;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.ExternalReportListResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.parser.QueryResponseParser;
import com.pelvirex.collector.plugin.reflection.Plugin;
import com.pelvirex.collector.plugin.settings.CommandType;
import com.pelvirex.collector.plugin.settings.MultiPattern;
import com.pelvirex.util.StringUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin("csv")
public class CsvPlugin extends MIPlugin {

	private static final Logger log = LoggerFactory.getLogger(CsvPlugin.class);

	private CsvPluginSettings settings;

	private FilesLoader loader;

	public CsvPlugin(QueryRequest queryRequest) {
		super(queryRequest);
		log.debug("Version: " + getPluginVersion());
		// Settings must be assigned before validate runs, because validate reads the root location
		// from them.
		settings = (CsvPluginSettings) this.createSettings(CsvPluginSettings.class);
		validate(queryRequest);
		loader = FilesLoader.getFilesLoader(settings);
	}

	@Override
	public DataCollectorResponse testConnection() {
		return loader.testConnection();
	}

	@Override
	public DataCollectorResponse getObjectList() {
		log.debug("getting objects list");
		ExternalReportListResponse response = new ExternalReportListResponse();
		List<ExternalReport> data = loader.getReportsList();

		MultiPattern fileFilter = settings.getFileFilter();

		// Entries are removed through the iterator to avoid ConcurrentModificationException, which
		// edits the loader's list in place, so that list must allow removal.
		Iterator<ExternalReport> itearator = data.iterator();
		while (itearator.hasNext()) {
			String name = itearator.next().getName();
			// A file is kept when its name matches at least one pattern of the filter.
			if (!fileFilter.matchesAny(name)) {
				itearator.remove();
				log.debug("file {} is skipping by filter", name);
			}
		}

		response.setReports(data);

		return response;
	}

	@Override
	public DataCollectorResponse getObjectHierarchy() {
		// The hierarchy is the same flat, filtered list.
		return getObjectList();
	}

	@Override
	public DataCollectorResponse getDataFromSource() {
		return getData();
	}

	@Override
	public DataCollectorResponse getSchema() {
		// Schema and data requests share getData; the only difference is the schema-only flag
		// taken from the settings' command.
		return getData();
	}

	private DataCollectorResponse getData() {
		QueryResponse queryResponse = null;
		// InputStreamReader without a charset decodes the file with the platform default encoding.
		InputStream isr = loader.loadFile().getDataStream();
		BufferedReader reader = new BufferedReader(new InputStreamReader(isr));
		MIReader csvReader = new CsvMIReader(reader);
		QueryResponseParser responseParser = new QueryResponseParser(csvReader,
				settings.getCsvOptions().setGetSchemaOnly((settings.getCommand().equals(CommandType.getSchema))));
		try {
			// Only the exception message reaches MIRuntimeException; the original cause is not
			// attached.
			queryResponse = responseParser.parse();
		} catch (Exception e) {
			log.error("Can not parse response:{}", e.getMessage());
			throw new MIRuntimeException("Can not parse response :" + e.getMessage());
		}
		QueryResponseCalculator calculator = new QueryResponseCalculator(settings);
		try {
			return calculator.calculate(queryResponse);
		} catch (Exception e) {
			log.error("Can not calculate response:{}", e.getMessage());
			throw new MIRuntimeException("Can not calculate response :" + e.getMessage());
		}
	}

	@Override
	public void validate(QueryRequest queryRequest) throws IllegalArgumentException {
		log.debug("start validating");
		// The report id is required only for the query command; other commands skip this check.
		if (queryRequest.getCommand().equals(CommandType.query)
				&& StringUtils.isNullOrWhitespace(queryRequest.getPluginProperty("external_report_id"))) {
			throw new MIRuntimeException("id of report is null or white space");
		}
		// Reached only after the report id check passes; it switches the log4j root logger off for
		// the whole process.
		LogManager.getRootLogger().setLevel(Level.OFF);
		if (StringUtils.isNullOrWhitespace(settings.getRootLocation())) {
			throw new MIRuntimeException("field 'Root location' is empty");
		}
	}
}
