package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.Arrays;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

/**
 * Specifies compound data type kind and its matching value type.
 */
public enum ComplexKind {

	/** associative array of key-value pairs */
	MAP(SqlType.Map),
	/** array of consecutive values */
	LIST(SqlType.List),
	/** tuple of values */
	TUPLE(SqlType.Tuple),
	/** user-defined type */
	UDT(SqlType.UDT),
	/** set of values */
	SET(SqlType.Set),
	/** multi-type value */
	VARIANT(SqlType.Variant);

	private final SqlType valueType;

	ComplexKind(final SqlType kind) {
		this.valueType = kind;
	}

	public SqlType getValueType() {
		return this.valueType;
	}

	/**
	 * This is the ordinal of the matching SqlType, not of this enum. FieldKey.assignName uses it
	 * to index SqlType.values().
	 */
	public int getValueOrdinal() {
		return this.valueType.ordinal();
	}

	public static ComplexKind fromOrdinal(final int ordinal) {
		// Initialization is lazy. The null check is outside the lock, so concurrent first calls
		// may each build the table.
		if (kindsByOrdinal == null) {
			synchronized (ComplexKind.class) {
				// The table's size is SqlType.simpleOrdinal, so every kind's SqlType ordinal must
				// be below it, or this throws ArrayIndexOutOfBoundsException.
				final ComplexKind[] table = new ComplexKind[SqlType.simpleOrdinal];
				Arrays.fill(table, null);
				for (final ComplexKind kind : ComplexKind.values()) {
					table[kind.valueType.ordinal()] = kind;
				}
				ComplexKind.kindsByOrdinal = table;
			}
		}
		// Ordinals with no kind, or beyond the table, give null. A negative ordinal throws
		// ArrayIndexOutOfBoundsException.
		return ordinal < ComplexKind.kindsByOrdinal.length ? kindsByOrdinal[ordinal] : null;
	}

	private static volatile ComplexKind[] kindsByOrdinal = null;
}
