/*
 * Lists and downloads CSV files over SFTP for the CSV plugin, authenticating with the key file
 * from the pathToSSH setting together with the username and password. getReportsList,
 * testConnection and loadFile each open a session with connect and close it in a finally block
 * with disconnect. As a result, command and session are live only during that call. loadFiles does
 * not connect by itself and expects an open channel, such as getReportsList provides. It walks the
 * directory tree under the root path with listSubDirInDir, collects '.csv' names from each
 * directory with listFileInDir, and builds a DefaultDataFile from each full path.
 */
package com.pelvirex.collector.plugin.csv.loader;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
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
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.vfs.FileSystemOptions;
import org.apache.commons.vfs.provider.sftp.SftpClientFactory;
import org.apache.commons.vfs.provider.sftp.SftpFileSystemConfigBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFTPFilesLoader extends FilesLoader {

    private static final Logger logger = LoggerFactory.getLogger(SFTPFilesLoader.class);
    private static final Pattern SFTP_LOCATION_PATTERN = Pattern.compile("^(?<schema>(ftp)\\:\\/\\/)(((?<host>[\\w\\.\\-]+)(\\:(?<port>\\d+))?(\\/(?<path>[\\.\\/\\w|\\W\\-\\\\&&[^:]]+)?)?)?)?$");

    /**
     * Open SFTP channel between connect and disconnect; null at other times.
     */
    private ChannelSftp command;
    private URLLocation rootLocation;
    private URLLocation reportLocation;
    private Session session;

    protected SFTPFilesLoader(CsvPluginSettings settings) {
        super(settings);
        if (settings.getPathToSSH() == null) {
            logger.error("parameter pathToSSH is not specified");
            throw new MIRuntimeException("parameter pathToSSH is not specified");
        }
        this.command = null;
        rootLocation = (StringUtils.isNullOrWhitespace(settings.getRootLocation()))
                ? null
                : URLLocation.parse(SFTP_LOCATION_PATTERN, settings.getRootLocation().substring(1));
        reportLocation = (StringUtils.isNullOrWhitespace(settings.getExternalReportId()))
                ? null
                : URLLocation.parse(SFTP_LOCATION_PATTERN, settings.getExternalReportId());
    }

    /**
     * Closes any channel that is already open, then opens an SSH session using the identity file
     * and password, and an 'sftp' channel on that session. Any failure tears down whatever was
     * opened and is rethrown as MIRuntimeException. A normal return therefore means the channel
     * exists, and the result says whether it is connected.
     */
    private boolean connect(String host, String login, String password, int port) {

        if (login == null) {
            throw new MIRuntimeException("please provide username ");
        }
        if (this.command != null) {
            this.disconnect();
        }
        FileSystemOptions fso = new FileSystemOptions();
        try {
            File file = new File(settings.getPathToSSH());
            SftpFileSystemConfigBuilder.getInstance().setIdentities(fso, new File[]{file});
            session = SftpClientFactory.createConnection(host, port, login.toCharArray(),
                    password.toCharArray(), fso);
            Channel channel;
            channel = session.openChannel("sftp");
            channel.connect();
            this.command = (ChannelSftp) channel;
            logger.debug("connection succsess");
        } catch (Exception e) {
            logger.error("connection failed" + e.getMessage());
            disconnect();
            throw new MIRuntimeException("connection failed " + e.getMessage());
        }
        return this.command.isConnected();
    }

    /**
     * Exits the channel and disconnects the session when each is present, so it can run when
     * nothing is open; connect's error path relies on that.
     */
    private void disconnect() {
        if (this.command != null) {
            this.command.exit();
        }
        if (this.session != null) {
            this.session.disconnect();
        }
        logger.debug("disconnecting succses");
        this.command = null;
    }

    /**
     * A failed cd is only logged, and the channel stays in its previous working directory.
     */
    private boolean changeDir(String remotePath) {
        try {
            this.command.cd(remotePath);
        } catch (SftpException e) {
            logger.warn("changing on dir: {} is failed", remotePath);
        }
        return true;
    }

    /**
     * Returns false both for entries that are not directories and when stat fails, for example on
     * a missing path.
     */
    private boolean isARemoteDirectory(String path) {

        boolean isRemoteDir = false;
        try {
            getWorkingDirectory();
            isRemoteDir = command.stat(path).isDir();
        } catch (SftpException e) {
        }
        return isRemoteDir;
    }

    /**
     * Recursively collects every subdirectory below remoteDir as paths that start with remoteDir.
     * The listing prefixes '/', so remoteDir is read from the server root. A failed listing of the
     * configured root path aborts with MIRuntimeException, while a failure deeper down only drops
     * that branch.
     */
    private List<String> listSubDirInDir(String remoteDir) {

        List<ChannelSftp.LsEntry> entries = null;
        try {
            entries = new ArrayList(this.command.ls("/" + remoteDir));
            logger.debug("Dirs loaded: {} in dir: {}", entries.size(), remoteDir);
        } catch (SftpException e) {
            if (remoteDir.equals(this.rootLocation.getPath())) {
                logger.error("getting list of files from :{} is failed", remoteDir);
                throw new MIRuntimeException("getting list of files from " + remoteDir + " is failed");
            } else {
                logger.warn("getting list of files in dir: {} is failed", remoteDir);
                return new ArrayList<>();
            }
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            // '.' and '..' are excluded so the recursion never revisits the same directory or
            // climbs to its parent.
            if (isARemoteDirectory(remoteDir + "/" + entries.get(i).getFilename()) &&
                    !entries.get(i).getFilename().equals(".") &&
                    !entries.get(i).getFilename().equals("..")) {
                String filePath = remoteDir;
                // Avoids a doubled slash: 'data/' plus 'jan' and 'data' plus 'jan' both give
                // 'data/jan'.
                if (remoteDir.endsWith("/")) {
                    filePath += entries.get(i).getFilename();
                } else {
                    filePath += "/" + entries.get(i).getFilename();
                }
                result.add(filePath);
            }
        }
        // The size is fixed before recursing, so the loop descends only into this level's
        // directories. Descendants appended below were already walked by the recursive call.
        int sizeOfResult = result.size();

        for (int i = 0; i < sizeOfResult; i++) {
            List<String> subDirs = listSubDirInDir(result.get(i));
            if (subDirs.size() != 0) {
                // The set drops repeated paths within one child's result, but appending from it
                // leaves the order of those descendants unspecified.
                HashSet<String> uniqueSubDirs = new HashSet<>();
                uniqueSubDirs.addAll(subDirs);
                result.addAll(uniqueSubDirs);
            }
        }
        return result;
    }

    public String getWorkingDirectory() {
        return this.command.pwd();
    }

    @Override
    public List<ExternalReport> getReportsList() {
        try {
            // Opens the session that loadFiles needs; the finally block closes it even when
            // listing throws.
            connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort());
            List<ExternalReport> res = new ArrayList<>();
            for (DataFile file : loadFiles()) {
                res.add(new ExternalReport(file.getId(), file.getName(), Arrays.asList(ReportCapability.DATA)));
            }
            return res;
        } finally {
            logger.debug("disconecting");
            disconnect();
        }
    }

    private List<String> listFileInDir(String remoteDir) {
        List<String> result = new ArrayList<>();
        try {
            // The path is listed as given, without the leading '/' used by listSubDirInDir, so it
            // resolves against the current directory, which loadFiles sets to '/'.
            List<ChannelSftp.LsEntry> entries = new ArrayList(this.command.ls(remoteDir));
            for (int i = 0; i < entries.size(); i++) {
                // Keeps only entries that are not directories and whose name ends in '.csv'
                // (case-sensitive), and returns their bare names.
                if (!isARemoteDirectory(remoteDir + "/" + entries.get(i).getFilename()) &&
                        entries.get(i).getFilename().endsWith(".csv")) {
                    result.add(entries.get(i).getFilename());
                }
            }
            logger.debug("Files loaded: {} in dir and sub dirs: {}", result.size(), remoteDir);
            return result;
        } catch (SftpException e) {
            logger.warn("loading files from the directories with path: {} is failed", remoteDir);
        }
        return result;
    }

    @Override
    public List<DataFile> loadFiles() {
        List<DataFile> result = new ArrayList<>();
        changeDir("/");
        List<String> dirs = listSubDirInDir(rootLocation.getPath());
        logger.debug("Dirs loaded: {} in root: {}", dirs.size(), rootLocation.getPath());
        // The root itself is added after all its subdirectories, so files directly in the root
        // come last.
        dirs.add(rootLocation.getPath());

        for (String dir : dirs) {
            List<String> filesInDir = listFileInDir(dir);
            for (String file : filesInDir) {
                // Each file id is the prefix getWith builds from the root location, followed by
                // the directory and the file name.
                result.add(new DefaultDataFile(rootLocation.getWith(true, true, false) + dir + "/" + file));
            }
        }
        return result;
    }

    @Override
    public DataCollectorResponse testConnection() {
        try {
            // connect throws on any error, so this branch runs only when the channel opened but
            // does not report itself as connected.
            if (!connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort())) {
                logger.error("Test connection failed");
                throw new MIRuntimeException("test connection failed");
            }
            CsvServerInfo info = new CsvServerInfo();
            // The SSH server's version string becomes the server info.
            info.setVersion(this.command.getSession().getServerVersion());
            StatusResponse response = new StatusResponse();
            response.setServerInfo(info);
            return response;
        } finally {
            logger.debug("disconecting");
            disconnect();
        }
    }

    @Override
    public DataFile loadFile() {
        // connect runs outside the try block and cleans up after itself when it fails. The file is
        // then read whole into memory and wrapped as a DefaultDataFile named by the report path.
        // The session is closed in finally whether or not the download succeeds.
        connect(rootLocation.getHost(), settings.getUsername(), settings.getPassword(), rootLocation.getPort());
        DataFile file = null;
        logger.debug("start loading file : {}", settings.getExternalReportId());
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A '/' is prefixed so the report path is read from the server root.
            command.get("/" + reportLocation.getPath(), out);
            file = new DefaultDataFile(out.toByteArray(), reportLocation.getPath());
            logger.debug("file has loaded: {}", reportLocation.getPath());
        } catch (IOException e) {
            logger.error("loading file was failed" + e.getMessage());
            throw new MIRuntimeException("loading file " + reportLocation.getPath() + " was failed");
        } catch (SftpException e) {
            logger.error("loading file was failed" + e.getMessage());
            throw new MIRuntimeException("loading file " + reportLocation.getPath() + " was failed");
        } finally {
            disconnect();
        }
        return file;
    }
}
