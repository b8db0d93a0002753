package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;

/**
 * Converts data values to their text form.
 */
public class TextConverter extends BaseConverter {
  public static final TextConverter INSTANCE = new TextConverter();

  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata colInfo, DataValue value, long max, int cs) {
    // Delegates to toText; max and cs are ignored.
    return toText(rc, colInfo, value, max, cs);
  }

  private TextConverter() {
  }

  /**
   * @return The singleton instance
   */
  public static TextConverter getInstance() {
    return INSTANCE;
  }

  /**
   * Convert DataValue to String
   * @param rc The RequestContext
   * @param colInfo The column metadata
   * @param value The data value
   * @param max Not used
   * @param cs Not used
   * @return String
   */
  public String toText(RequestContext rc, ColumnMetadata colInfo, DataValue value, long max, int cs) {
    StringBuilder buf = new StringBuilder();
    // The text form is the value's JSON rendering; the false argument is passed through to
    // appendJson.
    return value.appendJson(buf, false).toString();
  }

}
