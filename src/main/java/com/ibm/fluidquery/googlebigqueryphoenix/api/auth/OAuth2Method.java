package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.entity.ByteArrayEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpPost;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ResultFormat;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;

/**
 * The {@code OAuth2Method} class implements the OAuth 2.0 client credential protocol in order to provide an access token.
 */
public class OAuth2Method implements AuthMethod {
  private final String name;
  private final String tokenUrl;
  private char[] accessToken;

  // TODO support HTTP basic authentication as well

  /**
   * Constructs an OAuth 2.0 client credential auth method.
   *
   * @param name
   *          the name of this auth method
   * @param tokenUrl
   *          the URL from which the access token is requested
   */
  public OAuth2Method(String name, String tokenUrl) {
    this.name = name;
    this.tokenUrl = tokenUrl;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public AuthType getType() {
    return AuthType.OAuth2;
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
  public void authenticate(AuthContext context) {
    // Clear accessToken before authentication
    accessToken = null;

    // read client id and client secret
    String clientId = OAuth2Auth.getSecretOrDefault(context, "ClientID", null);
    String clientSecret = OAuth2Auth.getSecretOrDefault(context, "ClientSecret", null);

    // Encode value as Base64 string: Basic TOKEN with TOKEN=base64(client id:client secret)
    HttpPost tokenRequest = new HttpPost(tokenUrl);
    // A missing setting is concatenated as the text "null".
    String tempAuthorizationHeader = clientId + ":" + clientSecret;
    String authorizationHeader = TextUtils.basicAuthValue(tempAuthorizationHeader);
    tokenRequest.setHeader("Authorization", authorizationHeader);

    // send POST request with form data "grant_type=client_credentials" to obtain access token
    String content = "grant_type=client_credentials";
    byte[] rawContent = content.getBytes(TextUtils.UTF8);
    HttpEntity entity = new ByteArrayEntity(rawContent, TextUtils.FORM_URLENCODED_UTF8);
    tokenRequest.setEntity(entity);

    // The token request runs as LOGIN, so applyAuth adds no bearer header to it.
    ApiResponse response = ((RequestContext) context).execute(tokenRequest,
        OperationType.LOGIN, null, ResultFormat.JSON, "authenticate");

    // extract access token from JSON response
    if (response.getJson() != null && response.getJson().has("access_token")) {
      accessToken = response.getJson().get("access_token").asText().toCharArray();
    }
  }

  @Override
  public void reauthenticate(AuthContext context) {
    authenticate(context);
  }

  @Override
  public void clear(AuthContext context) {
    accessToken = null;
  }

  @Override
  public boolean needsAuthentication() {
    return accessToken == null;
  }

  @Override
  public void applyAuth(AuthContext context, HttpRequestBase request, OperationType operation) {
    if (OperationType.LOGIN == operation) {
      // nothing is applied to the login request itself
      return;
    }

    // don't apply an empty token by mistake. Must have a token to proceed
    if (accessToken == null) {
      return;
    }

    // Authorization: Bearer <ACCESS_TOKEN>
    request.setHeader("Authorization", "Bearer " + new String(accessToken));
  }

  @Override
  public void handleResponse(HttpResponse response, OperationType operation) {
  }

}
