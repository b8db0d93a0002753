/*
 * Converts string column values for each TypeHandler entry point. parse applies the column's
 * formatting rule and then cuts the result to the column precision. toDatabase and formatValue
 * quote through quoteLiteral, depending on the protocol version in the column's type info.
 * toObject and the typed toText cut to precision, while the untyped toText abbreviates to 128
 * characters. The class declares no instance fields, so results depend only on the arguments and
 * the column metadata.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.TypedColumn;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ValueFactory;

import java.util.regex.Matcher;

/**
 * Handles string column values.
 */
public class StringType extends BaseType {

  /**
   * Two distinct instances exist, and with no instance fields they behave identically.
   */
  public static final StringType INSTANCE =
      new StringType();

  public static final StringType STRING = new StringType();

  /**
   * Parses a value to a string value cut to the column's precision; with a precision of 3,
   * "abcdef" becomes "abc".
   */
  public String fitToLength(Object value, TypedColumn column, RequestContext context)
      throws PhoenixException {
    // The value must be a non-null String, because the cast and the length call fail otherwise.
    String text = (String) value;
    if (text.length() > column.getPrecision()) {
      text = text.substring(0, column.getPrecision());
    }
    return ValueFactory.stringOf(text);
  }

  /**
   * Truncates a string value to the column's precision.
   */
  public Object truncateToLength(
      String value, TypedColumn columnMetaData, RequestContext rs)
      throws PhoenixException {
    // Unlike fitToLength, the cut string is returned as is, without passing through ValueFactory.
    String value2 = value;
    if (value2.length() > columnMetaData.getPrecision()) {
      value2 = value2.substring(0, columnMetaData.getPrecision());
    }
    return value2;
  }

  /**
   * Quotes a string.
   */
  public Object quoteLiteral(String value, TypedColumn columnMetaData, RequestContext rs)
      throws  PhoenixException {
    // Only the OData modes quote: O'Brien becomes 'O''Brien', and null becomes the bare word null
    // rather than a quoted string.
    if (columnMetaData.getTypeInfo().getProtocolVersion()== ColumnMetadata.ODATA2_MODE || 
        columnMetaData.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE) {
      if (value == null) {
        return "null";
      }
      if (value.indexOf('\'') == -1) {
        return '\'' + value + '\'';
      } else {
        return '\'' + value.replace("'", "''") + '\'';
      }
    }
    
    // Eloqua mode writes null as an empty string, and any other mode returns the value unchanged,
    // null included.
    if (columnMetaData.getTypeInfo().getProtocolVersion()== ColumnMetadata.ELOQUA_MODE) {
      if (value == null) {
        return "";
      } else {
        return value;
      }
    }
    
    return value;
  }

  /**
   * Formats a string as a literal: quoted in the OData modes, as it is in every other mode, where
   * null becomes an empty string.
   */
  public String formatLiteral(String data, TypedColumn column, RequestContext context)
      throws PhoenixException {
    if ((column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA2_MODE)
        || (column.getTypeInfo().getProtocolVersion() == ColumnMetadata.ODATA4_MODE)) {
      if (data == null) {
        return "null";
      }
      if (data.indexOf(0x27) == -1) {
        return '\'' + data + '\'';
      }
      return '\'' + data.replace("'", "''") + '\'';
    }
    return data == null ? "" : data;
  }

