/*
 * Builds the body of a JAQL query: the datasource under the key datasource and a list of wrapped
 * JAQL items under metadata. Items are added through the addJAQL overloads or the chainable
 * addJAQLs.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SisenseJAQLRequest {
    @SerializedName("metadata")
    private ArrayList<SisenseJAQL.JAQLItem> jaqlItems = new ArrayList<>();
    @SerializedName("datasource")
    private SisenseDatasource datasource;

    public SisenseJAQLRequest(SisenseDatasource datasource) {
        this.datasource = datasource;
    }

    public void addJAQL(SisenseJAQL.JAQLItem jaqlItem) {
        jaqlItems.add(jaqlItem);
    }

    public void addJAQL(SisenseJAQL jaql) {
        addJAQL(new SisenseJAQL.JAQLItem(jaql));
    }

    /**
     * Appends each element in order and returns this, so a whole request can be built in one
     * expression.
     */
    public SisenseJAQLRequest addJAQLs(List<SisenseJAQL> jaqls) {
        for (SisenseJAQL jaql : jaqls) {
            addJAQL(jaql);
        }
        return this;
    }
}
