/*
 * Checks whether the SSRS REST API answers and, if so, fetches the catalog to map each item path
 * to its id. The constructor makes one GET to the API root and records whether it returned 200.
 * getPathsIdsPairs depends on that flag: it throws when the API was not found, and otherwise loads
 * the catalog on first use and reuses the cached map on later calls.
 */
package com.pelvirex.collector.plugin.ssrs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.collector.plugin.ssrs.SSRSSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSRSRestApiClient {

    private static Logger logger = LoggerFactory.getLogger(SSRSRestApiClient.class);
    /**
     * The %s placeholder takes settings.getServerWithPort(), so the catalog is read from that base
     * plus /Reports/api/v1.0/catalogitems.
     */
    private static final String CATALOG_ITEMS = "%s/Reports/api/v1.0/catalogitems";
    private static final String TEST_METHODS = "%s/Reports/api/v1.0";

    private Map<String, String> pathsIdsPairs = new HashMap<>();
    private SSRSSettings settings;
    private boolean isRestApiExist;

    public SSRSRestApiClient(SSRSSettings settings) {
        this.settings = settings;
        tryToConnect();
    }

    /**
     * Any status other than 200, such as a redirect or an authorization failure, leaves
     * isRestApiExist false. An exception leaves responseCode at 0 with the same result, and is
     * only logged.
     */
    private void tryToConnect() {
        int responseCode = 0;
        HttpURLConnection con = null;

        try {
            URL url = new URL(String.format(TEST_METHODS, settings.getServerWithPort()));
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            responseCode = con.getResponseCode();
        } catch (Exception e) {
            logger.warn("rest api does not exist in this version of SSRS : {}", e.getMessage());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        if (responseCode == 200) {
            isRestApiExist = true;
        }
    }

    public Map<String, String> getPathsIdsPairs() {
        if (isRestApiExist) {
            // The map is fetched whenever it is empty, so a catalog with no items is requested
            // again on every call.
            if (pathsIdsPairs.isEmpty()) {
                initPathsIdsPairs();
            }
        } else {
            logger.error("rest api does not exist in this version of SSRS");
            throw new MIRuntimeException("rest api does not exist in this version of SSRS");
        }
        return pathsIdsPairs;
    }

    private void initPathsIdsPairs() {
        String content = null;
        InputStream in = null;
        try {
            URL url = new URL(String.format(CATALOG_ITEMS, settings.getServerWithPort()));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            in = con.getInputStream();
            content = IOUtils.toString(con.getInputStream());
        } catch (Exception e) {
            logger.error("getting ids for objects failed");
            throw new MIRuntimeException("getting ids for objects failed");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                logger.warn("Closing input stream failed");
            }
        }

        JsonParser jsonParser = new JsonParser();
        // Expects a JSON object whose "value" array holds objects with "Path" and "Id"; when a
        // Path repeats, its last Id is kept.
        JsonObject jo = (JsonObject) jsonParser.parse(content);
        JsonArray jsonArr = jo.getAsJsonArray("value");
        for (int i = 0; i < jsonArr.size(); i++) {
            JsonObject element = (JsonObject) jsonArr.get(i);
            pathsIdsPairs.put(element.get("Path").getAsString(), element.get("Id").getAsString());
        }
    }

    public boolean isRestApiExist() {
        return isRestApiExist;
    }
}
