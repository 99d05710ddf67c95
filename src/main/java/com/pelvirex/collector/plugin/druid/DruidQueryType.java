/*
 * Names the two result shapes the client decodes and reads queryType from a JSON query to choose
 * between them. Unknown types decode as group-by.
 */
package com.pelvirex.collector.plugin.druid;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public enum DruidQueryType {
    GROUP_BY, TOP_N;

    public static DruidQueryType parseQueryType(String queryToDruid) {
        JsonObject jsonObject = new Gson().fromJson(queryToDruid, JsonObject.class);
        String queryType = jsonObject.get("queryType").getAsString();

        switch (queryType) {
            case "groupBy":
                return GROUP_BY;

            case "topN":
                return TOP_N;
            default:
                return GROUP_BY;
        }
    }

}
