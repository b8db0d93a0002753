/*
 * Parses a table type name into TABLE or VIEW, each carrying a flag value, and falls back to TABLE
 * for anything else.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

public enum TableType {
	TABLE(4),
	VIEW(8);

	private final int flag;
	private static final TableType DEFAULT_TYPE;

	TableType(int _catalog) {
		this.flag = _catalog;
	}

	public int getFlag() {
		return this.flag;
	}

	public boolean isDefault() {
		return this == DEFAULT_TYPE;
	}

	/**
	 * Null, empty and unknown names give TABLE. Other names are trimmed and upper-cased first, so
	 * " view " gives VIEW.
	 */
	public static TableType parse(String typeName) {
		try {
			return typeName != null && !typeName.isEmpty() ? valueOf(typeName.trim().toUpperCase()) : DEFAULT_TYPE;
		} catch (IllegalArgumentException e) {
			return DEFAULT_TYPE;
		}
	}

	static {
		DEFAULT_TYPE = TABLE;
	}
}
