/*
 * Turns a JSON value into a ParameterType. The name comes either from an object's "type" member or
 * from the element itself, and is upper-cased before Enum.valueOf, so matching ignores case.
 */
package com.pelvirex.collector.plugin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ParameterTypeDeserializer implements JsonDeserializer<com.pelvirex.collector.plugin.ParameterType>
{
    @Override public ParameterType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        if (json.isJsonObject())
        {
            JsonElement type = json.getAsJsonObject().get("type");
            if (type != null) return ParameterType.valueOf(type.getAsString().toUpperCase());
        }
        // A bare string such as "decimal" yields DECIMAL here. A name matching no constant makes
        // valueOf throw IllegalArgumentException.
        return ParameterType.valueOf(json.getAsString().toUpperCase());
    }
}
