/*
 * Enum with no constants, so only null can hold this type.
 */
package com.pelvirex.collector.plugin.pluginterface2.entity;

public enum PluginPropertyType {
;
}
