/*
 * Collects JAQL items that Gson writes under the key filters. Each SisenseJAQL passed in is
 * wrapped in a JAQLItem, and addJAQLs returns the same instance so calls can be chained.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SisenseDashboardFilter {
    @SerializedName("filters")
    private ArrayList<SisenseJAQL.JAQLItem> jaqlItems = new ArrayList<>();

    public void addJAQL(SisenseJAQL.JAQLItem jaqlItem) {
        jaqlItems.add(jaqlItem);
    }
    public void addJAQL(SisenseJAQL jaql) {
        addJAQL(new SisenseJAQL.JAQLItem(jaql));
    }

    /**
     * Adds the items in list order; a null list throws NullPointerException in the loop.
     */
    public SisenseDashboardFilter addJAQLs(List<SisenseJAQL> jaqls) {
        for (SisenseJAQL jaql : jaqls) {
            addJAQL(jaql);
        }
        return this;
    }
}
