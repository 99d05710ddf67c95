/*
 * Parses a JSON object with optional "header" and "data" arrays entirely in the constructor and
 * queues the rows as string lists. nextRow takes from the queue, readAll copies what is left, and
 * parseHeader reads the "header" array independently of row position; options are not consulted.
 */
package com.pelvirex.collector.plugin.pluginterface2.reader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.plugin.pluginterface2.response.QueryResponse;
import com.pelvirex.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonMIReader extends MIReader {

    private static final Logger logger = LoggerFactory.getLogger(JsonMIReader.class);

    private JsonObject rootObject;
    private Queue<List<Object>> queueOfRows;

    public JsonMIReader(String inputData) {
        this(new InputStreamReader(new ByteArrayInputStream(inputData.getBytes())));
    }

    public JsonMIReader(Reader reader) {
        JsonParser parser = new JsonParser();
        // The root must be a JSON object; since close does nothing, the caller stays responsible
        // for closing the reader.
        rootObject = parser.parse(reader).getAsJsonObject();
        queueOfRows = new LinkedList<>(parseData());
    }


    private List<List<Object>> parseData() {
        List<List<Object>> data = new ArrayList<>();
        // "data" must be an array of arrays; a missing key gives no rows, and each cell becomes a
        // String through the shared Config.gson.
        if (rootObject.has("data")) {
            JsonArray jsonData = rootObject.getAsJsonArray("data");
            for (JsonElement jsonRow : jsonData) {
                List<Object> row = new ArrayList<>();

                JsonArray jsonCells = jsonRow.getAsJsonArray();
                for (int i = 0; i < jsonCells.size(); i++) {
                    row.add(Config.gson.fromJson(jsonCells.get(i), String.class));
                }

                data.add(row);
            }
        }
        return data;
    }

    @Override
    public List<Object> nextRow() {
        // poll removes the row and returns null once the queue is empty, marking the end.
        return queueOfRows.poll();
    }

    @Override
    public List<List<Object>> readAll() {
        List<List<Object>> data = new ArrayList<>();
        // Copies only rows not yet taken by nextRow and removes none, so nextRow can still return
        // them afterwards.
        data.addAll(queueOfRows);

        return data;
    }

    @Override
    public List<QueryResponse.HeaderEntry> parseHeader() {
        List<QueryResponse.HeaderEntry> header = new ArrayList<>();
        if (rootObject.has("header")) {
            JsonArray jsonHeader = rootObject.getAsJsonArray("header");

            // Works at any point and consumes no rows; without a "header" key the empty list is
            // returned.
            header = Config.gson.fromJson(jsonHeader, new TypeToken<List<QueryResponse.HeaderEntry>>() {}.getType());
        }

        return header;
    }

    @Override
    public void close() throws Exception {
        /* nothing to close here */
    }
}
