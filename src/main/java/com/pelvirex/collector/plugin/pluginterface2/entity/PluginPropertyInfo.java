package com.pelvirex.collector.plugin.pluginterface2.entity;

/**
 * A setting a plugin accepts, as listed in its PluginInfo.
 */
public class PluginPropertyInfo {
}
