package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import com.ibm.fluidquery.externals.org.apache.http_4_4_14.Header;
import com.ibm.fluidquery.externals.org.apache.http_4_4_14.HttpResponse;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpGet;
import com.ibm.fluidquery.externals.org.apache.http_4_5_13.client.methods.HttpRequestBase;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * Connection-scoped cache of HTTP responses. Responses are kept in LRU order so the oldest entries
 * are evicted first when room is needed.
 */
public class HttpCacheManager {

  // Oldest entries at start of LinkedHashMap
  private final LinkedHashMap<String, ApiResponse> entries = new LinkedHashMap<String, ApiResponse>();

  private final long maxBytes;

  private final AsyncLogBuilder logger;

  private long usedBytes = 0;

  private boolean pinned = false;

  private static AtomicInteger instanceCounter = new AtomicInteger(0);

  private final int cacheId;

  private int refCount = 1;

  private static final Map<Integer, HttpCacheManager> sharedCaches = new HashMap<Integer, HttpCacheManager>();

  // Expiry marking a response that must not be cached
  static final long NO_CACHE_TIME = Long.MIN_VALUE;

  // Expiry used when a response carries no expiry headers
  static final long EXPIRED_TIME = Long.MIN_VALUE + 1;


  // static helper to avoid constantly creating StringBuilders.  Careful - must be synchronized or
  // Really Bad Things will happen...
  private static final StringBuilder keyBuffer = new StringBuilder();

  /**
   * Get a cache. If shared, a single object is returned for all callers with the same session and
   * configuration options.
   * 
   * @param context The context for the connection for which we need a cache.
   * @return The cache to use.
   */
  public static synchronized HttpCacheManager getInstance(RequestContext context) {
    if (context.getSessionOptions().isTrue("HTTPCacheShare")) {
      // Set up this cache
      int cacheHash =
          (context.getSessionOptions().getSecondaryText() + '|' + context.getConfigOptions()
              .getSecondaryText()).hashCode();

      HttpCacheManager retObj = sharedCaches.get(cacheHash);
      if (retObj == null) {
        retObj = new HttpCacheManager(context);
        sharedCaches.put(cacheHash, retObj);
      } else {
        ++retObj.refCount;
      }

      // Return the cache
      return retObj;
    } else {
      return new HttpCacheManager(context);
    }
  }


  /**
   * Release one usage of the cache. If the reference count hits zero, the cache is purged.
   */
  public void release() {
    if (--refCount == 0) {
      purge();
    }
  }


  /**
   * Private constructor sets the cache size and pinning from the session options.
   * 
   * @param context The context for the operation to set up the cache.
   */
  private HttpCacheManager(RequestContext context) {
    long targetSize = context.getSessionOptions().getLong("HTTPCacheSize");

    // Special handling for 0 with statement caching on. We translate it to a total
    // cache of 128G.
    boolean useFullCache =
        context.getSessionOptions().isTrue("HTTPCacheStatement");
    pinned = targetSize == 0 && useFullCache; // 0 = pinned
    targetSize = targetSize == 0 && useFullCache ? 1024 * 1024 * 1024 * 128L : targetSize;

    maxBytes = targetSize;

    logger = context.getRowTracer();
    cacheId = instanceCounter.getAndIncrement();
  }

  /**
   * Pin the cache. While pinned, cached entries are returned even when expired and expired
   * responses may still be added.
   * 
   * @param b true if the cache should be pinned.
   */
  public void setPinned(boolean b) {
    pinned = b;

    // Once unpinned, drop whatever has expired in the meantime.
    if (!pinned) {
      removeExpired();
    }
  }


  /**
   * Check if the cache is pinned (fixed)
   * 
   * @return true if the cache is pinned
   */
  public boolean isPinned() {
    return pinned;
  }


  /**
   * Simple debug helper.
   * 
   * @param key The key for the trace entry
   * @param pairs An even length usually null array of key, value pairs to append to the trace entry
   */
  private void log(String key, Object... pairs) {
    logger.newEntry();
    logger.withField("cacheid", cacheId);
    if (pairs != null) {
      for (int i = 0; i < pairs.length; i += 2) {
        String value = pairs[i + 1].toString();
        int nullAt = value.indexOf(0);
        if (nullAt > -1) {
          value = value.substring(0, nullAt);
        }

        logger.withPair((String) pairs[i], value);
      }
    }
    logger.log(Level.FINE, "HttpCacheManager." + key);
  }


