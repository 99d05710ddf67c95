/*
 * Combines a name and an explanation into one display name.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.util.StringUtils;

public class DisplayInfo {

    private String name;
    private String explanation;

    /**
     * Blank counts as missing. Both missing gives null, an explanation alone gives "Explanation:
     * Q1", and name "Sales" with explanation "Q1" gives "Sales (Q1)".
     */
    public String getName() {
        if (StringUtils.isNullOrWhitespace(name) && StringUtils.isNullOrWhitespace(explanation)) {
            return null;
        }
        if (StringUtils.isNullOrWhitespace(name)) {
            return String.format("Explanation: %s", explanation);
        }
        if (StringUtils.isNullOrWhitespace(explanation)) {
            return name;
        }
        return String.format("%s (%s)", name, explanation);
    }
}
