package com.ibm.fluidquery.googlebigqueryphoenix.convert;

import com.ibm.fluidquery.googlebigqueryphoenix.api.RequestContext;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.data.DataValue;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;

/**
 * Converts data values to BinaryData.
 */
public class BinaryConverter2 extends BaseConverter {
  /**
   * Created eagerly; the private constructor keeps this the only instance, and it holds no
   * per-call state.
   */
  public static final BinaryConverter2 INSTANCE = new BinaryConverter2();

  @Override
  public Object convertValue(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits) {
    return toBinary(rc, c, a, limit, digits);
  }

  private BinaryConverter2() {
  }

  /**
   * @return The singleton instance
   */
  public static BinaryConverter2 getInstance() {
    return INSTANCE;
  }

  /**
   * Convert DataValue to BinaryData
   * @param rc The RequestContext
   * @param c The column metadata
   * @param a The data value
   * @param limit The maximum size
   * @param digits The number of digits
   * @return BinaryData
   */
  public BinaryData toBinary(RequestContext rc, ColumnMetadata c, DataValue a, long limit, int digits) {
    final ByteBuilder out = new ByteBuilder();
    // The request context serializes the value into the builder; limit and digits are not applied
    // here.
    return rc.appendValue(out, a, false).toBinary();
  }

}
