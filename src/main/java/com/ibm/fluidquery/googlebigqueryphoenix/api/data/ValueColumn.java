/*
 * Contract for typed column values: each reports its SqlType, exposes its Java value and
 * serializes itself into a ByteBuilder. The byte constants are single-byte tags written ahead of
 * serialized values to mark their type, as RawColumn.writeRaw does with TYPE_CODE_X.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public interface ValueColumn<T> {

	/**
	 * Callers refer to these tags by name, and each tag is a distinct byte, so values of different
	 * types start with different first bytes.
	 */
	public static final byte TYPE_CODE_1 = 0x31;
	public static final byte TYPE_CODE_0 = 0x30;
	public static final byte TYPE_CODE_QUERY = 0x3f;
	public static final byte TYPE_CODE_D = 0x64;
	public static final byte TYPE_CODE_F = 0x66;
	public static final byte TYPE_CODE_G = 0x67;
	public static final byte TYPE_CODE_I = 0x69;
	public static final byte TYPE_CODE_L = 0x6c;
	public static final byte TYPE_CODE_M = 0x6d;
	public static final byte TYPE_CODE_N = 0x6e;
	public static final byte TYPE_CODE_S = 0x73;
	public static final byte TYPE_CODE_T = 0x74;
	public static final byte TYPE_CODE_X = 0x78;
	public static final byte TYPE_CODE_UPPER_L = 0x4c;
	public static final byte TYPE_CODE_UPPER_M = 0x4d;
	public static final byte TYPE_CODE_UPPER_R = 0x52;
	public static final byte TYPE_CODE_UPPER_S = 0x53;
	public static final byte TYPE_CODE_UPPER_T = 0x54;
	public static final byte TYPE_CODE_UPPER_U = 0x55;

	SqlType getType();

	T getValue();

	void writeTo(final ByteBuilder buffer);
}
