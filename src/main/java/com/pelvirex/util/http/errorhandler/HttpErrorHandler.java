/*
 * Lets callers validate an HTTP response's status and convert a caught exception into an
 * MIException, with each method reporting failure by throwing.
 */
package com.pelvirex.util.http.errorhandler;

import com.pelvirex.collector.exception.HttpErrorHandlerException;
import com.pelvirex.collector.exception.MIException;

import org.apache.http.client.methods.CloseableHttpResponse;

public interface HttpErrorHandler {

  void checkResponse(CloseableHttpResponse resp) throws HttpErrorHandlerException;

  void catchException(Exception e) throws MIException;
}
