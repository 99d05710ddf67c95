/*
 * Holds the server status message that Runner.testConnection reads from TreasureData, alongside
 * the inherited server info.
 */
package com.pelvirex.collector.plugin.treasuredata;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

public class TreasureDataServerInfo extends BIServerInfo {
	private String serverStatus;

	public String getServerStatus() {
		return serverStatus;
	}

	public void setServerStatus(String serverStatus) {
		this.serverStatus = serverStatus;
	}



}