  /**
   * Returns a string value, abbreviating if necessary.
   */
  public String abbreviate(String value,
                         TypedColumn columnMetaData, RequestContext cursor) throws PhoenixException {
    // The limit is fixed at 128, whatever the column's precision.
    return ValueFormatter.formatStringLimit(value, 128);
  }

@Override
public Object formatValue(Object value, TypedColumn column, RequestContext cursor) throws PhoenixException {
  // The raw BaseType erases T to Object, so this overrides formatValue and gives the same quoting
  // as toDatabase.
  return quoteLiteral((String) value, column, cursor);
}

@Override
public Object toText(Object value, TypedColumn column, RequestContext cursor) throws PhoenixException {
  return truncateToLength((String) value, column, cursor); 
}

@Override
public String toText(Object value, Object column, Object cursor) throws PhoenixException {
  return abbreviate((String) value, (TypedColumn) column, (RequestContext) cursor);
}

@Override
public Object toDatabase(Object value, Object column, Object cursor) throws PhoenixException {
  return quoteLiteral((String) value, (TypedColumn) column, (RequestContext) cursor);
}

@Override
public Object toObject(Object value, Object column, Object cursor) throws PhoenixException {
  return truncateToLength((String) value, (TypedColumn) column, (RequestContext) cursor);
}

@Override
public Object parse(Object value, Object column, Object cursor) throws PhoenixException {
  return parse(value, (TypedColumn) column, (RequestContext) cursor);
}

/**
 * Applies the column's formatting to a string value, then truncates it to
 * the column's precision.
 */
public String parse(Object value, TypedColumn column, RequestContext cursor)
    throws PhoenixException {
  // A null value skips both formatting and the precision cut.
  if (value == null) {
    return null;
  }
  String v = (String) value;
  String formatting = column.getFormatting();
  // Mode constants are compared by identity. A missing, one-character or mode-constant formatting
  // becomes a single space, which matches no case below, so only the precision cut applies.
  if (formatting == null || formatting.length() <= 1
      || formatting == ColumnMetadata.ODATA2_MODE
      || formatting == ColumnMetadata.ODATA4_MODE
      || formatting == ColumnMetadata.ELOQUA_MODE) {
    formatting = " ";
  }
  switch (formatting.charAt(0)) {
  case '*':
    // A formatting of "*<pad><width>" pads on the left with the pad character, passing width minus
    // one: "*05" passes 4 and '0'.
    v = TextUtils.padLeft(v, Integer.parseInt(formatting.substring(2)) - 1, formatting.charAt(1));
    break;

  case '-':
  case '+':
    // '+n' keeps from index n, '-n' keeps the last n characters, and ',m' limits the kept length
    // to m. With v = "abcdef", "+2,3" runs from 2 to min(6, 5) and gives "cde", and "-2" runs from
    // 4 to 6 and gives "ef".
    int comma = formatting.indexOf(',');
    int fromIndex, toIndex;
    if (comma == -1) {
      fromIndex = Integer.parseInt(formatting.substring(1));
      if (formatting.charAt(0) == '-') {
        fromIndex = Math.max(0, v.length() - fromIndex);
      }
      toIndex = v.length();
    } else {
      // With "-4,2" on "abcdef", the start is max(0, 6 - 4) = 2 and the end is min(6, 2 + 2) = 4,
      // which gives "cd".
      fromIndex = Integer.parseInt(formatting.substring(1, comma));
      if (formatting.charAt(0) == '-') {
        fromIndex = Math.max(0, v.length() - fromIndex);
      }
      toIndex = Math.min(v.length(),
          fromIndex + Integer.parseInt(
              formatting.substring(comma + 1)));
    }
    // An empty result when the start lies past the end; "-n" with n above the length starts at 0.
    if (fromIndex > toIndex) {
      v = "";
    } else {
      v = v.substring(fromIndex, toIndex);
    }
    break;

  case '^':
    // '^<text>' turns a value equal to that text into null: "^N/A" nulls exactly the string N/A.
    final String rightValue = formatting.substring(1);
    if (rightValue.equals(v)) {
      v = null;
    }
    break;

  case '~':
    // '~' replaces the value with the first capture group of the column's regex. That regex must
    // match the whole value and define a group, and no match gives null.
    final Matcher matcher = column.getRegex().matcher(v);
    if (matcher.matches()) {
      v = matcher.group(1);
    } else {
      v = null;
    }
    break;

  }

  // Apply precision.
  if (v != null && v.length() > column.getPrecision()) {
    // Precision is applied after formatting, so a padded or extracted value is still cut to it.
    v = v.substring(0, column.getPrecision());
  }
  return ValueFactory.stringOf(v);
}
}
