/*
 * Holds one cube field that Gson fills: an id, a dimension type read from the JSON key dimtype,
 * and a title. The id is kept as received; getId(false) passes it through StringUtils.strip with
 * "[]", and isThisField compares a name, ignoring case, against both id forms and the title.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubeField {
    private static final Logger log = LoggerFactory.getLogger(CubeField.class);
    private String id;
    @SerializedName("dimtype")
    private DimensionType type;
    private String title;

    public enum DimensionType {
        DATETIME,
        NUMERIC,
        TEXT;

        public Collection<String> getAliases(){
            return new HashSet<>(Arrays.asList(name()));
        }

        /**
         * Checks constants in declaration order, and each constant's only alias is its own name.
         * It returns the first one for which StringUtils.startsWithIgnoreCase(text, name) holds,
         * so "numeric-int" gives NUMERIC. Text that matches nothing is logged and falls back to
         * TEXT.
         */
        public static DimensionType fromString(String text){
            for( DimensionType legacyType : DimensionType.values()){
                for(String legacyName : legacyType.getAliases()){
                    if(StringUtils.startsWithIgnoreCase(text, legacyName)){
                        return legacyType;
                    }
                }
            }
            log.warn("Unknown DimensionType "+text);
            return DimensionType.TEXT;
        }
    }

    public String getId() {
        return getId(true);
    }

    public String getId(boolean withBrackets) {
        return withBrackets ? id : StringUtils.strip(id,"[]");
    }

    public DimensionType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * True when the name equals, ignoring case, the raw id, the stripped id or the title, so
     * callers may pass any of the three.
     */
    public boolean isThisField(String name) {
        return StringUtils.equalsIgnoreCase(getId(true), name) || StringUtils.equalsIgnoreCase(getId(false), name) || StringUtils.equalsIgnoreCase(getTitle(), name);
    }
}
