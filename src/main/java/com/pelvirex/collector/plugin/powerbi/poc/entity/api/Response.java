/*
 * Generic wrapper for API list payloads that exposes the entities from their value array.
 */
package com.pelvirex.collector.plugin.powerbi.poc.entity.api;

import java.util.List;

public class Response<T extends PowerBIEntity> {

    private List<T> value;

    public Response() {
    }

    public List<T> getValue() {
        return value;
    }

}
