/*
 * Builds a QlikShellRequest from the settings and runs it through ShellCommandExecutor. A
 * non-blank server folder path marks the request as local. The CSV variant adds the "getCSV"
 * argument.
 */
package com.pelvirex.collector.plugin.qlik.shell;

import com.pelvirex.collector.plugin.qlik.QlikSettings;
import com.pelvirex.collector.plugin.qlik.shell.response.PluginNETResponse;
import com.pelvirex.util.StringUtils;

public class QlikShellClient {

	public PluginNETResponse DirectCall(QlikSettings settings) throws Exception {
		boolean isLocalCall = !StringUtils.isNullOrWhitespace(settings.getPathToServerFolder());
		
		return ShellCommandExecutor.execute(new QlikShellRequest(settings, isLocalCall), settings);
	}
	
	public PluginNETResponse DirectCallCSV(QlikSettings settings) throws Exception {
		boolean isLocalCall = !StringUtils.isNullOrWhitespace(settings.getPathToServerFolder());
		
		return ShellCommandExecutor.execute(new QlikShellRequest(settings, "getCSV", isLocalCall), settings);
	}
	
}
