package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;

/**
 * An {@code AuthMethod} represents a database authentication method.
 */
public interface AuthMethod {
  /**
   * Shared empty array returned by methods that take no parameters; callers must not modify it.
   */
  static final String[] EMPTY_NAMES = new String[]{};
  static final String[] USER_PASSWORD_NAMES = new String[]{ "User", "Password" };

  AuthType getType();

  String getName();

  String[] getParameterNames();

  /**
   * Indicates whether this authentication method should include authentication
   * in initial requests on a session.
   */
  boolean isPreemptive();

  /**
   * Indicates whether this auth method supports password authentication.
   */
  boolean usesPassword();

  /**
   * Sets up whatever state applyAuth needs; the implementations here may also run a health check
   * request.
   */
  void authenticate(AuthContext sessionOptions);

  /**
   * Reauthenticates if necessary, and may refresh the authentication token.
   */
  void reauthenticate(AuthContext sessionOptions);

  /**
   * Drops cached auth state so that the next use starts afresh.
   */
  void clear(AuthContext sessionOptions);

  /**
   * Indicates whether this object needs a call to authenticate.
   */
  boolean needsAuthentication();

  /**
   * Applies authentication to a request.
   */
  void applyAuth(AuthContext sessionOptions, HttpRequestBase request, OperationType operation);

  /**
   * Processes side-effects of a response, especially any authentication information
   * in the response headers.
   */
  void handleResponse(HttpResponse response, OperationType operation);

}
