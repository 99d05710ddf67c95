package com.pelvirex.collector.plugin.qliksense.client;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

/**
 * What the connection test reports of a Qlik Sense server: the engine version, through setVersion.
 */
public class QlikSenseBIServerInfo extends BIServerInfo {
}
