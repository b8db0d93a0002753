/*
 * Wraps a type descriptor's comma-separated description as column metadata. The constructor reads
 * flag letters from the fourth field into final fields, and the metadata getters return those
 * fields. For enum-converted columns it also reads a pipe-separated value list from the fifth
 * field. toSpecString rebuilds the flag part and the extra field, and the enum lookups convert
 * between values and 1-based ordinals.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.TypeDescriptor;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ConnectionStringParser;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.ScalarSubtype;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.StringType2;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.type.StructValueType;

import java.util.HashMap;

public class ColumnSpec extends ColumnMetadata {
  /**
   * Equals 2^24 - 1. TypeFactory uses the same number as the length for a MAX size and for a
   * fixed-length spec with no size, and toString prints it as (MAX).
   */
  public static final int MAX_LENGTH = 16777215;

  /**
   * The same value TypeFactory gives a spec that has no size and no l flag.
   */
  public static final int DEFAULT_LENGTH = 255;

  private final boolean sortable;

  private final boolean grouped;

  private final boolean hidden;

  private final boolean lengthFixed;

  private String[] enumValues;

  private HashMap<String, Integer> enumIndex;

  private final String spec;

  /**
   * Flags in the fourth field: a sets sortable, g grouped, h hidden (only when a is absent), j
   * signed and l lengthFixed; signed is also forced on for the ConnectionStringParser converter.
   * The split limit of 8 leaves any further commas inside the eighth field.
   */
  public ColumnSpec(TypeFactory facet, TypeDescriptor c) {
    super(facet, c);
    String[] fields = c.getDescription().trim().replace("\t", "").split(",", 8);
    this.sortable = (fields.length > 3 && fields[3].contains("a"));
    this.grouped = (fields.length > 3 && fields[3].contains("g"));
    this.hidden = (fields.length > 3
        && fields[3].contains("h") && !this.sortable);
    this.signed = (fields.length > 3 && fields[3].contains("j")
        || getConverter() == ConnectionStringParser.INSTANCE);
    this.lengthFixed = (fields.length > 3 && fields[3].contains("l"));
    // An enum column needs a fifth field, e.g. "red | green|blue" becomes [red, green, blue] with
    // index red=0, green=1, blue=2. A repeated value keeps its last position, because put then
    // reuses the current map size.
    if (getConverter() == StringType2.INSTANCE) {
      this.enumValues = fields[4].trim().replace(" ", "").split("\\|");
      this.enumIndex = new HashMap<String, Integer>(this.enumValues.length);
      for (String v : this.enumValues)
        this.enumIndex.put(v, this.enumIndex.size());
    } else {
      this.enumValues = null;
      this.enumIndex = null;
      // Non-enum columns store the fifth field as the protocol version, or an empty string when it
      // is absent.
      setProtocolVersion((fields.length > 4) ? fields[4] : "");
    }
    this.spec = c.getDescription();
  }

  /**
   * Yields ,,, then the flags in a g h j l order, a comma and the protocol version; e.g. sortable
   * plus lengthFixed with version x gives ",,,al,x". The capacity of 9 covers the four commas and
   * five flags, and the first three fields and any enum list are not reproduced.
   */
  public String toSpecString() {
    StringBuilder sb = new StringBuilder(
        9 + ((getProtocolVersion() == null) ? 0 : getProtocolVersion().length()));

    sb.append(",,,");
    if (this.sortable)
      sb.append('a');
    if (this.grouped)
      sb.append('g');
    if (this.hidden)
      sb.append('h');
    if (this.signed)
      sb.append('j');
    if (this.lengthFixed)
      sb.append('l');
    sb.append(',');
    if (getProtocolVersion() != null)
      sb.append(getProtocolVersion());
    return sb.toString();
  }

  @Override
  public String getSqlPrefix() {
    return this.spec;
  }

  /**
   * Binary values are sent as a file part of a multipart body rather than in a JSON body.
   */
  public boolean isFileUpload() {
    return getConverter() instanceof ScalarSubtype;
  }

  /**
   * Struct values come as JSON objects and are kept as key=value pairs.
   */
  public boolean isMapType() {
    return getConverter() instanceof StructValueType;
  }

  public int getLength() {
    return getPrecision();
  }

  @Override
  public int getDecimalDigits() {
    return getScale();
  }

  /**
   * Only fixed-length columns report a maximum scale; all others give null.
   */
  @Override
  public Integer getMaxScale() {
    return (isFixedLength()) ? super.getMaxScale() : null;
  }

  @Override
  public boolean isNullable() {
    return true;
  }

  @Override
  public boolean isWritable() {
    return this.lengthFixed;
  }

  @Override
  public boolean isAutoUnique() {
    return this.sortable;
  }

  @Override
  public boolean isIdentity() {
    return this.hidden;
  }

  @Override
  public boolean isSigned() {
    return this.signed;
  }

  // Ordinals are 1-based, as returned by getEnumOrdinal; 0 means no value.
  public String getEnumValue(int x) {
    if (x < 1 || x > this.enumValues.length)
      return null;
    return this.enumValues[x - 1];
  }

  /**
   * Unknown values map to 0. With the index above, getEnumOrdinal("green") is 2 and
   * getEnumValue(2) is green. Both lookups need an enum column, since the array and map are null
   * otherwise.
   */
  public int getEnumOrdinal(String t) {
    Integer r = this.enumIndex.get(t);
    return (r == null) ? 0 : r.intValue() + 1;
  }

  @Override
  public boolean isUnsigned() {
    return this.grouped;
  }

  /**
   * Appends a size suffix chosen by getDisplayWidth. Width 1 gives (precision), or
   * (precision,scale) when fixed length, e.g. NAME(10,2). Width 2 gives (MAX) at MAX_LENGTH and
   * (precision) otherwise, and any other width adds nothing.
   */
  @Override
  public String toString() {
    StringBuilder buffer = new StringBuilder(getTableName());
    switch (getDisplayWidth()) {
    case 1:
      buffer.append('(').append(getPrecision());
      if (isFixedLength())
        buffer.append(',').append(getScale());
      buffer.append(')');
      break;
    case 2:
      if (getPrecision() == 16777215)
        buffer.append("(MAX)");
      else
        buffer.append('(').append(getPrecision()).append(')');
      break;
    }
    return buffer.toString();
  }
}
