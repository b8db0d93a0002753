package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HeaderElement;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpEntity;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.StatusLine;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpEntityEnclosingRequestBase;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixError;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.DigestProvider;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.OperationType;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * An implementation of the HTTP Digest authentication method defined in RFC 2617.
 *
 * A 401 response with a WWW-Authenticate header provides the realm, nonce, opaque
 * value, quality of protection and algorithm. Later requests carry an Authorization
 * header built from these values and the user's credentials.
 */
public class DigestAuthMethod implements AuthMethod {
  /**
   * Digest state comes from a 401 challenge handled in handleResponse; before that, applyAuth adds
   * nothing.
   */
  private final String name;
  private final String healthUrl;

  /**
   * The prefix of the Authorization header value, {@code Digest } by default.
   */
  private final String authScheme;
  private final String headerName;
  /**
   * The realm for authentication is gotten from the WWW-Authenticate header.
   * Will not be present until a 401 response has been handled.
   */
  private String realm;

  /**
   * The server nonce from the WWW-Authenticate header.
   */
  private String nonce;
  /**
   * A random hex string chosen by the client and used with the server nonce in responses.
   */
  private String clientNonce;
  /**
   * The digest algorithm, such as MD5 or MD5-sess.
   */
  private String algorithm;

  /**
   * The quality of protection to use, such as auth or auth-int.
   */
  private String qop;
  // The number of requests sent with the current nonce.
  private int nonceCount;
  /**
   * The server-provided value that the client sends back without change.
   */
  private String opaque;

  @Deprecated
  public DigestAuthMethod(String name, String authScheme, String headerName) {
    this(name, authScheme, headerName, null);
  }
  
  public DigestAuthMethod(String name, String authScheme, String headerName, String healthUrl) {
    this.name = name;
    this.authScheme = authScheme;
    this.headerName = headerName;
    this.healthUrl = healthUrl;
  }

