/*
 * Empty marker type for a client's connection settings, which clients compare when deciding reuse.
 */
package com.pelvirex.collector.plugin.pluginterface2.client;

public interface ConnectionProfile {
}
