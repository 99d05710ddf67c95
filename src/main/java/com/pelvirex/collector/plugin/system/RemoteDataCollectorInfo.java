package com.pelvirex.collector.plugin.system;

import java.net.URL;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * How the daemon that ran a getDataCollectorInfo job reaches its reporting server.
 */
@Data
@AllArgsConstructor
public class RemoteDataCollectorInfo {
	private String hostname;
	private String password;
	private URL requestURL;
}
