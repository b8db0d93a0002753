/*
 * Holds an ordered list of child values, inherited from ArrayValue, and renders it as a JSON
 * array, a parenthesised toString, or a count-prefixed byte form. Each child is asked for JSON
 * with nested false, so children are written without their names. toString and the byte form turn
 * null children into explicit null markers, so the item count stays accurate.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class TupleData extends ArrayValue {
    public TupleData(String name) {
        super(name);
    }

    public TupleData(String name, int capacity) {
        super(name, capacity);
    }

    @Override
    public SqlType getType() {
        return SqlType.Tuple;
    }

    @Override
    public StringBuilder appendJson(StringBuilder b, boolean nested) {
        if (nested) {
            appendNamedJson(b);
        }
        b.append('[');
        // An empty tuple is written as an empty array; otherwise item 0 is written first. The
        // JSON path also does not handle null items, while toString and writeTo do.
        if (this.items.isEmpty()) {
            return b.append(']');
        }
        // Each child appends to the same builder and returns it, so b2 is b, and every item after
        // the first gets a leading comma.
        StringBuilder b2 = this.items.get(0).appendJson(b, false);
        for (int p = 1; p < this.items.size(); p++) {
            b2.append(',');
            this.items.get(p).appendJson(b2, false);
        }
        b2.append(']');
        return b2;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // A tuple t holding a double x of 1.0 and a null item prints t:Tuple:(x:Double:1.0,null),
        // with each child keeping its own name prefix.
        b.append(this.name).append(":Tuple:(");
        boolean first = true;
        for (DataValue item : this.items) {
            if (first) {
                first = false;
            } else {
                b.append(',');
            }
            b.append(item == null ? "null" : item.toString());
        }
        b.append(')');
        return b.toString();
    }

    @Override
    public void writeTo(ByteBuilder b) {
        // The layout is a tag byte, the item count, then each item's own encoding in order.
        // Writing a null marker for a null item keeps the count equal to the number of encodings
        // that follow.
        b.appendByte((byte) 84);
        b.appendInt(this.items.size());
        for (DataValue item : this.items) {
            if (item == null) {
                NullValue.writeNull(b);
            } else {
                item.writeTo(b);
            }
        }
    }
}
