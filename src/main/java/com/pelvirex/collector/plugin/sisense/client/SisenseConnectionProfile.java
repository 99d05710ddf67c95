/*
 * Username, password and server that clients are compared by.
 */
package com.pelvirex.collector.plugin.sisense.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;

public interface SisenseConnectionProfile extends ConnectionProfile {
    String getUsername();
    String getPassword();
    String getServer();
}
