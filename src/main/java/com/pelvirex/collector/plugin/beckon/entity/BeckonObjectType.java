/*
 * Object kinds, parsed from text by fromString.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.util.StringUtils;

public enum BeckonObjectType {
    Chart,
    Dashboard,
    Card;

    /**
     * Matches constant names ignoring case, so "dashboard" yields Dashboard; a name that matches
     * none throws IllegalArgumentException quoting that name.
     */
    public static BeckonObjectType fromString(String name) {
        for (BeckonObjectType type : values()) {
            if (StringUtils.equalsIgnoreCase(type.name(), name)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown object type: '%s'", name));
    }
}
