/*
 * Adds server, username and password accessors to the generic connection profile used by the
 * Redash client.
 */
package com.pelvirex.collector.plugin.redash.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;

public interface RedashConnectionProfile extends ConnectionProfile {
    String getServer();
    String getUsername();
    String getPassword();
}
