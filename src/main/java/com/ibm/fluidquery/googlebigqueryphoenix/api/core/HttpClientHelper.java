package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Consts;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpHost;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpRequest;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.annotation.Contract;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.annotation.ThreadingBehavior;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.config.Registry;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.config.RegistryBuilder;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.config.SocketConfig;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.message.BufferedHeader;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.protocol.BasicHttpContext;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.protocol.HttpContext;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.util.CharArrayBuffer;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.AuthScheme;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.AuthSchemeProvider;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.AuthScope;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.AuthenticationException;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.Credentials;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.MalformedChallengeException;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.auth.UsernamePasswordCredentials;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.CredentialsProvider;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.HttpRequestRetryHandler;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.config.RequestConfig;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.socket.ConnectionSocketFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.conn.socket.PlainConnectionSocketFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.auth.DigestSchemeFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.auth.KerberosSchemeFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.auth.NTLMSchemeFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.auth.RFC2617Scheme;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.auth.SPNegoSchemeFactory;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.BasicCredentialsProvider;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.DefaultHttpRequestRetryHandler;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.client.HttpClientBuilder;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.impl.conn.PoolingHttpClientConnectionManager;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;

import java.util.Properties;

/**
 * Builds HttpClient settings (timeouts, proxies, authentication, connection pooling) from the
 * connection properties.
 */
public class HttpClientHelper {
  // No retries
  private static final HttpRequestRetryHandler noRetryHandler = new DefaultHttpRequestRetryHandler(
      0, false);

  /**
   * Carries the credentials and the per-scheme config between the two applyProxy calls in the
   * constructor.
   */
  private static class ProxySettings {
    CredentialsProvider credentialsProvider = null;
    Credentials credentials = null;
    RequestConfig requestConfig = null;
  }

  private static final String SCHEME_HTTP = "http";
  private static final String SCHEME_HTTPS = "https";

  private final RequestConfig requestConfig;
  private final RequestConfig httpProxyConfig;
  private final RequestConfig httpsProxyConfig;
  private final String userAgent;
  private final CredentialsProvider credentialsProvider;
  private final int timeoutMillis;
  private final int readAhead;

  private Properties properties;

  /**
   * Build environment for HttpClient based on properties.
   * 
   * @param dr Factory for which we apply settings.
   * @param props Request properties (used to get SSL settings)
   */
  public HttpClientHelper(AbstractSqlDriver dr,
      ConnectionProperties2 props) {
    userAgent = "Progress " + dr.getUrl() + " Driver";
    // WSTimeout is in seconds. For example, 30 becomes 30000 ms, which is used for the connect,
    // pool-wait and socket timeouts.
    timeoutMillis = props.getInteger("WSTimeout") * 1000;
    readAhead = props.getInteger("ReadAhead");

    RequestConfig.Builder builder =
        RequestConfig.custom().setConnectTimeout(timeoutMillis)
            .setConnectionRequestTimeout(timeoutMillis);

    // Disable cookies for servers without a session holder
    if (dr.getCookieStore() == null) {
      // Without a cookie store, responses must not set cookies for later requests.
      builder.setCookieSpec("ignoreCookies");
    }

    requestConfig = builder.build();

    String httpProxyHost = proxyHost(props, SCHEME_HTTP);
    String httpsProxyHost = proxyHost(props, SCHEME_HTTPS);
    int httpProxyPort = proxyPort(props, SCHEME_HTTP);
    int httpsProxyPort = proxyPort(props, SCHEME_HTTPS);
    String proxyUserName = props.getString("proxyUser");
    char[] proxyPwd = props.getSecret("proxyPassword");

    // Start these from the base we will share
    ProxySettings curSettings = new ProxySettings();
    // Proxy credentials are built only when both the user and the password are non-empty.
    if (!TextUtils.isEmpty(proxyUserName) && !TextUtils.isEmpty(proxyPwd)) {
      curSettings.credentials =
          new UsernamePasswordCredentials(proxyUserName, new String(proxyPwd));
    }
    // This is the base config that both proxy configs are copied from.
    curSettings.requestConfig = requestConfig;

    // Add the http proxy if one is configured.
    applyProxy(curSettings, httpProxyHost, httpProxyPort == 0 ? 80 : httpProxyPort);
    httpProxyConfig = curSettings.requestConfig;

    // Do the same for https
    curSettings.requestConfig = requestConfig;
    // Reset to the base config first. applyProxy copies from prevSettings.requestConfig, which
    // after the http step holds the http proxy or null.
    applyProxy(curSettings, httpsProxyHost, httpsProxyPort == 0 ? 443 : httpsProxyPort);
    httpsProxyConfig = curSettings.requestConfig;

    // This holds whichever provider was created last, or null when no credentials were given or no
    // proxy host is set.
    credentialsProvider = curSettings.credentialsProvider;

    // Save properties for use when creating TLS Factory
    properties = props.getProperties();
  }

