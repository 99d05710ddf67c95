/*
 * Base for exported objects: each subclass supplies its own external id and report, and
 * toExternalReports converts a list of objects in order.
 */
package com.pelvirex.collector.plugin.beckon.entity;

import com.pelvirex.collector.plugin.pluginterface2.entity.ExternalReport;
import com.pelvirex.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class BeckonObject {

    private String id;
    private DisplayInfo displayInfo;

    public String getId() {
        return id;
    }

    /**
     * Requires displayInfo to be set. A null or blank display name falls back to "Chart " plus the
     * id for every subclass, so id 12 gives "Chart 12".
     */
    public String getName() {
        String name = displayInfo.getName();
        return StringUtils.isNullOrWhitespace(name) ? ("Chart " + getId()) : (name);
    }

    public abstract String getExternalId();
    public abstract ExternalReport toExternalReport();

    public static List<ExternalReport> toExternalReports(List<BeckonObject> objects) {
        List<ExternalReport> res = new ArrayList<>();
        for (BeckonObject obj : objects) {
            res.add(obj.toExternalReport());
        }
        return res;
    }
}
