/*
 * Supplies Gson conversion for the Power BI entities and a key-path lookup over parsed JSON trees.
 * The Type constants keep generic types such as Response<Workspace> for the Type overload of
 * parse. getGson builds its GsonBuilder once, with TileDataAdapter registered for TileData, and
 * creates a new Gson from it on each call; parse, toJson and OLEDBClient all go through it.
 * getAllByPath walks a tree one key at a time, keeping every match at each level.
 */
package com.pelvirex.collector.plugin.powerbi.poc.parse;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dashboard;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Dataset;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.OleDbTable;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Report;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Response;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Tile;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.TileData;
import com.pelvirex.collector.plugin.powerbi.poc.entity.api.Workspace;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class Parser {

    /**
     * Anonymous TypeToken subclasses keep the generic arguments that erasure would drop, so Gson
     * can build typed element lists.
     */
    public static final Type WORKSPACES_RESPONSE_TYPE = new TypeToken<Response<Workspace>>() {
    }.getType();
    public static final Type DASHBOARDS_RESPONSE_TYPE = new TypeToken<Response<Dashboard>>() {
    }.getType();
    public static final Type TILES_RESPONSE_TYPE = new TypeToken<Response<Tile>>() {
    }.getType();
    public static final Type REPORTS_RESPONSE_TYPE = new TypeToken<Response<Report>>() {
    }.getType();
    public static final Type DATASETS_RESPONSE_TYPE = new TypeToken<Response<Dataset>>() {
    }.getType();
    public static final Type DATA_HEADERS_LIST_TYPE = new TypeToken<List<TileData.TileDataHeader>>() {
    }.getType();

    public static final Type OLE_DB_TABLES_LIST_TYPE = new TypeToken<List<OleDbTable>>() {
    }.getType();

    private static GsonBuilder builder;

    private Parser() {
    }

    public static  <T> T parse(String json, Class<T> classOfT) {
        return getGson().fromJson(json, classOfT);
    }

    public static <T> T parse(String json, Type typeOfT) {
        return getGson().fromJson(json, typeOfT);
    }

    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

    /**
     * The builder is created on the first call and reused afterwards.
     */
    public static Gson getGson() {
        if (builder == null) {
            builder = new GsonBuilder().registerTypeAdapter(TileData.class, new TileDataAdapter());
        }
        Gson gson = builder.create();
        return gson;
    }

    public static List<JsonElement> getAllByPath(JsonElement obj, String... path) {
        return getAllByPath(obj, Arrays.asList(path));
    }
    /**
     * Example: for {"a":[{"b":1},{"b":2},{"c":3}]} and path a, b, the first step flattens the a
     * array into its three objects, and the second yields 1 and 2, skipping the object without b.
     * An empty path returns a list holding only obj.
     */
    public static List<JsonElement> getAllByPath(JsonElement obj, List<String> path) {
        List<JsonElement> currLevel = new ArrayList<>(Arrays.asList(obj));

        for (String key: path) {
            currLevel = getAllByKey(currLevel, key);
        }

        return currLevel;
    }

    private static List<JsonElement> getAllByKey(List<JsonElement> elements, String key) {
        List<JsonElement> res = new ArrayList<>();
        for (JsonElement elem: elements) {
            res.addAll(getAllByKey(elem, key));
        }
        return res;
    }

    /**
     * An array is searched one level deep, checking each object element for key, and a primitive
     * or JSON null yields nothing. A matched array value is flattened into its elements; any other
     * value is added as it is.
     */
    private static List<JsonElement> getAllByKey(JsonElement obj, String key) {
        List<JsonElement> res = new ArrayList<>();

        List<JsonElement> objects = new ArrayList<>();

        if (obj.isJsonArray()) {
            objects.addAll(IteratorUtils.toList(obj.getAsJsonArray().iterator()));
        }

        if (obj.isJsonObject()) {
            objects.add(obj);
        }

        for (JsonElement elem: objects) {
            if (elem.isJsonObject() && elem.getAsJsonObject().has(key)) {
                JsonElement keyElem = elem.getAsJsonObject().get(key);
                if (keyElem.isJsonArray()) {
                    res.addAll(IteratorUtils.toList(keyElem.getAsJsonArray().iterator()));
                } else {
                    res.add(keyElem);
                }
            }
        }

        return res;
    }
}
