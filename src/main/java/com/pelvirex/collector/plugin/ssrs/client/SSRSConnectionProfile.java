/*
 * Extends ConnectionProfile with the username, password and domain that the SSRS client is built
 * from and compared by.
 */
package com.pelvirex.collector.plugin.ssrs.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;

public interface SSRSConnectionProfile extends ConnectionProfile {

    String getUsername();
    String getPassword();
    String getDomain();
}
