package com.pelvirex.collector.plugin.googleanalytics.entities;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * Adds the user name the GA account list was fetched for to the connection test response.
 */
public class GoogleAnalyticsServerInfo extends BIServerInfo {
    private String userName;

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
