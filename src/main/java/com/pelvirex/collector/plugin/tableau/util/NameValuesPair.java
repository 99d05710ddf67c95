package com.pelvirex.collector.plugin.tableau.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One parameter of a view URL: a name with one or more values, written as
 * "name=value1,value2" with name and values URL-encoded.
 */
public class NameValuesPair {
    private final String name;
    private final List<String> values;

    public NameValuesPair(String name, List<String> values) {
        this.name = name;
        this.values = values == null ? new ArrayList<String>() : values;
    }

    public NameValuesPair(String name, String... values) {
        this(name, Arrays.asList(values));
    }

    public String getEncodedString() {
        try {
            List<String> encodedValues = new ArrayList<>();
            for (String value : values) {
                encodedValues.add(URLEncoder.encode(value, "UTF-8"));
            }
            return URLEncoder.encode(name, "UTF-8") + "=" + String.join(",", encodedValues);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
