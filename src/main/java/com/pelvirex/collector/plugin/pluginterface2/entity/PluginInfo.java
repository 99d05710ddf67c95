/*
 * Mutable bean for a plugin's name, version, hierarchy flag and property list, with setters that
 * return this for chaining.
 */
package com.pelvirex.collector.plugin.pluginterface2.entity;

import java.util.List;

import lombok.Data;

/**
 * Lombok adds equals, hashCode and toString, and does not generate getters or setters whose names
 * are already declared below.
 */
@Data
public class PluginInfo {
    private String pluginName;
    private String pluginVersion;
    /**
     * transient keeps the flag out of Java serialization and out of Lombok's equals and hashCode.
     */
    private transient boolean supportsHierarchy;
    private List<PluginPropertyInfo> pluginProperty;

    public PluginInfo(String pluginName, String pluginVersion) {
        this.pluginName = pluginName;
        this.pluginVersion = pluginVersion;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public boolean isSupportsHierarchy() {
        return supportsHierarchy;
    }

    public List<PluginPropertyInfo> getPluginProperty() {
        return pluginProperty;
    }

    public PluginInfo setPluginName(String pluginName) {
        this.pluginName = pluginName;
        return this;
    }

    public PluginInfo setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
        return this;
    }

    public PluginInfo setSupportsHierarchy(boolean supportsHierarchy) {
        this.supportsHierarchy = supportsHierarchy;
        return this;
    }

    public PluginInfo setPluginProperty(List<PluginPropertyInfo> pluginProperty) {
        this.pluginProperty = pluginProperty;
        return this;
    }
}
