/*
 * Lists, checks and downloads CSV files on an FTP or FTPS server. The constructor picks a plain or
 * implicit-TLS client and parses the root location and the external report id with the same URL
 * pattern. The public operations open a session on that one client, do their work and disconnect
 * in a finally block. The exception is loadFiles, which needs a session already opened by the
 * caller, as getReportsList does. Directory walking depends on the client's working directory, so
 * the helpers reset it to "/" before each directory change.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ReportCapability;
import com.pelvirex.collector.plugin.csv.entity.CsvServerInfo;
import com.pelvirex.collector.plugin.csv.entity.DataFile;
import com.pelvirex.collector.plugin.csv.entity.DefaultDataFile;
import com.pelvirex.collector.plugin.csv.entity.URLLocation;
import com.pelvirex.collector.plugin.csv.settings.CsvPluginSettings;
import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads CSV files from an FTP or FTPS server described by the root location; every public
 * operation logs in on the single shared client and logs out again.
 */
public class FTPFilesLoader extends FilesLoader {

    private final static Logger logger = LoggerFactory.getLogger(FTPFilesLoader.class);
    private final static Pattern FTP_LOCATION_PATTERN = Pattern.compile("^(?<schema>(ftp|ftps)\\:\\/\\/)(((?<host>[\\w\\-?\\w?\\.]+)(\\:(?<port>\\d+))?(\\/(?<path>[\\.\\/\\w|\\W\\-\\\\&&[^:]]+)?)?)?)?$");


    /**
     * Shared by every operation, so calls on one loader must not overlap: connect, listing and
     * disconnect all change this client's state and working directory.
     */
    private FTPClient client;
    private URLLocation rootLocation;
    private URLLocation reportLocation;

    /**
     * When the flag is true, an FTPSClient in implicit TLS mode is built. Its
     * NoSuchAlgorithmException, raised when the TLS algorithm is unavailable, becomes an
     * MIRuntimeException.
     */
    protected FTPFilesLoader(CsvPluginSettings settings, boolean sftp) {
        super(settings);
        if (sftp)
            try {
                this.client = new FTPSClient(true);
            } catch (NoSuchAlgorithmException e) {
                logger.error("Creation of new FTP client failed, " + e.getMessage());
                throw new MIRuntimeException("Creation of new FTP client failed, " + e.getMessage());
            }
        else {
            this.client = new FTPClient();
            this.client.configure(new FTPClientConfig());
        }
        // A blank setting leaves the location null instead of being parsed, so operations that
        // read it need the setting to be present.
        rootLocation = StringUtils.isNullOrWhitespace(settings.getRootLocation()) ? null : URLLocation.parse(
                FTP_LOCATION_PATTERN, settings.getRootLocation());
        reportLocation = StringUtils.isNullOrWhitespace(settings.getExternalReportId()) ? null : URLLocation
                .parse(FTP_LOCATION_PATTERN, settings.getExternalReportId());

    }

