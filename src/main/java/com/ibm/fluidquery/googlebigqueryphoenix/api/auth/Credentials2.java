package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;

/**
 * A simple set of credentials.
 */
public class Credentials2 {
  // These fields are shared by classes in this package.
  public String userName = null;
  /**
   * All fields start null; the char[] fields hold secrets, and lastResponse holds the most recent
   * API response.
   */
  public String domain = null;
  public char[] password = null;
  public char[] securityToken = null;
  public char[] clientSecret = null;
  public char[] accessToken = null;
  public char[] refreshToken = null;
  public char[] sslPassphrase = null;
  public ApiResponse lastResponse = null;
  
}
