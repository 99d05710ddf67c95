package com.pelvirex.collector.plugin.tableau.entities;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * The server's product version and the REST API version the plugin uses with it.
 */
public class TableauServerInfo extends BIServerInfo {
}
