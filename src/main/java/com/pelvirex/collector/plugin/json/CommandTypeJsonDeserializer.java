/*
 * Lets Gson read a CommandType by trimming the JSON value's string form and handing it to
 * CommandType.fromString, so spaces around the value are ignored.
 */
package com.pelvirex.collector.plugin.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.pelvirex.collector.plugin.settings.CommandType;

import java.lang.reflect.Type;

public class CommandTypeJsonDeserializer implements JsonDeserializer<CommandType> {

    @Override
    public CommandType deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        return CommandType.fromString(jsonElement.getAsString().trim());
    }
}
