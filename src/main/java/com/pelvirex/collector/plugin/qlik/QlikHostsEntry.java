/*
 * Holds one alias-pattern-to-host mapping, read by Gson from the "alias" and "host" keys, and
 * compares entries by both strings so that two entries with the same pattern and host are equal
 * and hash alike.
 */
package com.pelvirex.collector.plugin.qlik;

import com.google.gson.annotations.SerializedName;
import com.pelvirex.util.StringUtils;
import java.util.Objects;

public class QlikHostsEntry {
    @SerializedName("alias")
    private String aliasPattern;
    @SerializedName("host")
    private String redirectionHost;

    public QlikHostsEntry(String keyPattern, String redirectionHost) {
        this.aliasPattern = keyPattern;
        this.redirectionHost = redirectionHost;
    }

    /**
     * The alias pattern becomes the literal "*", so only the host has to be given.
     */
    public QlikHostsEntry(String redirectionHost) {
        this.aliasPattern = "*";
        this.redirectionHost = redirectionHost;
    }

    public String getAliasPattern() {
        return aliasPattern;
    }

    public String getRedirectionHost() {
        return redirectionHost;
    }

    @Override
    public String toString() {
        return String.format("%s -> %s", aliasPattern, redirectionHost);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof QlikHostsEntry)) {
            return false;
        }
        QlikHostsEntry other = (QlikHostsEntry) obj;
        return StringUtils.equals(this.aliasPattern, other.aliasPattern)
                && StringUtils.equals(this.redirectionHost, other.redirectionHost);
    }

    @Override
    public int hashCode() {
        // A null field hashes as 0, matching equals, which accepts nulls; a Gson-built entry
        // missing a key can still be hashed.
        int result = Objects.hashCode(this.aliasPattern);
        // Uses the usual 31-multiplier combination, so entries that equals treats as equal also
        // get equal hashes.
        result = 31 * result + Objects.hashCode(this.redirectionHost);
        return result;
    }
}