  @Override
  public AuthType getType() {
    return AuthType.Digest;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getParameterNames() {
    return AuthMethod.USER_PASSWORD_NAMES;
  }

  @Override
  public boolean isPreemptive() {
    return true;
  }

  @Override
  public boolean usesPassword() {
    return true;
  }

  @Override
  public void authenticate(AuthContext sessionOptions) {
    // No credentials are exchanged here; the digest header is built per request once a challenge
    // has been seen.
    BasicAuthMethod.performHealthCheck(sessionOptions, healthUrl);
  }

  @Override
  public void reauthenticate(AuthContext sessionOptions) {
    authenticate(sessionOptions);
  }

  @Override
  public void clear(AuthContext sessionOptions) {
    realm = null;
    algorithm = null;
    qop = null;
    nonce = null;
    clientNonce = null;
    opaque = null;
    // With realm null again, the next 401 challenge is parsed afresh.
    nonceCount = 0;
  }

  @Override
  public boolean needsAuthentication() {
    // TODO make a fuller analysis
    return false;
  }

  @Override
  public void applyAuth(AuthContext sessionOptions, HttpRequestBase request, OperationType operation) {
    if (OperationType.LOGIN != operation) {
      if (realm != null) {
        ConnectionProperties2 sessionProperties = sessionOptions.getSessionOptions();
        String value = buildDigestHeader(getPrefix(), sessionProperties.getString("User"),
            realm, sessionProperties.getSecret("Password"),
            algorithm, nonce, request, qop, clientNonce, ++nonceCount, opaque);
        request.setHeader(getHeaderName(), value);
      }
    }
  }

  static String hashHex(CharSequence content) {
    return TextUtils.digestHex(content).toLowerCase();
  }

  /**
   * Builds a Digest authentication header value.
   *
   * @param prefix the auth scheme, usually "Digest"
   * @param user the username
   * @param realm the realm in which the nonce (and server opaque value) are valid
   * @param password the password
   * @param algorithm the auth algorithm name, MD5 or MD5-sess
   * @param nonce the server-assigned nonce
   * @param request the request to which we are applying the header
   * @param qop a message quality of protection directive
   * @param clientNonce the client's random string value
   * @param nonceCount the number of uses of this nonce, starting with 1
   * @param opaque the opaque string provided by the server and returned unmodified
   * @return the value of the Authorization header
   */
  static String buildDigestHeader(String prefix, String user, String realm, char[] password,
      String algorithm, String nonce, HttpRequestBase request,
      String qop, String clientNonce, int nonceCount, String opaque) {
    StringBuilder ar = new StringBuilder();
    // The uri is the resolved sub-path plus any query string.
    String uri = request.getURI().getPath();
    if (request.getURI().getQuery() != null) {
      uri += '?' + request.getURI().getQuery();
    }
    // The HA1 value depends on the auth algorithm.
    ar.append(user).append(':').append(realm).append(':').append(password);
    String ha1 = hashHex(ar);
    // A null or empty algorithm is treated as MD5.
    if (TextUtils.isEmpty(algorithm) || "MD5".equalsIgnoreCase(algorithm)) {
      // The default case.
      // ha1 is already set
    }
    else if ("MD5-sess".equalsIgnoreCase(algorithm)) {
      ar.setLength(0);
      // MD5-sess hashes HA1 again together with the server and client nonces.
      ar.append(ha1).append(':').append(nonce).append(':').append(clientNonce);
      ha1 = hashHex(ar);
    }
    else {
      // With an unknown algorithm, HA1 becomes null and the string "null" enters the response
      // hash.
      ha1 = null;
    }

    // Build the second hash.
    ar.setLength(0);
    // HA2 covers the method and the path with its query, e.g. "GET:/q?x=1".
    ar.append(request.getMethod()).append(':').append(uri);
    if ("auth-int".equalsIgnoreCase(qop)) {
      ar.append(':');
      if (request instanceof HttpEntityEnclosingRequestBase) {
        HttpEntity entity = ((HttpEntityEnclosingRequestBase) request).getEntity();
        if (entity != null) {
          // Build the request content's hash.
          if (!entity.isRepeatable()) {
            throw PhoenixError.createErrorByCodeWithArgs(9922, new Object[]{ entity.getClass() });
          }
          InputStream is = null;
          try {
            is = entity.getContent();
            byte[] contentHash = DigestProvider.md5Digest().digest(TextUtils.readBytes(is,  null));
            for (byte b : contentHash) {
              ar.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
          }
          catch (UnsupportedOperationException ex) {
            // We already checked to see if the entity is repeatable.
            throw PhoenixError.buildError(null, ex, 9922, new Object[]{ entity.getClass() });
          }
          catch (IOException ex) {
            throw PhoenixError.ioErrorForHost(ex, entity.getClass().toString());
          }
          catch (NoSuchAlgorithmException ex) {
            throw PhoenixError.buildError(null, ex, 9922, new Object[]{ entity.getClass() });
          }
          finally {
            TextUtils.closeQuietly(is);
          }
        }
      }
    }
    String ha2 = hashHex(ar);

    // Finally, the response digest is a single hash.
    ar.setLength(0);
    ar.append(ha1).append(':').append(nonce).append(':');
    if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop)) {
      // The nonce count is eight lowercase hex digits, e.g. 26 becomes "0000001a".
      ar.append(NumberUtils.toPaddedString(nonceCount, 16, 8).toLowerCase())
        .append(':').append(clientNonce).append(':').append(qop).append(':');
    }
    ar.append(ha2);
    String response = hashHex(ar);

    // The prefix may come without a trailing space.
    ar.setLength(0);
    ar.append(prefix);
    // Accepts both "Digest" and "Digest " as the prefix.
    if (ar.charAt(ar.length() - 1) != ' ') {
      ar.append(' ');
    }
    ar.append("username=\"").append(user)
      .append("\", realm=\"").append(realm)
      .append("\", nonce=\"").append(nonce)
      .append("\", uri=\"").append(uri)
      .append("\", algorithm=\"").append(algorithm == null ? "MD5" : algorithm)
      .append('"');
    // qop and nc are sent unquoted; cnonce is quoted.
    if (!TextUtils.isEmpty(qop)) {
      ar.append(", qop=").append(qop)
        .append(", nc=").append(NumberUtils.toPaddedString(nonceCount, 16, 8).toLowerCase())
        .append(", cnonce=\"").append(clientNonce).append('"');
    }
    ar.append(", response=\"").append(response)
      .append("\", opaque=\"").append(opaque).append('"');
    return ar.toString();
  }


  @Override
  public void handleResponse(HttpResponse response, OperationType operation) {
    // Extract the login tokens for Digest auth.
    StatusLine statusLine = response.getStatusLine();
    int status = statusLine.getStatusCode();
    // A challenge is parsed only while no realm is held; later 401s keep the current values until
    // clear().
    if (status == 401 && realm == null) {
      Header header = response.getFirstHeader("WWW-Authenticate");
      if (header == null) {
        // Without a challenge there is nothing to answer.
        return;
      }

      // Clear previous values first.
      algorithm = null;
      nonce = null;
      opaque = null;
      qop = null;
      realm = null;
      // Start a new client nonce and count.
      clientNonce = UUID.randomUUID().toString().replace("-", "");
      nonceCount = 0;

      for (HeaderElement elt : header.getElements()) {
        String eltName = elt.getName();
        // The first element can carry the scheme with its name, as in "Digest realm"; stripping it
        // yields "realm".
        if (eltName.startsWith("Digest")) {
          eltName = eltName.substring(6).trim();
        }
        switch (eltName) {
          case "realm":
            realm = elt.getValue();
            break;
          case "qop":
            qop = elt.getValue();
            break;
          case "nonce":
            nonce = elt.getValue();
            break;
          case "opaque":
            opaque = elt.getValue();
            break;
          case "algorithm":
            algorithm = elt.getValue();
            break;
        }
      }
    }

  }

  /**
   * Gets the string prefix to prepend in the Authorization header value, either
   * the user-provided scheme or the {@code Digest } string.
   *
   * @return a string prefix
   */
  public String getPrefix() {
    return authScheme == null ? "Digest " : authScheme;
  }

  /**
   * Gets the header to which the authorization credentials are added.
   *
   * @return a header name
   */
  public String getHeaderName() {
    return headerName == null ? "Authorization" : headerName;
  }
}
