package com.pelvirex.collector.plugin.redash.client;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * What the session call tells of the Redash server: its organization, and from the client
 * configuration its version and date format.
 */
public class RedashServerInfo extends BIServerInfo {
    private String organizationName;
    private String dateFormat;

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }
}
