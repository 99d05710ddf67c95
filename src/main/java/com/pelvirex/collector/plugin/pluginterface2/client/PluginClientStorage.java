/*
 * Process-wide list of the clients that PluginClient.create searches and extends; copy-on-write
 * lets a lookup iterate while another thread adds.
 */
package com.pelvirex.collector.plugin.pluginterface2.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginClientStorage {

    // No close/clean up method is required
    private static final List<PluginClient> CACHE = new CopyOnWriteArrayList<>();

    /**
     * Scans in insertion order and returns the first match, or null; the cast to T is unchecked.
     */
    public static <T extends PluginClient> T getClientFromCache(ConnectionProfile connectionProfile) {
        for (PluginClient client : CACHE) {
            if (client.equalsByConnectionProfile(connectionProfile)) {
                return (T) client;
            }
        }
        return null;
    }

    public static boolean addPluginClient(PluginClient client) {
        return CACHE.add(client);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public static List<PluginClient> getCache() {
        return CACHE;
    }

}
