/*
 * Describes a datasource that JAQL requests carry in one of two shapes. When only the title is
 * set, asJsonElement returns the title as a bare JSON string; otherwise Gson serializes the whole
 * object with all five fields.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.pelvirex.util.StringUtils;

public class SisenseDatasource {
    private String title;
    private String fullname;
    private String id;
    private String address;
    private String database;

    public SisenseDatasource() {
    }

    public SisenseDatasource(String title) {
        this.title = title;
    }

    public SisenseDatasource(String title, String fullname, String id, String address, String database) {
        this.title = title;
        this.fullname = fullname;
        this.id = id;
        this.address = address;
        this.database = database;
    }

    /**
     * True when fullname, id, address and database are each null or whitespace by
     * StringUtils.isNullOrWhitespace; the title itself is not checked.
     */
    public boolean isTitleOnly() {
        return StringUtils.isNullOrWhitespace(fullname) && StringUtils.isNullOrWhitespace(id) &&
                StringUtils.isNullOrWhitespace(address) && StringUtils.isNullOrWhitespace(database);
    }

    public JsonElement asJsonElement() {
        if (isTitleOnly()) {
            // A title-only datasource, such as one built with the one-argument constructor,
            // becomes a plain string like "Sales" instead of an object.
            return new JsonPrimitive(title);
        }
        return new Gson().toJsonTree(this);
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getDatabase() {
        return database;
    }

    public String getFullname() {
        return fullname;
    }


}
