/*
 * Serves CSV data from the local file system. Every path it touches must sit under one of the
 * configured access directories. Listing walks the root location recursively, and loading wraps
 * the path given as the external report id. Connection testing checks access and readability of
 * the root, then reports the local OS name and version.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.csv.entity.CsvServerInfo;
import com.pelvirex.collector.plugin.csv.entity.DataFile;
import com.pelvirex.collector.plugin.csv.entity.LocalSystemDataFile;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalFileSystemLoader extends FilesLoader {

    private final static Logger logger = LoggerFactory.getLogger(LocalFileSystemLoader.class);

    LocalFileSystemLoader(CsvPluginSettings settings) {
        super(settings);
    }

    /**
     * The casts rely on loadFiles returning only LocalSystemDataFile instances. Each report's id
     * is the absolute path and its name is the bare file name.
     */
    @Override
    public List<ExternalReport> getReportsList() {
        List<DataFile> dataFiles = loadFiles();
        List<ExternalReport> reports = new ArrayList<>();
        for (DataFile df : dataFiles) {
            reports.add(new ExternalReport(((LocalSystemDataFile) df).getFile().getAbsolutePath(), ((LocalSystemDataFile) df).getFile().getName(), Arrays.asList(ReportCapability.DATA)));
        }
        return reports;
    }

    @Override
    public List<DataFile> loadFiles() {
        File root = new File(settings.getRootLocation());
        checkPermissions(root);

        // Passing null as the extension filter lists files of every extension, and true recurses
        // into subdirectories. The results are therefore not limited to ".csv".
        Collection<File> files = FileUtils.listFiles(root, null, true);
        List<DataFile> res = new ArrayList<>();
        for (File f : files) {
            res.add(new LocalSystemDataFile(f));
        }
        return res;
    }

    /**
     * The access check runs before the readability check. This way a directory outside the allowed
     * set is rejected with the permission message even if it is readable.
     */
    @Override
    public DataCollectorResponse testConnection() {
        File root = new File(settings.getRootLocation());
        checkPermissions(root);
        com.pelvirex.util.FileUtils.checkReadableDirectory(root);
        CsvServerInfo info = new CsvServerInfo();
        info.setSystemName(System.getProperty("os.name"));
        info.setVersion(System.getProperty("os.version"));
        StatusResponse response = new StatusResponse();
        response.setServerInfo(info);
        return response;
    }

    /**
     * The external report id is used directly as a file path. Only the access check runs here.
     */
    @Override
    public DataFile loadFile() {
        File file = new File(settings.getExternalReportId());
        checkPermissions(file);
        return new LocalSystemDataFile(file);
    }

    /**
     * Returns as soon as one access directory contains the file. An empty access list therefore
     * rejects every path. A rejection is logged and raised as MIRuntimeException naming the
     * allowed directories and the root location.
     */
    private void checkPermissions(File file) {
        for (String accessDir : settings.getAccessDirs()) {
            if (com.pelvirex.util.FileUtils.isChild(new File(accessDir), file)) {
                return;
            }
        }
        logger.error("this filder : {} is not accessible, check your conf file", file.getAbsolutePath());
        throw new MIRuntimeException("you doesn't have access to this folder. Use default folder " +
                "\"" + settings.getAccessDirs() +
                "\" or add permission to : " +
                settings.getRootLocation() + "  in config file of plugin");

    }
}
