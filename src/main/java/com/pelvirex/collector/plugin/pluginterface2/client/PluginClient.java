/*
 * Base for plugin clients, shared as one instance per equal connection profile. create asks
 * PluginClientStorage for a cached client whose equalsByConnectionProfile accepts the profile.
 * Only if none does, it builds one through the subclass's ConnectionProfile constructor and caches
 * it. Each instance takes its id from a static counter.
 */
package com.pelvirex.collector.plugin.pluginterface2.client;

import java.lang.reflect.Constructor;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PluginClient {

    private static final Logger logger = LoggerFactory.getLogger(PluginClient.class);

    /**
     * Shared by all subclasses, so ids start at 1 and rise by one for every client instance,
     * whether or not it came through create.
     */
    private static AtomicInteger ID = new AtomicInteger(0);
    private final int id = ID.incrementAndGet();
    private final ConnectionProfile connectionProfile;

    protected PluginClient(ConnectionProfile connectionProfile) {
        this.connectionProfile = connectionProfile;
    }

    public static synchronized <T extends PluginClient> T create(ConnectionProfile connectionProfile, Class<T> type) {
        // reuse a cached client with an equal connection profile, if any
        @SuppressWarnings("unchecked")
        T client = (T) PluginClientStorage.getClientFromCache(connectionProfile);

        // The method is synchronized, so the lookup and the add happen as one step and only one
        // client is created and cached for an equal profile.
        if (client == null) {
            try {
                // The subclass must declare a constructor whose single parameter type is exactly
                // ConnectionProfile; setAccessible lets it stay protected or private.
                Constructor<T> constructor = type.getDeclaredConstructor(ConnectionProfile.class);
                constructor.setAccessible(true);
                client = constructor.newInstance(connectionProfile);
                PluginClientStorage.addPluginClient(client);

                logger.debug("Created new PluginClient with id - {} and class - {}", client.getId(), client.getClass().getCanonicalName());
            } catch (Exception e) {
                // Any failure, such as a missing constructor or one that throws, is logged and
                // leaves client null, so nothing is cached and null is returned.
                logger.error("Can not create Plugin client. Error message -> {}", e.getMessage());
            }
        } else {
            logger.debug("Reusing client #{}, client class - {}", client.getId(), client.getClass().getCanonicalName());
        }

        return client;
    }

    public abstract boolean equalsByConnectionProfile(ConnectionProfile connectionProfile);

    public int getId() {
        return id;
    }

    public ConnectionProfile getConnectionProfile() {
        return connectionProfile;
    }

}
