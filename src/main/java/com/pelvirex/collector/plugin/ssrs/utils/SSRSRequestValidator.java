/*
 * Checks request settings before use and returns true or throws IllegalArgumentException. The
 * server must be an optional http(s) scheme and host labels with an optional port, at most 255
 * characters. A port may not appear both inline and in the port setting, and a known command is
 * required.
 */
package com.pelvirex.collector.plugin.ssrs.utils;

import com.pelvirex.collector.plugin.ssrs.SSRSSettings;

import org.apache.commons.lang.Validate;

public class SSRSRequestValidator
{
  private static final int MAX_HOST_LENGTH = 255;
  /**
   * The port needs two to five digits not starting with 0, so ":80" passes while ":8" fails the
   * whole host.
   */
  private static final String hostPattern = "^(https?://)?([A-Za-z0-9][0-9A-Za-z-_]{0,63})(\\.[A-Za-z0-9][0-9A-Za-z-_]{0,63})*(:[1-9]\\d{1,4})?$";

  public static boolean validateFields(SSRSSettings settings) throws IllegalArgumentException
  {
    String uri = settings.getServer();
    Validate.notNull(uri);

    if (!uri.matches(hostPattern) || uri.length() > MAX_HOST_LENGTH)
    {
      throw new IllegalArgumentException(String.format("Error in hostname: %s", uri));
    }

    if (uri.matches(".*:[1-9]\\d{1,4}$") && settings.getPort() > 0)
    {
      throw new IllegalArgumentException(String.format("Multiple port definition error: %s", uri));
    }
    
    switch (settings.getCommand())
    {
    case getPDF:
    case getImage:
    case getSchema:
    case testConnection:
    case getObjects:
    case query:
      return true;
    default:
      throw new IllegalArgumentException("No plugin command passed in!");
    }
  }
}