  /**
   * Configure the current proxy settings so they will be applied when user accesses these entries.
   * 
   * @param prevSettings Base settings for this proxy
   * @param proxyHost Name of the proxy host (or blank if none)
   * @param proxyPort The proxy port (ignored if host is blank)
   */
  private static void applyProxy(ProxySettings prevSettings, String proxyHost, int proxyPort) {
    // If no proxy host, nothing to add
    if (TextUtils.isEmpty(proxyHost)) {
      // A null config means no proxy for this scheme, and the getters then return null.
      prevSettings.requestConfig = null;
    } else {
      HttpHost proxy = new HttpHost(proxyHost, proxyPort);
      // Copying keeps the base timeouts and cookie spec, adding only the proxy.
      prevSettings.requestConfig =
          RequestConfig.copy(prevSettings.requestConfig).setProxy(proxy).build();

      // Register the proxy credentials for this host, if any
      if (prevSettings.credentials != null) {
        // A new provider is built on each call. When both http and https proxies are set, the
        // https one replaces the http one, so only the https proxy's scope is registered.
        prevSettings.credentialsProvider = new BasicCredentialsProvider();
        AuthScope scope = new AuthScope(proxyHost, proxyPort);
        prevSettings.credentialsProvider.setCredentials(scope, prevSettings.credentials);
      }
    }
  }


  /**
   * Retrieve proxy configuration for http requests
   * @return Proxy configuration, or null if none configured.
   */
  public RequestConfig getHttpProxyConfig() {
    return httpProxyConfig;
  }

  /**
   * Retrieve proxy configuration for https requests
   * @return Proxy configuration, or null if none configured.
   */
  public RequestConfig getHttpsProxyConfig() {
    return httpsProxyConfig;
  }

  /**
   * Retrieve proxy information from system properties if option properties are missing.
   * 
   * @return The proxy host name to use (or blank if none).
   */
  private static final String proxyHost(ConnectionProperties2 props, String scheme) {
    String value = props.getString("proxyHost");
    if (TextUtils.isEmpty(value)) {
      // When the option is empty, the JVM property "<scheme>.proxyHost" is used instead. The
      // result is never null, so callers only test for blank.
      value = (scheme == null ? null : System.getProperty(scheme + ".proxyHost"));
    }
    return value == null ? "" : value;
  }


  /**
   * Retrieve proxy port from system properties if option properties are missing.
   * 
   * @return The proxy port to use (or 0 if none).
   */
  private static final int proxyPort(ConnectionProperties2 props, String scheme) {
    Integer value = props.getInteger("proxyPort");
    // A missing or 0 option falls back to the JVM property "<scheme>.proxyPort".
    if (value == null || value == 0) {
      value =
          (scheme == null ? 0 : com.ibm.fluidquery.googlebigqueryphoenix.api.type.NumberUtils
              .parseInt((System.getProperty(scheme + ".proxyPort"))));
    }
    // Ports outside 0..65535 become 0, which the constructor then maps to 80 for http or 443 for
    // https.
    return value < 0 || value > 65535 ? 0 : value;
  }

  /**
   * Configure an HttpClientBuilder for use by either a sync or async client. Any of these settings
   * can be overridden later if necessary.
   * 
   * @param builder The builder to configure.
   */
  public void configure(HttpClientBuilder builder) {
    // userAgent is set by the only constructor shown, so this guards a helper that was never
    // initialised through it.
    if (userAgent == null) {
      throw new IllegalArgumentException(
          "Must use HttpClientHelper(PhoenixFactory,ConnectionProperties2) not default constructor before calling the setup() methods");
    }

    // The read timeout on sockets uses the same value as the connect timeout.
    builder.setDefaultSocketConfig(SocketConfig.custom().setSoTimeout(timeoutMillis).build());

    PlainConnectionSocketFactory plain = PlainConnectionSocketFactory.getSocketFactory();
    // TLS factory configured from the connection properties
    TlsSocketFactory ssl = new TlsSocketFactory(properties);

    // Only the "http" and "https" schemes get a socket factory, and the keys must match the scheme
    // names used for proxies.
    Registry<ConnectionSocketFactory> factoryRegistry =
        RegistryBuilder.<ConnectionSocketFactory>create().register(SCHEME_HTTPS, ssl).register(SCHEME_HTTP,
            plain).build();

    PoolingHttpClientConnectionManager connManager =
        new PoolingHttpClientConnectionManager(factoryRegistry, null, null);

    // Allow enough connections to accommodate readahead
    if (readAhead > 0) {
      // There are two connections beyond the read-ahead count, with a total of at least 20. For
      // example, readAhead 5 gives 20 total and 7 per route, and readAhead 30 gives 32 and 32. At
      // 0 or below, the pool keeps its own defaults.
      connManager.setMaxTotal(Math.max(20, readAhead + 2));
      connManager.setDefaultMaxPerRoute(readAhead + 2);
    }

    builder.setConnectionManager(connManager);

    // Force no compression
    builder.disableContentCompression();

    // Add handlers for various authentication methods
    builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create().register(
        "Basic", new BasicSchemeProvider()).register("Digest",
        new DigestSchemeFactory()).register("NTLM", new NTLMSchemeFactory()).register(
        "Negotiate", new SPNegoSchemeFactory()).register("Kerberos",
        new KerberosSchemeFactory()).build());

