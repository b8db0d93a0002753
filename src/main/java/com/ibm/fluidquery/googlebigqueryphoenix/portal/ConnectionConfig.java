/*
 * Groups the values of an OAuth authorization exchange, from client settings and endpoints to the
 * tokens, code or error message it yields, in public fields that callers read and write directly;
 * toString joins every field into one brace-wrapped line in a fixed order.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.portal;

import java.net.URI;

/**
 * Mutable holder for OAuth client settings, endpoints and tokens. errorMessage starts as "" rather than
 * null.
 */
public class ConnectionConfig {

   public String clientId = null, clientSecret = null;

   public String tokenUri = null;

   public URI authUri = null;
   public String redirectUri = null;
   public String scope = null;
   public String accessToken = null;
   public String refreshToken = null;
   public String authCode = null;
   public String errorMessage = "";

   /**
    * Being volatile, a change made by one thread is seen by another thread that reads this flag in
    * a loop.
    */
   public volatile boolean waiting = false;
   public CallbackServer callbackServer = null;

   public String clientCredentialsMode = null;

   @Override
   public String toString() {
      // 512 is only the starting capacity; the builder grows when the text is longer.
      StringBuilder b = new StringBuilder(512);
      b.append("{clientID: ").append(clientId)
         .append(", clientSecret: ").append(clientSecret)
         .append(", tokenURI: ").append(tokenUri)
         .append(", authURI: ").append(authUri)
         .append(", redirectURI: ").append(redirectUri)
         .append(", scopeList: ").append(scope)
         .append(", authCodeRequestCredentialsMode: ").append(clientCredentialsMode)
         .append(", accessToken: ").append(accessToken)
         .append(", refreshToken: ").append(refreshToken)
         .append(", oAuthCode: ").append(authCode)
         .append(", error: ").append(errorMessage)
         .append(", wait: ").append(waiting)
         .append(", oauthRedirectHandler: ").append(callbackServer)
         .append('}');
      return b.toString();

   }
}
