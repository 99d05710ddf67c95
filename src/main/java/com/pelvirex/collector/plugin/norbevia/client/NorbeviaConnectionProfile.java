package com.pelvirex.collector.plugin.norbevia.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;

/**
 * Credentials and endpoint of one Norbevia connection; all five values decide whether two clients
 * share a profile.
 */
public interface NorbeviaConnectionProfile extends ConnectionProfile {
	public abstract String getServer();
	public abstract String getUsername();
	public abstract String getPassword();
	public abstract String getNamespace();
	public abstract String getDispatcherURL();
}
