package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import java.net.URI;

/**
 * Mutable holder for OAuth client settings, endpoints and tokens. error starts as "" rather than
 * null.
 */
public class ConnectionConfig {

   public String clientId = null, clientSecret = null;

   public String tokenUri = null;

   public URI authUri = null;
   public String redirectUri = null;
   public String scopeList = null;
   public String accessToken = null;
   public String refreshToken = null;
   public String oAuthCode = null;
   public String error = "";

   /**
    * volatile, so a change written by one thread is seen by threads reading it on another.
    */
   public volatile boolean wait = false;
   public CallbackServer oauthRedirectHandler = null;

   public String authCodeRequestCredentialsMode = null;

   @Override
   public String toString() {
      // Lists every field in turn; null fields print as "null".
      StringBuilder b = new StringBuilder(512);
      b.append("{clientID: ").append(clientId)
         .append(", clientSecret: ").append(clientSecret)
         .append(", tokenURI: ").append(tokenUri)
         .append(", authURI: ").append(authUri)
         .append(", redirectURI: ").append(redirectUri)
         .append(", scopeList: ").append(scopeList)
         .append(", authCodeRequestCredentialsMode: ").append(authCodeRequestCredentialsMode)
         .append(", accessToken: ").append(accessToken)
         .append(", refreshToken: ").append(refreshToken)
         .append(", oAuthCode: ").append(oAuthCode)
         .append(", error: ").append(error)
         .append(", wait: ").append(wait)
         .append(", oauthRedirectHandler: ").append(oauthRedirectHandler)
         .append('}');
      return b.toString();

   }
}
