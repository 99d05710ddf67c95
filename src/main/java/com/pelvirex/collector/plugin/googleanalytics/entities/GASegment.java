package com.pelvirex.collector.plugin.googleanalytics.entities;

/**
 * A segment of the GA management API (e.g. "gaid::-1", "All Users", BUILT_IN), as listed to the
 * user in the BI tool information.
 */
public class GASegment {
    private String segmentId;
    private String name;
    private String type;

    public GASegment(String segmentId, String name, String type) {
        this.segmentId = segmentId;
        this.name = name;
        this.type = type;
    }
}
