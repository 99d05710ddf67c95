package com.pelvirex.collector.plugin.sisense.exception;

import com.pelvirex.collector.exception.MIException;

/**
 * Exception type for failures specific to the Sisense plugin; carries only a message.
 */
public class SisenseException extends MIException
{
    public SisenseException(String message)
    {
        super(message);
    }

}
