/*
 * Represents a Boolean that is always false: getBoolean and getValue give Boolean.FALSE, JSON
 * output is the literal false, and writeTo emits one tag byte via writeFalse, while
 * ValueFactory.falseValue shares one instance per name.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class BooleanValue extends DataValue implements ValueColumn {
	
	BooleanValue(String name) {
		super(name);
	}
	
	public SqlType getType() {
		return SqlType.Boolean;
	}
	
	public Boolean getBoolean() {
		return Boolean.FALSE;
	}
	
	public StringBuilder appendJson(StringBuilder sb, boolean includeName) {
		if (includeName) { 
			appendNamedJson(sb);
		}
		sb.append("false");
		return sb;
	}

	public String toString() {
		return name+":Boolean:false";
	}
	
	
	public final static void writeFalse(ByteBuilder raw) {
		// tag byte for false
		raw.appendByte((byte) 48);
	}

	public void writeTo(ByteBuilder raw) {
		writeFalse(raw);
	}
	
	@Override
	public Object getValue() {
		return getBoolean();
	}


}
