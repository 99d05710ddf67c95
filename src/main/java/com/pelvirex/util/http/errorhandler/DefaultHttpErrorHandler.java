/*
 * Checks HTTP responses and translates caught exceptions into the collector's exception types.
 * checkResponse accepts only status 200; every other code throws HttpErrorHandlerException, and
 * 500 gets a server-side message of its own. catchException rethrows its argument so the catch
 * clauses can sort it by type: ClientProtocolException becomes an unchecked MIRuntimeException,
 * anything else a checked MIException.
 */
package com.pelvirex.util.http.errorhandler;

import com.pelvirex.collector.exception.HttpErrorHandlerException;
import com.pelvirex.collector.exception.MIException;
import com.pelvirex.collector.exception.MIRuntimeException;
import com.pelvirex.util.http.HttpExecutor;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultHttpErrorHandler implements HttpErrorHandler {

  private static final Logger log = LoggerFactory.getLogger(HttpExecutor.class);

  @Override
  public void checkResponse(CloseableHttpResponse resp) throws HttpErrorHandlerException {
    final int respCode = resp.getStatusLine().getStatusCode();
    log.debug("Response code: {}", respCode);

    // Any code other than 200 fails, including other 2xx codes such as 204 or 201.
    if (respCode != HttpStatus.SC_OK) {
      switch (respCode) {
        case HttpStatus.SC_INTERNAL_SERVER_ERROR:
          throw new HttpErrorHandlerException(String.format("Something wrong on  server side. Error code %s",
              respCode));
        default:
          throw new HttpErrorHandlerException(String.format("Unexpected response code %s", respCode));
      }
    }
  }

  @Override
  public void catchException(Exception e) throws MIException {
    try {
      // Rethrowing e lets the catch clauses dispatch on its runtime type; the new exception
      // carries only the message string.
      throw e;
    } catch (ClientProtocolException cpe) {
      throw new MIRuntimeException(cpe.getMessage());
    } catch (Exception ex) {
      throw new MIException(e.getMessage());
    }
  }
}
