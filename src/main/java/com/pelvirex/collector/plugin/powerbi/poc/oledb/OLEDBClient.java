/*
 * Runs an external executable once per request to reach an OLE DB source. Each request is
 * serialized to JSON, Base64-encoded and passed as the executable's single argument, and the
 * executable's standard output is read back as a JSON response. execute starts a
 * ShellCommandThread, waits on it for up to the configured timeout, then turns the thread's flags
 * and captured bytes into either a string or an MIRuntimeException. getTables and getData fill an
 * OLEDBRequest from the settings, call execute, parse the output as an OLEDBResponse and throw its
 * message when it reports an error.
 */
package com.pelvirex.collector.plugin.powerbi.poc.oledb;

import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.powerbi.poc.PowerBISettings;
import com.pelvirex.collector.plugin.powerbi.poc.entity.PowerBIObjectReference;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dataset;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.OleDbTable;
import com.pelvirex.collector.plugin.powerbi.poc.parse.Parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OLEDBClient {

    public static Logger log = LoggerFactory.getLogger(OLEDBClient.class);

    private final String pathToExe;
    /**
     * Milliseconds that execute waits for the child thread; zero or a negative value means it
     * waits with no limit.
     */
    private int timeout = 30000;

    public OLEDBClient(String pathToExe) {
        this.pathToExe = pathToExe;
    }

    public OLEDBClient(String pathToExe, int timeout) {
        this.pathToExe = pathToExe;
        this.timeout = timeout;
    }

    public String execute(OLEDBRequest request) throws InterruptedException, IOException {

        String[] command = asShellCommand(pathToExe, request);

        log.debug("Location: {}", new File(".").getAbsolutePath());
        String commandStr = StringUtils.join(command, ", ");
        // Commands longer than 40 characters are logged only as their first 30 characters plus an
        // ellipsis, so most of the encoded request stays out of the log.
        log.debug("Execute: {}", commandStr.length() > 40 ? commandStr.substring(0, 30) + "..." : command);

        long timeout = this.timeout;

        ShellCommandThread thread = new ShellCommandThread(command);
        thread.start();

        if (timeout > 0) {
            log.debug("Thread timeout: {}", timeout);
            thread.join(timeout);
        }
        else {
            log.debug("No thread timeout");
            thread.join();
        }

        // Interrupting does not stop a blocking stream read; a timed-out thread ends when its
        // process is destroyed below.
        thread.interrupt();

        // error stays true unless the thread read the output to its end, so this branch covers
        // both a thread that is still running and one that failed.
        if (thread.error) {
            // A thread still alive after the join has timed out; destroying its process ends the
            // blocked read so the thread can finish.
            if (thread.isAlive()) {
                if (thread.getProcess() != null) {
                    thread.getProcess().destroy();
                }
                throw new MIRuntimeException("Timeout error");
            } else if (thread.exception != null) {
                throw thread.exception;
            } else {
                log.error("Runtime error! The thread crashed without any exceptions!");
                throw new MIRuntimeException("Unknown runtime exception");
            }
        } else {
            if (thread.byteStream == null) {
                log.error("Runtime error. Plugin returns empty response");
                throw new MIRuntimeException("Runtime error. Plugin returns empty response");
            }
            log.debug("Process finished successfully.");
        }

        // Decodes the captured bytes with the platform default charset.
        return IOUtils.toString(new ByteArrayInputStream(thread.byteStream.toByteArray()));
    }

    /**
     * Example: pathToExe "tool.exe" gives the array {"tool.exe", Base64 of the request JSON}; the
     * JSON bytes use the platform default charset.
     */
    private static String[] asShellCommand(String pathToExe, OLEDBRequest request) {
        // The request is passed to the executable as a single Base64-encoded JSON argument
        String base64String = Base64.encodeBase64String(Parser.getGson().toJson(request).getBytes());

        return new String[] {pathToExe, base64String};
    }

    /**
     * Only the dataset's GUID is sent, with the listTables command, and the response's table list
     * is returned as parsed.
     */
    public List<OleDbTable> getTables(PowerBISettings settings, Dataset dataset) throws IOException, InterruptedException {

        OLEDBRequest req = new OLEDBRequest();
        req.username = settings.getUsername();
        req.password = settings.getPassword();
        req.locationServer = settings.getLocationServer();
        req.datasets = Arrays.asList(dataset.getGuid());
        req.command = OLEDBRequest.OLEDBCommand.listTables;

        String res = execute(req);
        log.debug("Response from .NET: {}", res);

        OLEDBResponse response = Parser.parse(res, OLEDBResponse.class);
        if (response.isError()) {
            throw new MIRuntimeException(response.getMessage());
        }

        return response.getTables();
    }

    /**
     * The dataset id comes from objectReference, while schema and table come from the reference
     * held in settings; the CSV text of the response is returned.
     */
    public String getData(PowerBISettings settings, PowerBIObjectReference objectReference) throws IOException, InterruptedException {
        OLEDBRequest req = new OLEDBRequest();
        req.username = settings.getUsername();
        req.password = settings.getPassword();
        req.locationServer = settings.getLocationServer();
        req.datasets = Arrays.asList(objectReference.getDatasetId());
        req.command = OLEDBRequest.OLEDBCommand.query;
        req.schema = settings.getObjectReference().getTableSchema();
        req.table = settings.getObjectReference().getTableName();
        req.rowsLimit = settings.getRowsLimit();

        String res = execute(req);

        log.debug("Response from .NET: {}", res);

        OLEDBResponse response = Parser.parse(res, OLEDBResponse.class);
        if (response.isError()) {
            throw new MIRuntimeException(response.getMessage());
        }

        return response.getCsv();
    }


}