    private boolean connect() {
        return connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort());
    }

    /**
     * Returns true or throws; it never returns false. A null port lets the client use its default
     * port. A blank login is replaced by "anonymous" with the given password. A refused login and
     * any IOException both become MIRuntimeException.
     */
    private boolean connect(String host, String login, String password, Integer port) {
        try {
            if (port == null) {
                client.connect(host);
            } else
                client.connect(host, port);
            int reply = client.getReplyCode();
            logger.debug("reply code of connection :{}", reply);
            if (StringUtils.isNullOrWhitespace(login)) {
                login = "anonymous";
                logger.debug("FTPClient conection with login anonimus");
            }
            logger.debug("connection with login:{}", login);
            if (!client.login(login, password)) {
                logger.error("login is failed");
                throw new MIRuntimeException("login is failed ");
            }
            client.enterLocalPassiveMode();
            logger.debug("connection is success");
            client.enterLocalPassiveMode();
        } catch (IOException e) {
            logger.error("connection is failed:{}", e.getMessage());
            throw new MIRuntimeException("connection is failed " + e.getMessage());
        }
        return true;
    }

    /**
     * Errors while closing are ignored, so this can run in finally blocks without hiding the
     * original exception.
     */
    private void disconnect() {
        try {
            this.client.disconnect();
            logger.debug("client disconnnected");
        } catch (IOException ignored) {

        }
    }

    /**
     * Returns null, not an empty list, when the directory cannot be entered or listed; callers use
     * that to skip the directory. Only plain files whose names end in ".csv" are kept, and the
     * check is case-sensitive, so "A.CSV" is dropped. The results are bare names without the
     * directory.
     */
    private ArrayList<String> listFileInDir(String remoteDir) {
        try {
            if (!changeDir(remoteDir))
                return null;
            FTPFile[] files = client.listFiles();
            ArrayList<String> v = new ArrayList<>();
            for (FTPFile file : files) {
                if (!file.isDirectory()) {
                    if (file.getName().endsWith(".csv"))
                        v.add(file.getName());
                }
            }
            logger.debug("Files loaded: {} in dir: {}", v.size(), remoteDir);
            return v;
        } catch (IOException e) {
            logger.error("getting list of files from dir: {} is failed , {}", remoteDir, e.getMessage());
            return null;
        }
    }


    private boolean changeDir(String remotePath) {
        try {
            return client.changeWorkingDirectory(remotePath);
        } catch (IOException e) {
            logger.error("changing dir on: {} is failed", remotePath);
            return false;
        }
    }


    /**
     * Climbs one parent at a time until the server reports "/". An IOException stops the climb
     * with only a log entry, so the working directory may be left part way up.
     */
    private void goToRoot() {
        try {
            while (!client.printWorkingDirectory().equals("/")) {
                client.changeToParentDirectory();
            }
        } catch (IOException e) {
            logger.error("going to the root is failed");
        }
    }


    /**
     * Recursively collects every directory below remoteDir, but not remoteDir itself. A failure on
     * the configured root path throws. A failure on a deeper directory only warns and gives an
     * empty list for that branch.
     */
    private List<String> listSubDirInDir(String remoteDir) {
        goToRoot();
        List<String> result = new ArrayList<>();
        if (changeDir(remoteDir)) {
            // Starts empty so that a warned listing failure below the root still falls through to
            // an empty result.
            FTPFile[] files = new FTPFile[0];
            try {
                files = client.listFiles();
            } catch (IOException e) {
                if (remoteDir.equals(rootLocation.getPath())) {
                    logger.error("getting list of files from :{} is failed", remoteDir);
                    throw new MIRuntimeException("getting list of files from " + remoteDir + " is failed");
                } else
                    logger.warn("getting list of files from :{} is failed", remoteDir);
            }

            // Children are read before the loop below because each recursive call resets the
            // working directory. Example: for remoteDir "data" with child "a", the entry becomes
            // "data/a"; under "/" it becomes "/a".
            for (FTPFile file : files) {
                if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
                    if (remoteDir.equals("/"))
                        result.add(remoteDir + file.getName());
                    else
                        result.add(remoteDir + "/" + file.getName());
                }

            }
            // The size is captured first, so only first-level children are walked. Descendants
            // appended during the loop were already found by a recursive call and are not walked
            // again. Example: "data" → ["data/a"], then "data/a" yields ["data/a/b"], giving
            // ["data/a", "data/a/b"].
            int sizeOfResult = result.size();
            for (int i = 0; i < sizeOfResult; i++) {
                List<String> subDirs = listSubDirInDir(result.get(i));
                if (subDirs == null || subDirs.size() == 0) {
                    continue;
                }
                // The set removes duplicates within one child's subtree, but the order of the
                // appended entries follows HashSet iteration, not listing order.
                HashSet<String> hs = new HashSet<>();
                hs.addAll(subDirs);
                result.addAll(hs);
            }
        } else {
            if (remoteDir.equals(rootLocation.getPath())) {
                logger.error("Remote directory :{} is not available", remoteDir);
                throw new MIRuntimeException("Remote directory " + remoteDir + " is not available");
            } else
                logger.warn("Remoute dir :{} is not is not available", remoteDir);
        }
        return result;
    }


    /**
     * Opens the session that loadFiles relies on. It turns each CSV file into a data-capable
     * report whose id is the file's full URL. The finally block disconnects even when listing
     * throws.
     */
    @Override
    public List<ExternalReport> getReportsList() {

        List<ExternalReport> res = null;
        try {
            connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort());
            res = new ArrayList<>();
            for (DataFile file : loadFiles()) {
                res.add(new ExternalReport(file.getId(), file.getName(), Arrays.asList(ReportCapability.DATA)));
            }
        } finally {
            disconnect();
        }
        return res;
    }

    /**
     * Needs an open session. The root directory is appended after its subdirectories, so its own
     * files come last. Each directory is reached from "/" by goToRoot, because the collected paths
     * are built from the root path without a leading slash.
     */
    @Override
    public List<DataFile> loadFiles() {
        List<DataFile> result = new ArrayList<>();

        changeDir(rootLocation.getPath());
        List<String> dirs = listSubDirInDir(rootLocation.getPath());

        logger.debug("Dirs loaded: {} in root: {}", dirs.size(), rootLocation.getPath());
        dirs.add(rootLocation.getPath());


        for (String dir : dirs) {
            goToRoot();
            List<String> filesInDir = listFileInDir(dir);
            if (filesInDir == null) {
                logger.warn("can't open dir:{}", dir);
                continue;
            }

            for (String file : filesInDir) {
                // Prefixes each directory, which already holds the root path, with the root URL's
                // scheme, host and port so the resulting id can later be parsed as an external
                // report id.
                String path = rootLocation.getWith(true, true, false);
                // Example: with directory "data/a" and file "x.csv", the id is the prefix followed
                // by "/data/a/x.csv". A directory that already ends in "/" gets no second
                // separator before the file name.
                if (!path.endsWith("/"))
                    path += "/";
                if (!dir.endsWith("/"))
                    result.add(new DefaultDataFile(path
                            + dir + "/" + file));
                else
                    result.add(new DefaultDataFile(path + dir
                            + file));
            }
        }
        return result;
    }

    /**
     * Disconnects after reporting the server's system name.
     */
    @Override
    public DataCollectorResponse testConnection() {
        try {
            // connect throws on failure, so a response is returned only after a successful login
            // and a system-name query.
            if (connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort())) {
                CsvServerInfo info = new CsvServerInfo();
                try {
                    info.setSystemName(client.getSystemName());
                } catch (IOException e) {
                    logger.error("getting system name in ftp test connection failed");
                    throw new MIRuntimeException("getting system name in ftp test connection failed");
                }
                StatusResponse response = new StatusResponse();
                response.setServerInfo(info);
                return response;
            } else {
                logger.error("Test connection failed");
                throw new MIRuntimeException("test connection failed");
            }
        } finally {
            disconnect();
        }
    }

    /**
     * Downloads the report file fully into memory. A refused transfer raises an error rather
     * than yielding an empty file.
     */
    @Override
    public DataFile loadFile() {
        DataFile file = null;
        try {
            // The session is opened on the root location's host and port. Only the path of the
            // report location is used for the transfer.
            connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort());
            // The try-with-resources closes the in-memory stream. Any IOException from connecting
            // to the transfer is rethrown as MIRuntimeException. The resulting file's id is the
            // report path.
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                if (!client.retrieveFile(reportLocation.getPath(), outputStream)) {
                    logger.error("loading file {} was failed", reportLocation.getPath());
                    throw new MIRuntimeException("loading file " + reportLocation.getPath() + " was failed");
                }
                file = new DefaultDataFile(outputStream.toByteArray(), reportLocation.getPath());
                logger.debug("file has loaded: {}", reportLocation.getPath());
            }
        } catch (IOException e) {
            logger.error("loading file {} was failed", reportLocation.getPath());
            throw new MIRuntimeException("loading file " + reportLocation.getPath() + " was failed");
        } finally {
            logger.debug("disconected");
            disconnect();
        }
        return file;
    }
}
