package com.ibm.fluidquery.googlebigqueryphoenix.api.auth;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.HttpMethod;

/**
 * A class to hold URL information. It holds the URL and any URL scheme.
 */
public class SchemedUrl {
  public final HttpMethod scheme;
  public final String url;

  /**
   * Constructs a SchemedUrl from a URI string. This object holds the URI
   * and any scheme prefix.
   *
   * @param url the URL, possibly with a scheme prefix
   */
  public SchemedUrl(String url) {
    // If the string begins with an HTTP method name, that name and the single character after it
    // are removed, e.g. "POST /x" becomes "/x".
    this.scheme = HttpMethod.fromRequestLine(url);
    if (scheme == null) {
      this.url = url;
    }
    else {
      this.url = url.substring(scheme.name().length() + 1);
    }
  }

  public SchemedUrl(HttpMethod scheme, String url) {
    this.scheme = scheme;
    this.url = url;
  }
}
