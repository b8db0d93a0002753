package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * A binary value held by the engine; the engine's BinaryData implements it.
 */
public interface BinaryValue extends BinaryData {
}
