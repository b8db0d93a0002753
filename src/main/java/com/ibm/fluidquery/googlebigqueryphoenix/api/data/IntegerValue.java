/*
 * Holds a 32-bit int: JSON output is the decimal number, and writeTo writes a tag byte followed by
 * the int through ByteBuilder.appendInt.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class IntegerValue extends DataValue implements ValueColumn {
	
	private int value;
	
	IntegerValue(String name, Number v) {
		super(name);
		// Any Number is narrowed by intValue, so a Double 3.9 becomes 3 and a Long 4294967297
		// (2^32 + 1) becomes 1.
		this.value = v.intValue();
	}
	
	public SqlType getType() {
		return SqlType.Integer;
	}
	
	public Integer getInteger() {
		return value;
	}
	
	public StringBuilder appendJson(StringBuilder sb,boolean includeName) {
		if (includeName) 
			appendNamedJson(sb);
		sb.append(value);
		return sb;
	}

	public String toString() {
		return name+":Integer:"+value;
	}
	public final static void writeInt(ByteBuilder raw, int ivalue) {
		// tag byte for an integer
		raw.appendByte((byte) 105);
		raw.appendInt(ivalue);
	}

	public void writeTo(ByteBuilder raw) {
		writeInt(raw,value);
	}

	@Override
	public Object getValue() {
		return getInteger();
	}
}
