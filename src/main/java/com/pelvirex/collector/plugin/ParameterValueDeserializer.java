/*
 * Builds a ParameterValue from a JSON object with "type" and "value" members. The type is resolved
 * first, then the value is converted according to it. Input that is not an object yields null.
 */
package com.pelvirex.collector.plugin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ParameterValueDeserializer implements JsonDeserializer<ParameterValue>
{
    @Override
    public ParameterValue deserialize(JsonElement obj, Type type, JsonDeserializationContext context)
            throws JsonParseException
    {
        if (obj.isJsonObject()) {
            JsonElement jsonVal = obj.getAsJsonObject().get("value");
            // The type goes through the context, so whatever ParameterType deserializer is
            // registered decides how names are read.
            ParameterType t = context.deserialize(obj.getAsJsonObject().get("type"), ParameterType.class);
            Object value;
            switch (t) {
                case INTEGER:
                    // Parse as a long, and narrow to an int when the value fits.
                    value = Long.parseLong(jsonVal.getAsString());
                    // For example, "42" ends as an Integer. "3000000000" exceeds Integer.MAX_VALUE
                    // and stays a Long. The string is parsed a second time rather than cast.
                    if ((Long) value <= Integer.MAX_VALUE && (Long) value >= Integer.MIN_VALUE) {
                        value = Integer.parseInt(jsonVal.getAsString());
                    }
                    break;
                case DATE:
                    // Dates are passed through as strings.
                    value = jsonVal.getAsString();
                    break;
                default:
                    // Other types use Gson's default Object mapping, under which a JSON number
                    // becomes a Double and text stays a String.
                    value = context.deserialize(jsonVal, Object.class);
            }
            return new ParameterValue(t, value);
        }
        return null;
    }
}
