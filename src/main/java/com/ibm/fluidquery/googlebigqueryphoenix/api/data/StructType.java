/*
 * Exposes an ordered set of fields by index, along with their count and a name.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

public interface StructType {
    int getFieldCount();

    FieldRef getField(int i);

    String getName();
}
