/*
 * SSRS server details with nothing added to BIServerInfo; connect sets only the version.
 */
package com.pelvirex.collector.plugin.ssrs.client;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

public class SSRSServerInfo extends BIServerInfo {
}
