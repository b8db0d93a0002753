/*
 * Represents a named SQL NULL column value whose getValue returns null. It renders as JSON null or
 * as name:Null:null text, and in binary as the single '?' byte that list and map serialisation
 * also write for their null items.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class NullValue extends DataValue  implements ValueColumn<Object> {
	NullValue(String name) {
		super(name);
	}

	@Override
	public SqlType getType() {
		return SqlType.Null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public StringBuilder appendJson(StringBuilder sb, boolean f) {
		if (f) { this.appendNamedJson(sb); }
		sb.append("null");
		return sb;
	}

	@Override
	public String toString() {
		return this.name + ':' + SqlType.Null.name() + ':' + "null";
	}

	/**
	 * Static so containers can mark a null item without allocating a NullValue.
	 */
	public static final void writeNull(ByteBuilder bb) {
		bb.appendByte((byte)'?');
	}

	@Override
	public final void writeTo(ByteBuilder bb) {
		writeNull(bb);
	}

}
