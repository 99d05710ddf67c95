/*
 * Exposes the connection settings the QlikView client reads: user name, password, user domain,
 * server, server folder path, a list of host entries and two boolean flags.
 */
package com.pelvirex.collector.plugin.qlik.client;

import com.pelvirex.collector.plugin.pluginterface2.client.ConnectionProfile;
import com.pelvirex.collector.plugin.qlik.QlikHostsEntry;

import java.util.List;

public interface QlikViewConnectionProfile extends ConnectionProfile {
	public String getUsername();
	public String getPassword();
	public String getUserDomain();
	public String getServer();
	public boolean isUseAuthForQMS();
	public String getPathToServerFolder();
	public List<QlikHostsEntry> getQlikHosts();
	public boolean isUseQmsApi();
}
