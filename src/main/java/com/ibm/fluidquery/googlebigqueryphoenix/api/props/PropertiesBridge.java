/*
 * Presents a ConnectionProperties2 as a read-only java.util.Properties. Lookups, sizes and views
 * come from the source's values map and its resolveKey, not from the inherited table. Methods that
 * load, store, list, remove or otherwise change content throw UnsupportedOperationException.
 * getProperty and elements return strings produced by resolveKey. get returns typed values chosen
 * by the schema's PropertyType, and it and the one-argument getProperty answer "DRIVER" with the
 * context's URL.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.props;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The Class PropertiesBridge.
 */
class PropertiesBridge extends Properties {
  private static final long serialVersionUID = 6782853441020086108L;
  /**
   * Holds all the data this view reports. It is transient, so it is not written when the
   * Properties is serialized.
   */
  private final transient ConnectionProperties2 source;

  /**
   * Instantiates a new properties bridge.
   *
   * @param source
   *          the source
   */
  PropertiesBridge(final ConnectionProperties2 source) {
    this.source = source;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Object setProperty(final String key, final String value) {
    // Refusing writes keeps the view identical to the source. The loaders, store methods, list,
    // remove, putAll, clear and rehash below refuse in the same way.
    throw new UnsupportedOperationException("PropertiesBridge.setProperty(String key, String value)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void load(final Reader reader) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.load(Reader reader)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void load(final InputStream inStream) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.load(InputStream inStream)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(final Writer writer, final String comments) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.store(Writer writer, String comments)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void store(final OutputStream out, final String comments) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.store(OutputStream out, String comments)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void loadFromXML(final InputStream in) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.loadFromXML(InputStream in)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void storeToXML(final OutputStream os, final String comment) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.storeToXML(OutputStream os, String comment)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void storeToXML(final OutputStream os, final String comment, final String encoding) throws IOException {
    throw new UnsupportedOperationException("PropertiesBridge.storeToXML(OutputStream os, String comment, String encoding)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProperty(final String key) {
    // This check runs before the source is consulted, so "DRIVER" yields the URL whatever the
    // values map holds for it.
    if ("DRIVER".equals(key))
      return source.getContext().getUrl();
    // Resolves with a null XmlConnectionMetadata, the same as the two-argument getProperty and
    // elements.
    return source.resolveKey(key, ((com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata)null));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getProperty(final String key, final String defaultValue) {
    // Unlike the one-argument form, "DRIVER" is not special-cased here. A null from resolveKey is
    // replaced by defaultValue.
    final String value = source.resolveKey(key, ((com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata)null));
    return value == null ? defaultValue : value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Enumeration<String> propertyNames() {
    return new Enumeration<String>() {
      // Walks the key set of the source's map in the map's iteration order. It yields names only,
      // not values.
      private Iterator<String> keyIterator = source.getValues().keySet().iterator();

      @Override
      public boolean hasMoreElements() {
        return keyIterator.hasNext();
      }

      // Helper for nextElement; it is not part of the Enumeration interface.
      public String nextKey() {
        return keyIterator.next();
      }

      @Override
      public String nextElement() {
        return nextKey();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> stringPropertyNames() {
    // Names come from the source map's keys, wrapped in ImmutableSet.
    return new ImmutableSet<String>(source.getValues().keySet());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void list(final PrintStream out) {
    throw new UnsupportedOperationException("PropertiesBridge.list(PrintStream out)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void list(final PrintWriter out) {
    throw new UnsupportedOperationException("PropertiesBridge.list(PrintWriter out)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized int size() {
    // Counts the source map's entries rather than the inherited Hashtable storage, and isEmpty
    // follows the same rule.
    return source.getValues().size();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean isEmpty() {
    return source.getValues().isEmpty();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Enumeration<Object> keys() {
    return new Enumeration<Object>() {
      // Same key walk as propertyNames, typed as Object to match Hashtable.keys.
      private Iterator<String> keyIterator = source.getValues().keySet().iterator();

      @Override
      public boolean hasMoreElements() {
        return keyIterator.hasNext();
      }

      @Override
      public Object nextElement() {
        return keyIterator.next();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Enumeration<Object> elements() {
    return new Enumeration<Object>() {
      private Iterator<String> keyIterator = source.getValues().keySet().iterator();

      @Override
      public boolean hasMoreElements() {
        return keyIterator.hasNext();
      }

      @Override
      public Object nextElement() {
        // Each value is resolved when it is reached, so elements returns resolved strings in the
        // same order as keys(). values() instead returns the map's stored values.
        return source.resolveKey(keyIterator.next(), ((com.ibm.fluidquery.googlebigqueryphoenix.api.XmlConnectionMetadata)null));
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean contains(final Object value) {
    // Searching by value is refused here and in containsValue.
    throw new UnsupportedOperationException("PropertiesBridge.contains(Object value)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean containsValue(final Object value) {
    throw new UnsupportedOperationException("PropertiesBridge.containsValue(Object value)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean containsKey(final Object key) {
    // Tests raw map membership only. A key found here can still give null from get if the schema
    // has no type for it.
    return source.getValues().containsKey(key);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Object get(final Object key) {
    if ("DRIVER".equals(key))
      return source.getContext().getUrl();
    // Casts the key to String, so any non-String key throws ClassCastException. A key the schema
    // does not type yields null.
    final PropertyType type = source.getSchema().getType((String)key);
    if (type == null)
      return null;
    // Example: a key typed INTEGER is returned through getInteger, so get hands back a typed
    // object while getProperty on the same key returns resolveKey's string. ENUM is read as a
    // plain string.
    switch(type) {
    case BOOLEAN:
      return source.getBoolean((String)key);
    case CHARACTER:
      return source.getCharacter((String)key);
    case DOUBLE:
      return source.getDouble((String)key);
    case INTEGER:
      return source.getInteger((String)key);
    case JSON:
      return source.getJson((String)key);
    case LONG:
      return source.getLong((String)key);
    case MAP:
      return source.getMap((String)key);
    case SECRET:
      return source.getSecret((String)key);
    case ENUM:
    case STRING:
      return source.getString((String)key);
    case URI:
      return source.getUri((String)key);
    }
    // Reached only when the type matches none of the cases above.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void rehash() {
    throw new UnsupportedOperationException("PropertiesBridge.rehash()");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized Object remove(final Object key) {
    throw new UnsupportedOperationException("PropertiesBridge.remove(Object key)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void putAll(final Map<? extends Object,? extends Object> t) {
    throw new UnsupportedOperationException("PropertiesBridge.putAll(Map<? extends Object,? extends Object> t)");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void clear() {
    throw new UnsupportedOperationException("PropertiesBridge.clear()");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized String toString() {
    // Shows the source map's stored values, not resolved strings.
    return source.getValues().toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Object> keySet() {
    // The raw cast changes only the static element type from String to Object.
    return new ImmutableSet<Object>((Set) source.getValues().keySet());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Map.Entry<Object,Object>> entrySet() {
    // Entries come straight from the source map, so their values are stored forms, not resolveKey
    // results.
    return new ImmutableSet<Map.Entry<Object,Object>>((Set) source.getValues().entrySet());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<Object> values() {
    return new com.ibm.fluidquery.googlebigqueryphoenix.api.core.ImmutableCollection<Object>(source.getValues().values());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized boolean equals(final Object obj) {
    // Equality and hashCode are both delegated to the source, so they agree whenever the source's
    // do. The other object is passed on as given and is not unwrapped.
    return source.equals(obj);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized int hashCode() {
    return source.hashCode();
  }
}
