package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;

/**
 * Base of the character kinds that take their value as plain text: parsing only cuts the text to
 * the column's precision (no formatting string is applied); STRING serves the CHAR kind.
 */
public class ObjectSubtype extends StringType {

  public static final ObjectSubtype STRING = new ObjectSubtype();

  @Override
  public Object parse(Object value, Object column, Object context) throws PhoenixException {
    // The casts mean a column that is not a TypedColumn, or a context that is not a
    // RequestContext, throws ClassCastException before any cutting.
    return fitToLength(value, (TypedColumn) column, (RequestContext) context);
  }
}
