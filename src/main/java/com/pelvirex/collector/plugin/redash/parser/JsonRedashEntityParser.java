/*
 * Turns JSON text from the Redash API into plugin entities using Gson. Server info is read key by
 * key from a JsonObject, dashboards are bound directly as a list, and visualizations are pulled
 * out of the nested widget arrays of a dashboard response. Where a visualization's name only
 * repeats its type, it is replaced by its query's name.
 */
package com.pelvirex.collector.plugin.redash.parser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelvirex.collector.plugin.redash.client.RedashServerInfo;
import com.pelvirex.collector.plugin.redash.entity.RedashDashboard;
import com.pelvirex.collector.plugin.redash.entity.RedashVisualization;
import com.pelvirex.util.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonRedashEntityParser {
    private static final Logger logger = LoggerFactory.getLogger(JsonRedashEntityParser.class);
    private final Gson gson = new Gson();

    /**
     * The org_slug and client_config keys are optional. Once client_config is present, its version
     * and dateFormat keys are required, because config.get returns null for a missing key and the
     * getAsString call then fails.
     */
    public RedashServerInfo parseServerInfo(String json) {
        RedashServerInfo serverInfo = new RedashServerInfo();
        String organization;
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        if (jsonObject.has("org_slug")) {
            organization = jsonObject.get("org_slug").getAsString();
            serverInfo.setOrganizationName(organization);
        }
        if (jsonObject.has("client_config")) {
            JsonObject config = jsonObject.get("client_config").getAsJsonObject();
            serverInfo.setVersion(config.get("version").getAsString());
            serverInfo.setDateFormat(config.get("dateFormat").getAsString());
        }
        return serverInfo;
    }

    /**
     * Expects a top-level JSON array and binds each element to RedashDashboard by Gson field
     * mapping.
     */
    public List<RedashDashboard> parseRedashDashboards(String json) {
        return gson.fromJson(json, (Type) new TypeToken<List<RedashDashboard>>() {
        }.getType());
    }

    public List<RedashVisualization> parseVisualizations(String json) {
        List<RedashVisualization> visualizations = new ArrayList<>();
        JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
        // The widgets value is read as an array of arrays, and the inner loop walks each inner
        // array in turn.
        JsonArray arrayOfWidgets = jsonObject.getAsJsonArray("widgets");
        for (JsonElement widgets : arrayOfWidgets) {
            for (JsonElement widget : widgets.getAsJsonArray()) {
                JsonObject widgetObject = widget.getAsJsonObject();
                if (widgetObject.has("visualization")) {
                    JsonElement visualizationJson = widgetObject.get("visualization");
                    RedashVisualization redashVisualization = gson.fromJson(visualizationJson, RedashVisualization.class);
                    validateVisualizationName(redashVisualization);
                    visualizations.add(redashVisualization);
                } else {
                    // Widgets without a visualization are skipped, but each one must still carry
                    // an id, which is logged.
                    logger.warn("No visualization, skipped current widget {}", widgetObject.get("id").getAsString());
                }

            }
        }
        return visualizations;
    }

    /**
     * For example, a visualization named Table with type TABLE and a query named Monthly revenue
     * is renamed Monthly revenue. A blank or whitespace query name leaves the original name in
     * place.
     */
    private void validateVisualizationName(RedashVisualization redashVisualization) {
        if (redashVisualization.getName().equalsIgnoreCase(redashVisualization.getType())
                && !StringUtils.isNullOrWhitespace(redashVisualization.getQuery().getName()))
            redashVisualization.setName(redashVisualization.getQuery().getName());
    }
}
