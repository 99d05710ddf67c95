/*
 * Base class for the CSV loaders, each working on one shared CsvPluginSettings. The static factory
 * picks a concrete loader from the scheme prefix of the root location. A location with no
 * recognisable scheme falls back to the local file-system loader.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.pelvirex.collector.plugin.csv.entity.DataFile;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilesLoader {
    private static final Logger log = LoggerFactory.getLogger(FilesLoader.class);

    protected CsvPluginSettings settings;

    protected FilesLoader(CsvPluginSettings settings) {
        this.settings = settings;
    }

    public abstract List<ExternalReport> getReportsList();

    public abstract List<DataFile> loadFiles();

    public abstract DataCollectorResponse testConnection();

    public abstract DataFile loadFile();

    /**
     * Matches a scheme of two to five word characters followed by a colon. A Windows path such as
     * "C:/data" has only one character before the colon, so it does not match and is treated as
     * local.
     */
    private static final Pattern schemaPattern = Pattern.compile("^([\\w\\d]{2,5}):.*");

    public static FilesLoader getFilesLoader(CsvPluginSettings settings) {

        String rootLocation = settings.getRootLocation();
        Matcher matcher = schemaPattern.matcher(rootLocation);
        if (matcher.matches()) {
            String schema = matcher.group(1).toLowerCase();
            log.debug("Schema found: '{}'", schema);
            switch (schema) {
                case "file":
                    return new LocalFileSystemLoader(settings);
                case "s3":
                    return new S3FilesLoader(settings);
                case "ftp":
                    return new FTPFilesLoader(settings, false);
                case "ftps":
                    return new FTPFilesLoader(settings, true);
                case "sftp":
                    return new SFTPFilesLoader(settings);
                case "https":
                case "http":
                    return new HTTPFilesLoader(settings);
                default:
                    throw new IllegalArgumentException(String.format("Unknown schema '%s'", schema));
            }
        } else {
            log.debug("Schema not found in root location. Use File System Loader");
            return new LocalFileSystemLoader(settings);
        }
    }
}
