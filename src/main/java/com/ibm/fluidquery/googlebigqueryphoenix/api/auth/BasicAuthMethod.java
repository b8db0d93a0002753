/*
 * Builds a fixed authorization header value and sets it on every request that is not a login.
 * authenticate takes the session's SecurityToken when no credential names are configured;
 * otherwise it Base64-encodes the string the context assembles from the credential names. The
 * value is stored in token and kept until clear, and needsAuthentication stays true while token is
 * null. After building the token, authenticate runs an optional health-check GET.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An implementation of HTTP Basic authentication.
 */
public class BasicAuthMethod implements AuthMethod {
  private final String[] parameterNames;
  /**
   * A null value means DEFAULT_CREDENTIAL_NAMES are used, and authenticate then tries the
   * SecurityToken secret first.
   */
  private final String[] credentialNames;
  private final String authScheme;
  private final String headerName;
  private final String healthUrl;
  private final String name;
  /**
   * The complete header value, such as "Basic " plus the encoded credentials; it is null before
   * authenticate and after clear.
   */
  private String token;

  /**
   * Lazily computed cache for usesPassword; computing it once is enough because credentialNames is
   * final.
   */
  private Boolean passwordFlag = null;

  /**
   * The quoted middle entry is a literal, so AuthHelper.containsName skips it rather than treating
   * it as a property name.
   */
  private static final String[] DEFAULT_CREDENTIAL_NAMES = new String[]{ "User", "':'", "Password" };

  /**
   * @deprecated Use {@link #BasicAuthMethod(String, String, String, String[], String[], String)}.
   */
  @Deprecated
  public BasicAuthMethod(String name, String authScheme, String headerName, String[] credentialNames, String[] parameterNames) {
    this(name, authScheme, headerName, credentialNames, parameterNames, null);
  }

  /**
   * @param name the name of this auth method
   * @param authScheme the auth scheme (default "Basic")
   * @param headerName the header name (default "Authorization")
   * @param credentialNames a list of property names (or literals) specifying how to construct the credentials
   * @param parameterNames a list of names of non-credential properties for this method
   * @param healthUrl an optional health check URL
   */
  public BasicAuthMethod(String name, String authScheme, String headerName, String[] credentialNames, // TODO UnmodifiableList
      String[] parameterNames, String healthUrl) {
    this.name = name;
    this.authScheme = authScheme;
    this.headerName = headerName;
    this.credentialNames = credentialNames;
    this.parameterNames = parameterNames;
    this.healthUrl = healthUrl;
  }

  @Override
  public AuthType getType() {
    return AuthType.Basic;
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
    return true;
  }

  @Override
  public boolean usesPassword() {
    if (passwordFlag == null) {
      // containsName splits each entry on '|', so an entry such as "Password|Secret" also counts.
      passwordFlag = AuthHelper.containsName(getCredentialNames(), "Password");
    }

    return passwordFlag;
  }

  @Override
  public void authenticate(AuthContext context) {
    char[] v = null;
    if (credentialNames == null) {
      // Without configured credential names, try the security token first.
      v = context.getSessionOptions().getSecret("SecurityToken");
    }
    // Runs when v is still unset, because credential names are configured, or when the security
    // token is missing or empty.
    if (TextUtils.isEmpty(v)) {
      v = Base64Codec.encode((context.lookupCredential(getCredentialNames()))).toCharArray();
    }
    StringBuilder sb = new StringBuilder();
    // A custom authScheme is appended unchanged, so it must carry its own trailing space. A
    // security token is appended raw, not Base64-encoded.
    sb.append(authScheme == null ? "Basic " : authScheme);
    sb.append(v);
    token = sb.toString();
    performHealthCheck(context, healthUrl);
  }

  /**
   * Shared with the other auth methods. An http or https healthUrl is used directly, a relative
   * one is resolved through RequestContext.buildUri, and with no healthUrl the HealthURI session
   * option is used. When none is available, no request is made.
   */
  static void performHealthCheck(AuthContext context, String healthUrl) {
    HttpGet httpGet = null;
    if (healthUrl != null) {
      // The match is case-sensitive, so "HTTPS:..." is sent through buildUri instead.
      if(healthUrl.matches("^https?:.*")){
        httpGet = new HttpGet(healthUrl);
      }
      else {
      try {
        URI uri = ((RequestContext) context).buildUri(healthUrl, null);
        httpGet = new HttpGet(uri);
      } catch(URISyntaxException e) {
        throw PhoenixError.uriSyntaxError(e);
      }
     }
    }

    else
	{
      URI healthUri = context.getSessionOptions().getUri("HealthURI");
      if(healthUri != null) {
        httpGet = new HttpGet(healthUri);
      }
	}

    if(httpGet != null) {
      ((RequestContext) context).execute(httpGet, OperationType.HEALTH, null, ResultFormat.AUTO, "healthuri");
    }
  }

  @Override
  public void reauthenticate(AuthContext sessionOptions) {
    // Rebuilds the token every time and repeats the health check.
    authenticate(sessionOptions);
  }

  @Override
  public void clear(AuthContext sessionOptions) {
    token = null;
  }

  @Override
  public boolean needsAuthentication() {
    return token == null;
  }

  @Override
  public void applyAuth(AuthContext sessionOptions, HttpRequestBase request, OperationType operation) {
    // Header name order is the constructor value, then the AuthHeader option, then
    // "Authorization". For example, an empty constructor value skips the option lookup and ends as
    // "Authorization".
    String h = headerName;
    if (h == null) {
      h = sessionOptions.getSessionOptions().getString("AuthHeader");
    }
    if (TextUtils.isEmpty(h)) {
      h = "Authorization";
    }
    // Login requests never get the header, and no header is set before authenticate has run.
    if (OperationType.LOGIN != operation) {
      if (token != null) {
        request.setHeader(h, token);
      }
    }
  }

  @Override
  public void handleResponse(HttpResponse response, OperationType operation) {
  }

  public String[] getCredentialNames() {
    return credentialNames == null ? DEFAULT_CREDENTIAL_NAMES : credentialNames;
  }
}
