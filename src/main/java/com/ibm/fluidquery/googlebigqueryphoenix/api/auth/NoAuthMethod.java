/*
 * Implements authentication as a no-op. It reports type None and name "none", has no parameters,
 * and is neither preemptive nor password-based. needsAuthentication always returns false, so
 * callers have no reason to call authenticate, whose body is empty anyway. Requests go out
 * unchanged and responses are ignored.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;

/**
 * An {@link AuthMethod} for use with no authentication requirement.
 */
public class NoAuthMethod implements AuthMethod {
  @Override
  public String getName() {
    return "none";
  }

  @Override
  public AuthType getType() {
    return AuthType.None;
  }

  @Override
  public String[] getParameterNames() {
    return EMPTY_NAMES;
  }

  @Override
  public boolean isPreemptive() {
    return false;
  }

  @Override
  public boolean usesPassword() {
    return false;
  }

  @Override
  public void authenticate(AuthContext sessionOptions) {
    // NOP
  }

  @Override
  public void reauthenticate(AuthContext sessionOptions) {
    // NOP
  }

  @Override
  public void clear(AuthContext sessionOptions) {
    // NOP
  }

  @Override
  public boolean needsAuthentication() {
    return false;
  }

  @Override
  public void applyAuth(AuthContext sessionOptions, HttpRequestBase request, OperationType operation) {
    // NOP
  }

  @Override
  public void handleResponse(HttpResponse response, OperationType operation) {
    // NOP
  }
}
