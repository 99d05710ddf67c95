/*
 * Holds one username and password pair and hands it out as the JVM-wide default java.net
 * Authenticator once setAsDefaultAuthenticator is called, as a Base64 token of
 * "username:password", and through a toString that hides the password.
 */
package com.pelvirex.collector.plugin.ssrs.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import org.apache.commons.codec.binary.Base64;

public class SSRSAuthenticator extends Authenticator
{
  private String username;
  private String password;
  
  public SSRSAuthenticator(String username, String password)
  {
    // Null credentials become empty strings, so the later toCharArray, concatenation and
    // replaceAll calls never see null.
    this.username = (null != username) ? username : "";
    this.password = (null != password) ? password : "";
  }
  
  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    return new PasswordAuthentication(username, password.toCharArray());
  }

  public byte[] getUserToken()
  {
    return Base64.encodeBase64((username+":"+password).getBytes());
  }

  public void setAsDefaultAuthenticator()
  {
    Authenticator.setDefault(this);
  }

  @Override
  public String toString()
  {
    // The password shows as one '#' per character, so only its length is visible.
    return String.format("%s - %s", username, password.replaceAll(".", "#"));
  }
}