  /**
   * Remove all entries which have expired or must not be cached.
   */
  public void clean() {
    if (logger.isErrorEnabled()) {
      log("cleanHttpCache");
    }
    long now = System.currentTimeMillis();

    synchronized (entries) {
      Iterator<Map.Entry<String, ApiResponse>> iter = entries.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<String, ApiResponse> entry = iter.next();
        ApiResponse res = entry.getValue();
        if (res.isNoCache() || res.isExpiredAt(now)) {
          if (logger.isErrorEnabled()) {
            if (res.isExpiredAt(now)) {
              log("cleanHttpCache", "expires", res.getExpiry(), "dropping", entry.getKey());
            } else {
              log("cleanHttpCache", "dropping", entry.getKey());
            }
          }
          usedBytes -= res.getSize();
          res.release();
          iter.remove();
        }
      }
    }
  }

  /**
   * Purge the cache. This releases all entries. Use this only when all connections using the cache
   * have been closed.
   */
  public void purge() {
    synchronized (entries) {
      Iterator<Map.Entry<String, ApiResponse>> iter = entries.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, ApiResponse> entry = iter.next();
        if (logger.isErrorEnabled()) {
          log("purgeHttpCache", "dropping", entry.getKey());
        }
        entry.getValue().release();
        iter.remove();
      }
      usedBytes = 0;
    }
  }


  /**
   * Drop all expired entries.
   */
  private void removeExpired() {
    if (logger.isErrorEnabled()) {
      log("removeExpiredCacheEntries");
    }
    long now = System.currentTimeMillis();

    synchronized (entries) {
      Iterator<Map.Entry<String, ApiResponse>> iter = entries.entrySet().iterator();

      while (iter.hasNext()) {
        Map.Entry<String, ApiResponse> entry = iter.next();
        ApiResponse res = entry.getValue();
        if (res.isExpiredAt(now)) {
          if (logger.isErrorEnabled()) {
            log("removeExpiredCacheEntries", "dropping", entry.getKey(), "expires", res
                .getExpiry());
          }
          usedBytes -= res.getSize();
          res.release();
          iter.remove();
        }
      }
    }

  }


  /**
   * Try to find an item in the cache. If a valid cached item exists, return it. This method is only
   * useful for HttpGet requests.
   * 
   * @param request The request
   * @return The corresponding cached object, or null if none.
   */
  public ApiResponse find(HttpRequestBase request) {
    if (entries.isEmpty()) {
      if (logger.isErrorEnabled()) {
        log("find", "uri", request.getURI(), "cache", "empty");
      }
      return null;
    }

    // Only gets are cached
    if (!(request instanceof HttpGet)) {
      if (logger.isErrorEnabled()) {
        log("find", "uri", request.getURI(), "method", request.getMethod());
      }
      return null;
    }

    String cacheKey = cacheKey((HttpGet) request);
    synchronized (entries) {
      // When pinned we use get and ignore expiry. If not pinned we remove the
      // entry and re-add it, so LRU order is updated and expired entries are dropped.
      if (pinned) {
        ApiResponse retVal = entries.get(cacheKey);

        // Important not to return it unless we have retained
        // it - otherwise it could be released
        if (retVal != null) {
          retVal = retVal.retain();
        }

        if (logger.isErrorEnabled()) {
          log("find", "uri", request.getURI(), "pin", retVal == null ? "no" : "found");
        }
        return retVal;
      }

      // If entry is there, take it (so LRU order gets updated)
      ApiResponse retVal = entries.remove(cacheKey);
      if (retVal == null) {
        if (logger.isErrorEnabled()) {
          log("find", "uri", request.getURI(), "cache", "no");
        }
      } else {
        long now = System.currentTimeMillis();
        // Check expiration- if we expired, we need to release the old
        // one (instead of re-adding to end as we do otherwise
        if (retVal.isExpiredAt(now)) {
          if (logger.isErrorEnabled()) {
            log("find", "uri", request.getURI(), "cache", "expired");
          }
          usedBytes -= retVal.getSize();
          retVal.release();
          retVal = null;
        } else {

          if (logger.isErrorEnabled()) {
            log("find", "uri", request.getURI(), "cache", "found");
          }
          // Append back to end
          entries.put(cacheKey, retVal);

          // Retain before we return to keep reference counts correct.
          retVal = retVal.retain();
        }
      }
      return retVal;
    }
  }


  /**
   * Ensure that we have maxBytes or fewer in the cache, ready to add a new item of newSize.
   * 
   * @param newSize The size of the response that we want to add to the cache.
   */
  private void makeRoom(long newSize) {
    if (logger.isErrorEnabled()) {
      log("makeRoom", "step", "start", "used", usedBytes, "need", newSize, "left", maxBytes
          - usedBytes);
    }

    synchronized (entries) {
      // If we don't have enough space, we evict oldest entries
      // until we do.
      while (usedBytes + newSize > maxBytes) {
        // LinkedHashMap keeps oldest at start 
        Map.Entry<String, ApiResponse> oldest = entries.entrySet().iterator().next();
        if (logger.isErrorEnabled()) {
          log("makeRoom", "step", "drop", "size", oldest.getValue().getSize(), "dropping", oldest
              .getKey());
        }
        usedBytes -= oldest.getValue().getSize();
        oldest.getValue().release();
        entries.remove(oldest.getKey());
      }
    }

    if (logger.isErrorEnabled()) {
      log("makeRoom", "step", "finish", "used", usedBytes, "left", maxBytes - usedBytes);
    }
  }


  /* push an entry into the cache.
   * 
   * @param type The operation that produced the response
   * @param request The request
   * @param item The executed response
   * @return True if item was added to the cache, false otherwise.
   */
  public boolean stash(OperationType type, HttpRequestBase request, ApiResponse item) {
    // If caching is off, or this response is really too big, tell the caller to note that it can't be
    // added
    if (maxBytes == 0 || item.getSize() > maxBytes) {
      if (logger.isErrorEnabled()) {
        if (maxBytes == 0) {
          log("stash", "uri", request.getURI(), "cache", "off");
        } else {
          log("stash", "uri", request.getURI(), "size", maxBytes, "required", item.getSize());
        }
      }

      return false;
    }

    // Only gets are cached
    if (!(request instanceof HttpGet)) {
      if (logger.isErrorEnabled()) {
        log("stash", "uri", request.getURI(), "method", request.getMethod());
      }
      return false;
    }

    // Don't cache bad responses
    if (item.getStatusCode() != 200) {
      if (logger.isErrorEnabled()) {
        log("stash", "uri", request.getURI(), "status", item.getStatusCode());
      }
      return false;
    }

    // Don't cache anything except regular http
    if (!request.getURI().getScheme().startsWith("http")) {
      if (logger.isErrorEnabled()) {
        log("stash", "uri", request.getURI(), "scheme", request.getURI().getScheme());
      }
      return false;
    }

    // Only cache SELECT results, or API calls whose response allows caching.
    if ((type != OperationType.SELECT) && ((type != OperationType.API) || item.isNoCache())) {
      if (logger.isErrorEnabled()) {
        log("stash", "uri", request.getURI(), "operation", type);
      }
      return false;
    }

    // Don't cache anything already expired 
    if (!pinned && item.isExpiredAt(System.currentTimeMillis())) {
      if (logger.isErrorEnabled()) {
        log("stash", "uri", request.getURI(), "expired", item.getExpiry());
      }
      return false;
    }

    // Fill up cache
    if (!pinned && ((usedBytes + item.getSize()) > maxBytes)) {
      removeExpired();
    }
    makeRoom(item.getSize());

    if (logger.isErrorEnabled()) {
      log("stash", "uri", request.getURI(), "cache", "added");
    }

    // Now we can add
    synchronized (entries) {
      usedBytes += item.getSize();
      ApiResponse old = entries.put(cacheKey((HttpGet) request), item);
      if (old != null) {
        usedBytes -= old.getSize();
        if (old != item) {
          old.release();
        }
      }
    }
    // Mark the response as held by the cache.
    item.markCached();

    return true;
  }


  /**
   * Check the headers for expiration information (expires, pragma or cache-control).
   * 
   * @param response the response we are finding the expiration for.
   * @return The expiration if present. If no expiration headers are present we return
   *         EXPIRED_TIME. If an invalid date format, no-cache or invalid max-age value is present
   *         we return NO_CACHE_TIME.
   */
  static long expiryFromHeaders(HttpResponse response) {
    for (Header header : response.getAllHeaders()) {
      switch (header.getName().toLowerCase()) {
        case "expires":
          return parseExpires(header.getValue());
        case "pragma":
          if ("no-cache".equalsIgnoreCase(header.getValue())) {
            return NO_CACHE_TIME;
          }
          break;
        case "cache-control":
          return parseCacheControl(header.getValue());
      }
    }

    // Minimal expiry (next statement should pull in new copy)
    return EXPIRED_TIME;
  }


  private static long parseExpires(String value) {
    SimpleDateFormat parser = new SimpleDateFormat("EEE, d MMM yyyy H:m:s z");
    parser.setLenient(true);
    try {
      return parser.parse(value).getTime();
    } catch (Exception pe) {
      // Invalid date format
      return NO_CACHE_TIME;
    }
  }


  private static long parseCacheControl(String value) {
    // No info - return 0
    if (value == null) {
      return 0;
    }

    // Easiest option is no-cache
    value = value.toLowerCase();
    if (value.contains("no-cache")) {
      return NO_CACHE_TIME;
    }

    // Look for max-age, then s-maxage
    int pos = value.indexOf("max-age");
    if (pos == -1) {
      pos = value.indexOf("s-maxage");
    }

    // Neither found?
    if (pos == -1) {
      return 0;
    }

    // Advance to digits
    pos += 8;
    for (; pos < value.length(); ++pos) {
      char c = value.charAt(pos);
      if (c == ';') {
        pos = value.length();
        break;
      } else if ((c >= '0') && (c <= '9')) {
        break;
      }
    }

    // Read max age
    int maxAge = 0;
    char c;
    while ((pos < value.length()) && (((c = value.charAt(pos++)) >= '0') && (c <= '9'))) {
      maxAge = maxAge * 10 + c - '0';
    }

    // max-age must be positive, otherwise the response is not cached
    return maxAge > 0 ? (System.currentTimeMillis() + maxAge * 1000L) : NO_CACHE_TIME;
  }


  /**
   * Constructs a key from a request for use in the cache map. The key is made of scheme, host,
   * port, path, query, user info, authority, fragment and headers, separated by control
   * characters.
   * 
   * @param request The Request from which a key string is to be constructed.
   * @return A string form of the request for use as a hash key.
   */
  private static String cacheKey(HttpGet request) {
    synchronized (keyBuffer) {
      URI uri = request.getURI();
      keyBuffer.setLength(0);
      keyBuffer.append(uri.getScheme()).append("://").append(uri.getHost());
      int port = uri.getPort();
      if (port != -1) {
        keyBuffer.append(':').append(port);
      }
      String path = uri.getRawPath();

      // Okay to have http://example.com?x=1
      if ((path != null) && !path.isEmpty()) {
        if (path.charAt(0) != '/') {
          keyBuffer.append('/');
        }
        keyBuffer.append(path);
      }

      String query = uri.getRawQuery();
      if (query != null) {
        keyBuffer.append('?').append(query);
      }

      String user = uri.getRawUserInfo();
      if (user != null) {
        keyBuffer.append('\u0000').append(user);
      }

      String authority = uri.getRawAuthority();
      if (authority != null) {
        keyBuffer.append('\u0001').append(authority);
      }

      String fragment = uri.getRawFragment();
      if (fragment != null) {
        keyBuffer.append('\u0002').append(fragment);
      }

      // We will keep appending after the control characters
      int forSort = 3;

      // Dump headers
      for (Header header : request.getAllHeaders()) {
        // Each header gets its own separator character
        char lead = (char) forSort++;
        keyBuffer.append(lead).append(header.getName());

        // Headers don't have to have values
        String value = header.getValue();
        if (value != null) {
          keyBuffer.append('=').append(value);
        }
      }

      return keyBuffer.toString();
    }
  }
}
