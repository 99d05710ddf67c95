/*
 * Turns a flat JSON object into java.util.Properties, storing each member's value as a string
 * under its name.
 */
package com.pelvirex.collector.plugin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Properties;

public class PropertiesDeserializer implements JsonDeserializer<Properties>
{
    @Override
    public Properties deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException
    {
        Properties properties = new Properties();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
        {
            String val = "";
            // A JSON null becomes an empty string, because Properties is a Hashtable and put
            // rejects null values.
            if (!e.getValue().isJsonNull())
            {
                // A nested object cannot be read as a string, so members are expected to be
                // primitives.
                val = e.getValue().getAsString();
            }
            properties.put(e.getKey(), val);
        }

        return properties;
    }
}
