/*
 * Adds no members to BIServerInfo; gives Sisense server details their own type.
 */
package com.pelvirex.collector.plugin.sisense.client;

import com.pelvirex.collector.plugin.pluginterface2.entity.BIServerInfo;

public class SisenseServerInfo extends BIServerInfo { }
