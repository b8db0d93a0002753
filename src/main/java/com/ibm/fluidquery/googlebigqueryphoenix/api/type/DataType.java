package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * A column type of the engine, as the adapter layer sees it: its type code, size and kind. The
 * engine's SqlDataType implements it.
 */
public interface DataType {

    /**
     * Compared with java.sql.Types and SqlType codes, as NumericTypes.radix does.
     */
    int getTypeCode();

    /** Length of character and binary types, digits of numeric types. */
    int getPrecision();

    int getScale();

    /** True for the character string types. */
    boolean isCharacter();

    /** True for the types whose values are single values, not rows, lists or maps. */
    boolean isPrimitive();
}