    // No retries
    builder.setRetryHandler(noRetryHandler);

    // Add (possibly blank) credentails
    if (credentialsProvider != null) {
      builder.setDefaultCredentialsProvider(credentialsProvider);
    }

    // Set defaults that can be overridden by client later if necessary.
    builder.setDefaultRequestConfig(requestConfig);

    // Set HTTP User-Agent to identify driver
    builder.setUserAgent(userAgent);
  }

  private static class BasicScheme extends RFC2617Scheme {
    private static final long serialVersionUID = -4505355736343428758L;
    private boolean complete = false;

    public BasicScheme() {
      super(Consts.ASCII);
    }


    @Override
    public String getSchemeName() {
      return "basic";
    }


    @Override
    public boolean isConnectionBased() {
      // Not connection based, so the header is rebuilt for each request rather than tied to one
      // socket.
      return false;
    }


    @Override
    public boolean isComplete() {
      return complete;
    }


    /**
     * Basic response doesn't have extra parameters and doesn't multistep - once we've seen a
     * challenge, we send username/password. This just runs superclass then sets flag to indicate
     * we've completed the current exchange.
     * 
     * @param header The header line received in the response for authenticating.
     * @throws MalformedChallengeException Thrown if the challenge is not formatted correctly.
     */
    @Override
    public void processChallenge(final Header header) throws MalformedChallengeException {
      super.processChallenge(header);
      // Basic has a single round. After the superclass has parsed one challenge, the exchange
      // counts as complete and no further challenge is expected.
      complete = true;
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request)
        throws AuthenticationException {
      // A fresh empty context is enough here, because the three-argument form reads nothing from
      // it.
      return authenticate(credentials, request, new BasicHttpContext());
    }

    @Override
    public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context)
        throws AuthenticationException {
      // The user name and password are sent as UTF-8 bytes, while the superclass parses challenges
      // with the ASCII charset given in the constructor.
      byte[] userNameBytes = credentials.getUserPrincipal().getName().getBytes(TextUtils.UTF8);
      String pwd = credentials.getPassword();
      // A missing password is encoded as the four characters "null" rather than left empty.
      if (pwd == null) {
        pwd = "null";
      }
      byte[] passwordBytes = pwd.getBytes(TextUtils.UTF8);
      byte[] combined = new byte[userNameBytes.length + passwordBytes.length + 1];
      System.arraycopy(userNameBytes, 0, combined, 0, userNameBytes.length);
      // A single ':' byte joins the UTF-8 user name and password, which is why the array has one
      // more byte than the two parts. For user "ab" and password "cd" it is 5 bytes, "ab:cd".
      combined[userNameBytes.length] = ':';
      System.arraycopy(passwordBytes, 0, combined, userNameBytes.length + 1, passwordBytes.length);

      char[] encoded = com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec.encode(combined, 0, null, 0, combined.length);
      // The same scheme answers proxy and origin challenges, so the header name follows whichever
      // one issued the challenge.
      String authHeader = this.isProxy() ? "Proxy-Authorization" : "Authorization";
      // The extra 8 is the length of ": Basic ". For "Authorization" (13 chars) and a 20-char
      // encoding, the capacity is 41.
      CharArrayBuffer buf = new CharArrayBuffer(authHeader.length() + 8 + encoded.length);
      buf.append(authHeader);
      buf.append(": Basic ");
      buf.append(encoded, 0, encoded.length);
      return new BufferedHeader(buf);
    }
  }

  /**
   * The provider holds no state. Each create call gives a new scheme, so the complete flag never
   * carries over between exchanges.
   */
  @Contract(threading = ThreadingBehavior.IMMUTABLE)
  private static class BasicSchemeProvider implements AuthSchemeProvider {
    @Override
    public AuthScheme create(HttpContext context) {
      return new BasicScheme();
    }
  }
}
