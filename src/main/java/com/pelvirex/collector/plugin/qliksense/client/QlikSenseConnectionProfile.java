package com.pelvirex.collector.plugin.qliksense.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;

/**
 * Connection profile for QlikSense plugin
 * 
 */
public interface QlikSenseConnectionProfile extends ConnectionProfile
{

    /**
     * Username to connect to QlikSense.
     * 
     * @return Username string
     */
    String getUsername();

    /**
     * read field userDomain
     * 
     * @return userDomain
     */
    String getUserDomain();

    /**
     * Password to connect to QlikSense.
     * 
     * @return Password string
     */
    String getPassword();

    /**
     * Address of the QlikSense server.
     * 
     * @return Server address
     */
    String getServer();

    /**
     * Path to client authentication certificate key.
     * 
     * @return Path to client key file
     */
    String getClientKeyPath();

    /**
     * Passphrase for client authentication certificate key.
     * 
     * @return Passphrase for client key
     */
    String getClientKeyPass();

    /**
     * Socket Timeout
     * 
     * @return socket timeout
     */
    int getSocketTimeout();
}
