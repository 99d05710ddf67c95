package com.pelvirex.collector.plugin.tableau.entities;

/**
 * A user of a site, as the REST API lists it.
 */
public class User {
    private final String name;
    private final String id;

    public User(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
