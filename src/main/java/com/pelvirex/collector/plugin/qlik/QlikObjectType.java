/*
 * Names the Qlik object kinds a setting can select, and maps text onto a kind by case-insensitive
 * alias lookup.
 */
package com.pelvirex.collector.plugin.qlik;

import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public enum QlikObjectType {
    Graph, Table("grid"), Text;

    private List<String> aliases = new ArrayList<>();

    QlikObjectType(String... aliases) {
        if (aliases == null) {
            this.aliases = new ArrayList<>();
        } else {
            this.aliases = new ArrayList<>(Arrays.asList(aliases));
        }
        // An enum's toString gives the constant name, so every kind also answers to its own name;
        // Table matches both "grid" and "Table".
        this.aliases.add(toString());
    }

    public List<String> getAliases() {
        return aliases;
    }

    private static List<String> getAllAliases() {
        Set<String> result = new HashSet<>();
        for (QlikObjectType type : values()) {
            result.addAll(type.getAliases());
        }
        // The HashSet removes repeated aliases, so their order in the error message is not fixed.
        return new ArrayList<>(result);
    }

    /**
     * Scans kinds in declaration order and returns the first alias match ignoring case; for
     * example "GRID" yields Table, and text matching no alias throws.
     */
    public static QlikObjectType fromString(String value) throws IllegalArgumentException {
        for (QlikObjectType type : values()) {
            for (String alias : type.getAliases()) {
                if (StringUtils.equalsIgnoreCase(alias, value)) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException(
                String.format("Selenium driver parameter must be %s",
                        StringUtils.join(getAllAliases(), ','))
        );
    }

}
