package com.pelvirex.collector.plugin;

/**
 * Maintains connection parameters.
 *
 * @deprecated
 */
@Deprecated
public class ConnectionParameter extends PluginParameter
{
}
