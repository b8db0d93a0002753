/*
 * Named value of any Java type paired with an explicit SqlType, which getType returns and which
 * decides the JSON form. appendJson picks an encoding from the type's symbol, and toString shows
 * name:TYPE:«value». writeTo always throws.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.BinaryData;

/**
 * A named value together with its SQL type.
 */
public class TypedValue<T> extends DataValue implements ValueColumn<T> {

	private SqlType valueType;
	private T value;

	TypedValue(final String name,final SqlType valueType,final T value) {
		super(name);
		this.value= value;
		this.valueType= valueType;
	}

	@Override
	public SqlType getType() {
		return this.valueType;
	}

	@Override
	public T getValue() {
		return value;
	}
	
	@Override
	public StringBuilder appendJson(final StringBuilder sb,final boolean alwaysName) {
		if (alwaysName) {
			this.appendNamedJson(sb);
		}
		// A null value prints as JSON null whatever the type, so the cast below never sees null.
		if (this.value == null) {
			sb.append("null");
		}
		else {
			// Symbol 'c' is written as a string quoted by appendQuoted, 'x' must hold BinaryData
			// and becomes its bytes as a quoted Base64 string, and every other type is written
			// unquoted with toString.
			switch (valueType.getSymbol()) {
			case 'c':
				appendQuoted(sb, value.toString ());
				break;
			case 'x':
				byte[] ba= ((BinaryData) value).getBytes();
				sb.append('"').append(Base64Codec.encode(ba)).append('"');
				break;
			default:
				sb.append(value.toString());
			}
		}
		return sb;
	}

	@Override
	public String toString() {
		return name+":"+valueType.name()+":«"+value+'»';
	}
	
    @Override
    public void writeTo(final ByteBuilder builder) {
    	// Every call throws, so a TypedValue cannot be encoded through writeTo.
    	throw new UnsupportedOperationException("serialize");
    }
}
