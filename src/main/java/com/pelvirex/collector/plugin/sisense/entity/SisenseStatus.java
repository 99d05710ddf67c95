/*
 * Holds a status response that Gson fills: a version string and a license object with an expiry
 * flag, read from the key license. Both classes override toString to print their fields, in the
 * form SisenseStatus{license=SisenseLicense{isExpired=false}, version='...'}.
 */
package com.pelvirex.collector.plugin.sisense.entity;

import com.google.gson.annotations.SerializedName;

public class SisenseStatus {
    public class SisenseLicense {
        /**
         * Gson fills this from a JSON key named isExpired, since no SerializedName is set on it.
         */
        boolean isExpired;

        public boolean isExpired() {
            return isExpired;
        }

        @Override
        public String toString() {
            return "SisenseLicense{" +
                    "isExpired=" + isExpired +
                    '}';
        }
    }

    @SerializedName("license")
    SisenseLicense license;
    String version;

    public SisenseLicense getLicenseInfo() {
        return license;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        return "SisenseStatus{" +
                "license=" + license +
                ", version='" + version + '\'' +
                '}';
    }
}
