/*
 * Integer column whose reported SQL type is Position; it keeps its integer through IntegerValue,
 * and toString labels it as Position.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class PositionColumn extends IntegerValue {
	PositionColumn(final String name, final int value) {
		super(name, value);
	}

	@Override
	public SqlType getType() {
		return SqlType.Position;
	}

	@Override
	public String toString() {
		return this.name + ":Position:" + super.getInteger();
	}
}
