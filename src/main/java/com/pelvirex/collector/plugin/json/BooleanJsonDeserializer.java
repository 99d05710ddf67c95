/*
 * Lets Gson read a Boolean from any JSON value's string form. The values y, yes, on, t, true and 1
 * give true, and n, no, off, f, false and 0 give false, all case-insensitively.
 */
package com.pelvirex.collector.plugin.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.regex.Pattern;

public class BooleanJsonDeserializer implements JsonDeserializer<Boolean> {

    private Pattern truePattern = Pattern.compile("(?i)^(y(es)?|on|t(rue)?|1)$");
    /**
     * The group is optional, so an empty string also gives false.
     */
    private Pattern falsePattern = Pattern.compile("(?i)^(no?|off|f(alse)?|0)?$");

    @Override
    public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String str = json.getAsString();

        if (str != null && truePattern.matcher(str).matches()) {
            return true;
        }

        // With no trimming, " yes" matches neither pattern and throws IllegalArgumentException.
        if (str != null && !falsePattern.matcher(str).matches()) {
            throw new IllegalArgumentException(str + ": does not appear to be a boolean parameter");
        }

        return false;
    }
}
