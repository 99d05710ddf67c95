/*
 * Lists report output kinds and turns a list of them into a delimited string.
 */
package com.pelvirex.collector.plugin;

import java.util.List;

/**
 * An enum describing report capabilities.
 *
 */
public enum ReportCapability {
    DATA,  IMAGE, PDF;

    public static ReportCapability[] suportedValues() {
        // PDF is left out of this set.
        ReportCapability[] res = new ReportCapability[] { DATA, IMAGE };
        return res;
    }

    public static String serialize(List<ReportCapability> capabilities) {
        StringBuilder builder = new StringBuilder();
        if (capabilities == null || capabilities.size() == 0)
            return builder.toString();
        for (ReportCapability capability : capabilities) {
            // Each entry gets its own pair of semicolons, so [DATA, IMAGE] gives ";DATA;;IMAGE;".
            // A null or empty list gives "".
            builder.append(";").append(capability).append(";");
        }
        return builder.toString();
    }
}
