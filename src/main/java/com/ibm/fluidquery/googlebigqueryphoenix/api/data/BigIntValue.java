/*
 * Holds a named 64-bit integer column value reported as SqlType.BigInt. It renders the value as a
 * bare JSON number, as name:BigInt:value text, or in a binary form made of an 'l' tag byte
 * followed by the long.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class BigIntValue extends DataValue implements ValueColumn {
	private long value;

	BigIntValue(String name, long value2) {
		super(name);
		this.value = value2;
	}

	@Override
	public SqlType getType() {
		return SqlType.BigInt;
	}

	public Long getLongValue() {
		return value;
	}

	@Override
	public StringBuilder appendJson(StringBuilder sb, boolean f) {
		if (f) { this.appendNamedJson(sb); }
		sb.append(this.value);
		return sb;
	}

	@Override
	public String toString() {
		return this.name + ':' + SqlType.BigInt.name() + ':' + this.value;
	}

	/**
	 * Static so a long can be written in this tagged form without creating a value object; writeTo
	 * delegates here, so both paths produce the same bytes.
	 */
	public static final void writeLong(ByteBuilder bb, long l) {
		bb.appendByte((byte)'l');
		bb.appendLong(l);
	}

	@Override
	public void writeTo(ByteBuilder bb) {
		writeLong(bb, this.value);
	}

	@Override
	public Object getValue() {
		return getLongValue();
	}
}
