package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.core.TextUtils;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * RawValue, this primitive does no transformation on the text:
 * it is written to JSON as is, without quoting or escaping.
 */
public class RawValue extends DataValue implements ValueColumn {
	
	private String raw;
	
	RawValue(String name, String raw) {
		super(name);
		this.raw = raw;
	}
	
	public SqlType getType() {
		return SqlType.JSON;
	}
	
	public String getRaw() {
		return raw;
	}
	
	public StringBuilder appendJson(StringBuilder sb,boolean includeName) {
		// Unlike the other values, an empty name writes no key even when includeName is true.
		if (includeName && !TextUtils.isEmpty(name)) {
			appendNamedJson(sb);
		}
	
		return sb.append(raw);
	}

	public String toString() {
		return name+":Raw:\u00AB"+raw+'\u00BB';
	}
	
	public final static void writeRaw(ByteBuilder writer, String str) {
		// tag byte, then length and text
		writer.appendByte((byte) 115);
		// The length prefix is the String length in UTF-16 chars, which may differ from the byte
		// count appendText writes.
		writer.appendInt(str.length());
		writer.appendText(str);
	}
	
	public void writeTo(ByteBuilder writer) {
		writeRaw(writer,raw);
	}

	@Override
	public Object getValue() {
		return getRaw();
	}
	
}
