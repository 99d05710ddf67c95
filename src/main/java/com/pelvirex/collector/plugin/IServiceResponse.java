package com.pelvirex.collector.plugin;

/**
 * The response part in the response-request pattern.
 * 
 *
 * @deprecated
 */
@Deprecated
public interface IServiceResponse
{
    /**
     * Older contract for a plugin response: the format, the serialized bytes, a status code, a
     * message and a filename.
     */
    ContentType getContentType();
    byte[] serialize() throws com.pelvirex.collector.exception.SerializationException;
    ResponseCode getResponseCode();
    String getMessage();
    String getFilename();
}
