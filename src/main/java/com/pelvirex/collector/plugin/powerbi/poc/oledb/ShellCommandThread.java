/*
 * Runs one external command on its own thread and collects its whole standard output into
 * byteStream, while its standard error goes to this JVM's standard error. Results return through
 * public volatile fields: error starts true and is cleared only after the output is read to its
 * end, and exception is set when starting or reading fails. The process is destroyed when run
 * ends, and getProcess lets the waiting thread destroy it earlier.
 */
package com.pelvirex.collector.plugin.powerbi.poc.oledb;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellCommandThread extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(ShellCommandThread.class);

    private String[] command;
    private volatile Process process;

    public volatile String responseType;
    public volatile ByteArrayOutputStream byteStream;
    /**
     * Starts true, so a thread that is cut off or fails reports an error without having to set
     * anything.
     */
    public volatile boolean error = true;
    public volatile MIRuntimeException exception = null;

    public ShellCommandThread(String[] command) {
        this.command = command;
    }

    @Override
    public void run() {

        logger.info("Thread started!");

        try {
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();

            logger.debug("Waiting for response.");

            BufferedInputStream bis = new BufferedInputStream(process.getInputStream(), 8192);
            byteStream = new ByteArrayOutputStream(8192);
            byte[] buffer = new byte[8192];
            int blockSize;

            logger.debug("Reading response.");
            // Reads until end of stream, which comes when the process closes its output.
            while ((blockSize = bis.read(buffer)) > 0) {
                byteStream.write(buffer, 0, blockSize);
            }
            bis.close();
            error = false;
        }
        catch(Exception e) {
            logger.error("Error in thread: {}", e.getMessage());
            exception =  new MIRuntimeException(e);
        }
        finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public Process getProcess() {
        return process;
    }
}
