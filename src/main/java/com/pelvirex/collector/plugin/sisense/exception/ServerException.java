package com.pelvirex.collector.plugin.sisense.exception;

import com.pelvirex.collector.exception.MIException;

/**
 * The server setting does not name a Sisense server the plugin can reach; carries only a message.
 */
public class ServerException extends MIException
{
    public ServerException(String message)
    {
        super(message);
    }

}
