package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * A key that identifies a kind of field value by its type code.
 */
public interface FieldKey {

    int getTypeCode();
}
