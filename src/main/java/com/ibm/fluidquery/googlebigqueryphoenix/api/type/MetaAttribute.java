package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * A meta data attribute that a column type may carry; its flag may be undefined (null).
 */
public interface MetaAttribute {

    Boolean getFlag();
}
