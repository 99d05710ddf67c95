/*
 * Supplies Apache HttpClient with an NTLM authentication scheme whose message handling goes
 * through a JCIFSEngine, building a new scheme on every call.
 */
package com.pelvirex.collector.plugin.ssrs.security;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.protocol.HttpContext;

public class JCIFSNTLMSchemeFactory implements AuthSchemeProvider
{
  @Override
  public AuthScheme create(HttpContext httpContext)
  {
    return new NTLMScheme(new JCIFSEngine());
  }
}
