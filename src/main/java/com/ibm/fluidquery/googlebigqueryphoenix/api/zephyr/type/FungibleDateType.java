package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TimestampValue;

/**
 * Date columns whose values may also come as a date-time: the time part after the date is
 * dropped, so "2021-03-04T10:20:30Z" reads as 2021-03-04.
 */
public class FungibleDateType extends DateHandler {

  public static final FungibleDateType INSTANCE = new FungibleDateType();

  @Override
  public TimestampValue parse(Object value, TypedColumn column, RequestContext context)
      throws PhoenixException {
    // A column with its own formatting string keeps the full text, so its pattern also sees the
    // time part.
    if (value instanceof String && column.getFormatting() == null) {
      String text = (String) value;
      // The text is cut only when position 10 holds 'T' or a space; "2021-03-04 10:20" becomes
      // "2021-03-04", and "2021-03-04" is passed on unchanged.
      if (text.length() > 10 && (text.charAt(10) == 'T' || text.charAt(10) == ' ')) {
        value = text.substring(0, 10);
      }
    }
    return super.parse(value, column, context);
  }
}
