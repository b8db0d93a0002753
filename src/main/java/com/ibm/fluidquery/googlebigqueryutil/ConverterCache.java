package com.ibm.fluidquery.googlebigqueryutil;

import java.util.Properties;
import java.util.Vector;

/**
 * A small cache of converter objects, keyed by encoding name.
 */
public class ConverterCache {
  @SuppressWarnings("unused")
  private static String footprint = "$Revision$";

  Vector entries;
  Properties properties;

  /**
	 * Base Constructor
	 * @param initialCapacity the hint for the number of Converters that may need to be hosted.
	 * @param properties the client properties.
	 */
  public ConverterCache(int initialCapacity, Properties properties) {
    this.entries = new Vector(initialCapacity);
    this.properties = properties;
  }

  /**
   * One cached pair of an encoding name and its converter.
   */
  private class Entry {
    String encodingName;
    BaseConverter converter;
  }

  /**
	 * Get - and cache - the requested converter.
	 * @param encodingName the name of the encoding requested.
	 * @return the cached or newly created converter, or null if none is available.
	 * @throws ConversionException if the converter cannot be created.
	 */
  public BaseConverter getConverter(String encodingName) throws ConversionException {
    // A linear scan with an exact, case-sensitive name match. Names that differ only in case get
    // separate entries.
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = (Entry) entries.elementAt(i);
      if (encodingName.compareTo(entry.encodingName) == 0) {
        return entry.converter;
      }
    }
    BaseConverter converter = BaseConverter.getConverter(encodingName, properties);
    // Nothing is cached on null, so a name that is not available is looked up again on every call.
    if (converter != null) {
      Entry entry = new Entry();
      entry.encodingName = encodingName;
      entry.converter = converter;
      entries.addElement(entry);
    }
    return converter;
  }

  /**
	 * Reinitialize the buffers of all the cached converters.
	 */
  public void reset() {
    for (int i = 0; i < entries.size(); i++) {
      Entry entry = (Entry) entries.elementAt(i);
      // The converters stay cached. Only their work buffers are rebuilt.
      entry.converter.initBuffers();
    }
  }
}
