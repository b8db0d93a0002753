/*
 * Column holding an opaque binary value typed as Raw. It can render that value as JSON text, as a
 * readable string through the binary formatter, or as tagged bytes through writeRaw, which
 * RowChangeBuffer also uses for Raw key values. getValue and getRawValue return the same
 * BinaryData.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.phoenix.api.core.ResultPrinter;

public class RawColumn extends DataValue implements ValueColumn {
	private BinaryData rawValue;

	RawColumn(final String name, BinaryData rawValue) {
		super(name);
		this.rawValue = rawValue;
	}

	@Override
	public SqlType getType() {
		return SqlType.Raw;
	}

	public BinaryData getRawValue() {
		return this.rawValue;
	}

	@Override
	public StringBuilder appendJson(final StringBuilder buffer, boolean appendName) {
		if (appendName && !TextUtils.isEmpty(this.name)) {
			this.appendNamedJson(buffer);
		}
		buffer.append(this.rawValue);
		return buffer;
	}

	@Override
	public String toString() {
		return this.name + ":Raw:" + ResultPrinter.formatBinary(this.rawValue.getBytes());
	}

	/**
	 * Layout is a one-byte type tag, the length as a long, then the bytes themselves; the length
	 * prefix marks where this value ends when several values are written into one buffer.
	 */
	public static final void writeRaw(final ByteBuilder buffer,
			final com.ibm.fluidquery.googlebigqueryphoenix.api.type.BinaryData value) {
		buffer.appendByte(ValueColumn.TYPE_CODE_X);
		buffer.appendLong(value.getLength());
		buffer.appendBytes(value.getBytes());
	}

	@Override
	public void writeTo(final ByteBuilder buffer) {
		RawColumn.writeRaw(buffer, this.rawValue);
	}

	@Override
	public Object getValue() {
		return getRawValue();
	}
}
