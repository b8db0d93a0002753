package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.utils.URIBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.AbstractSqlDriver;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaDatabase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.props.ConnectionProperties2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ZephyrDriver;

/**
 * A class with methods accessed by other classes in this package.
 */
class AuthHelper {

  private AuthHelper() {}

  /**
   * Prefix a URL with a protocol and domain if necessary. A URL that is not
   * absolute, possibly prefixed with {@code {host}}, is resolved against the
   * server's scheme, host, port and path from the session options.
   *
   * @param sessionOptions the session options supplying the server address
   * @param url the URL to resolve
   * @return the possibly adjusted URL
   */
  static SchemedUrl resolveUrl(ConnectionProperties2 sessionOptions, String url) {
    // A null URL passes through as null rather than failing.
    if (url == null) {
      return null;
    }

    // Splits off any leading HTTP method prefix so the rest can be checked for an absolute URL;
    // the method is carried into the result.
    SchemedUrl schemedUrl = new SchemedUrl(url);
    url = schemedUrl.url;

    // Handle {host} and absolute URLs.
    if (url.startsWith("http:") || url.startsWith("https:")) {
      return schemedUrl;
    }
    if (url.startsWith("{host}")) {
      // Drops the six characters of "{host}", so "{host}/api" becomes "/api" and is resolved
      // against the server.
      url = url.substring(6);
    }

    // Use the server's scheme, host, port, and (optionally) its (base) path.
    String scheme = sessionOptions.getString("encryptionMethod"); // TODO constant
    Integer port = sessionOptions.getInteger("portnumber"); // TODO constant
    String host = null;
    // A ZephyrDriver adapter supplies its own base URL, which takes precedence over the servername
    // option.
    AbstractSqlDriver adapter = MetaDatabase.findAdapter(sessionOptions.getContext().getUrl());
		if (adapter instanceof ZephyrDriver)
			host = ((ZephyrDriver) adapter).getBaseUrl();
		
    if (host == null) {
    	host = sessionOptions.getString("servername");
    }

    URIBuilder builder = RequestContext.buildUri(scheme, host, port,
        sessionOptions.getString("ServerPath"), url, null);

    // Keeps the method parsed from the original string; only the URL part is rebuilt.
    return new SchemedUrl(schemedUrl.scheme, builder.toString());
  }

  /**
   * True if any entry, split on '|', equals the name exactly; e.g. "User|Login" matches "Login".
   * Empty and quoted entries never match.
   */
  static boolean containsName(String[] names, String name) {
    for (String n : names) {
      if (TextUtils.isEmpty(n)) {
        continue;
      }
      if (n.charAt(0) == '\'') {
        // Quoted entries are literals, not names.
        continue;
      }
      for (String s : TextUtils.splitChars((CharSequence) n, '|')) {
        if (s.equals(name)) {
          return true;
        }
      }
    }

    return false;
  }

}
