package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.DatabaseMetadata;

/**
 * The header auth scheme inserts a static token in the headers of each request.
 *
 * As a shorthand, the "password" part of the raw credentials may be mapped to
 * the value of the header.
 */
public class HeaderAuthMethod implements AuthMethod {
  private final String name;
  private final String header;
  /**
   * When tokenNames is null, the SecurityToken secret is used, or Password if that is null or
   * empty.
   */
  private String[] tokenNames;
  private final String[] parameterNames;
  private final String healthUrl;
  private String token;

  /**
   * @deprecated Use {@link #HeaderAuthMethod(String, String, String[], String[], String)}.
   */
  @Deprecated
  public HeaderAuthMethod(String name, String header, String[] parameterNames) {
    this(name, header, null, parameterNames, null);
  }

  /**
   * @deprecated Use {@link #HeaderAuthMethod(String, String, String[], String[], String)}.
   */
  @Deprecated
  public HeaderAuthMethod(String name, String header, String[] tokenNames, String[] parameterNames) {
    this(name, header, tokenNames, parameterNames, null);
  }

  /**
   * Constructs a new method to insert a constant value into HTTP headers.
   *
   * @param name the name of the authentication method
   * @param header the name of the HTTP header to insert
   * @param tokenNames a list of the tokens used to generate the header value ("SecurityToken" by default)
   * @param parameterNames a list of the auth-specific connection property names
   * @param healthUrl an optional health check URL
   */
  public HeaderAuthMethod(String name, String header, String[] tokenNames,
      String[] parameterNames, String healthUrl) {
    this.name = name;
    this.header = header;
    this.tokenNames = tokenNames;
    this.parameterNames = parameterNames;
    this.healthUrl = healthUrl;
  }

  @Override
  public AuthType getType() {
    return AuthType.Header;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getParameterNames() {
    return parameterNames;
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
    // TODO eliminate aliasing by adding static/fixed tokens, rather than properties with default values that can't be anticipated
    if (tokenNames != null) {
      // The header value is the credential lookup of the token names, which may combine several
      // names and literals.
      token = sessionOptions.lookupCredential(tokenNames);
    }
    else {
      char[] token2 = sessionOptions.getSessionOptions().getSecret("SecurityToken");
      if (token2 == null || token2.length == 0) {
        token2 = sessionOptions.getSessionOptions().getSecret("Password");
      }
      // The token stays null when neither secret is set, so needsAuthentication remains true.
      token = token2 == null ? null : new String(token2);
    }
    BasicAuthMethod.performHealthCheck(sessionOptions, healthUrl);
  }

  @Override
  public void reauthenticate(AuthContext sessionOptions) {
    authenticate(sessionOptions);
  }

  @Override
  public void clear(AuthContext sessionOptions) {
    this.token = null;
  }

  @Override
  public boolean needsAuthentication() {
    // Constant tokens never need retesting.
    return token == null;
  }

  @Override
  public void applyAuth(AuthContext sessionOptions, HttpRequestBase request, OperationType operation) {
    String h = header;

    if (h == null) {
      // Look up the header name in the connection metadata.
      DatabaseMetadata metadata = sessionOptions.getDatabaseMetadata();
      // Assumes the metadata connection is an XmlConnectionMetadata; any other type throws
      // ClassCastException.
      XmlConnectionMetadata xmlConn = metadata == null ? null : (XmlConnectionMetadata) metadata.getConnection();
      // Header name precedence: constructor value, then the connection metadata AuthHeader, then
      // the session option, then "Authorization".
      h = xmlConn == null ? null : (String) xmlConn.getOption("AuthHeader");
    }
    if (h == null) {
      h = sessionOptions.getSessionOptions().getString("AuthHeader");
    }
    if (TextUtils.isEmpty(h)) {
      h = "Authorization";
    }
    // No header is added on LOGIN or before a token exists.
    if (OperationType.LOGIN != operation && token != null) {
      request.setHeader(h, token);
    }
  }

  @Override
  public void handleResponse(HttpResponse response, OperationType operation) {
  }

}
