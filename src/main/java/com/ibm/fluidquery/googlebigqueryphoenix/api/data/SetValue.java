/*
 * Named collection built on ArrayValue that reports the Set type, prints as name:Set:<a,b> and
 * serializes under the tag 'S'.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * a set of values.
 */
public class SetValue extends ArrayValue {

    public SetValue(final String name) {
        super(name);
    }

    @Override
    public SqlType getType() {
        return SqlType.Set;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append(":Set:<");

        boolean first = true;
        for(DataValue value: getItems()) {
            if (first) {
                first = false;
            } else {
                sb.append(',');
            }
            sb.append(value.toString());
        }
        sb.append('>');
        return sb.toString();
    }

	@Override
    public void writeTo(ByteBuilder builder) {
        builder.appendByte((byte)'S');
        // The item count comes first, then one encoding per item; a null item still takes a slot
        // through NullValue.writeNull, so the count matches the encoded items.
        builder.appendInt(this.size());

        for(DataValue item: getItems()) {
            if (item == null) {
                NullValue.writeNull(builder);
            } else {
                item.writeTo(builder);
            }
        }
    }

}
