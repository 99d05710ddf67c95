/*
 * Maps a CommandType to the matching MIPlugin method and turns any failure into a StatusResponse,
 * so callers get a response object rather than an exception.
 */
package com.pelvirex.collector.plugin.pluginterface2;

import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.plugin.pluginterface2.response.DataCollectorResponse;
import com.pelvirex.collector.plugin.pluginterface2.response.StatusResponse;
import com.pelvirex.collector.plugin.settings.CommandType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestDispatcher {
    private static final Logger logger = LoggerFactory.getLogger(RequestDispatcher.class);

    public static DataCollectorResponse dispatch(CommandType command, MIPlugin plugin) throws MIException {
        logger.debug("Dispatching query, command - {}.", command);

        try {
            // getObjects is served by getObjectHierarchy, not getObjectList.
            switch (command) {
                case testConnection:
                    return plugin.testConnection();
                case query:
                    return plugin.getDataFromSource();
                case getSchema:
                    return plugin.getSchema();
                case getObjects:
                    return plugin.getObjectHierarchy();
                case getImage:
                    return plugin.getImage();
                case getLogs:
                    return plugin.getLogs();
                case getPDF:
                    return plugin.getPDF();
                case getCSV:
                    return plugin.getCSV();
                case getDataCollectorInfo:
                    return plugin.getInfoAboutDataCollector();
                case getBIToolInfo:
                    return plugin.getBIToolInfo();
                default:
                    // A command with no case here lands in the catch below like any other error.
                    throw new MIException("Passed command is not supported by DataCollector.");
            }
        }
        catch (Throwable t) {
            logger.error("Handling exception. Error message - {}", t.getMessage());
            return new StatusResponse(t);
        }
    }
}
