/*
 * Maps the one-letter type codes sent with plugin responses to constants, ignoring case, so "I" or
 * "i" gives IMAGE.
 */
package com.pelvirex.collector.plugin.qlik.shell.response;

import com.pelvirex.util.StringUtils;

public enum PluginNETResponseType {
	ERROR ("e"), IMAGE ("i"), CSV ("c"), TEXT ("t");
	
	private String value;

	private PluginNETResponseType(String value) {
		this.value = value;
	}

	public static PluginNETResponseType fromString(String str) throws IllegalArgumentException  {
		for(PluginNETResponseType type: PluginNETResponseType.values() ) {
			if ( StringUtils.equalsIgnoreCase(type.value, str)) {
				return type;
			}
		}
		
		// A code that matches none of the four constants, such as "x", ends here.
		throw new IllegalArgumentException("Malformed response type.");
	}
}
