/*
 * Base for schema objects that carry both a native name and a mapped name, plus flags for
 * visibility, mode and search options. The useNative flag picks which of the two names is used for
 * display, toString and ordering. Mapped names are interned through StringPool and shortened when
 * longer than 128 characters.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

import com.ibm.fluidquery.googlebigqueryphoenix.api.io.BaseAdapter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.IdentifierMapper;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.FieldKey;

public abstract class SchemaItem extends FieldKey implements Comparable {
	static String footprint = "$Revision$";
	protected String nativeName;
	protected String mappedName;
	/**
	 * Selects the native name over the mapped name for display and comparison; the constructor
	 * sets it true only when it receives a native name.
	 */
	protected boolean useNative;
	public boolean enabled;
	public boolean searchable;
	public boolean filterable;
	public boolean renamed = false;
	
	public boolean visible;
	public boolean internal;
	/**
	 * Holds MODE_DEFAULT, MODE_SIMPLE or MODE_DERIVED, and starts at MODE_DEFAULT.
	 */
	protected int mode;
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_SIMPLE = 1;
	public static final int MODE_DERIVED = 2;
	
	public static final String MAPPED_NAME = "mappedName";
	public static final String NATIVE_NAME = "nativeName";
	public static final String SIMPLE_NAME = "simpleName";
	public static final String VISIBLE = "visible";
	public static final String INTERNAL = "internal";
	public static final String NATIVE_TYPE = "NATIVE";
	public static final String USER_DEFINED_TYPE = "USER_DEFINED";
	public static final String MAPPED_SQL_TYPE = "mappedSqlType";
	public static final String MAPPED_LENGTH = "mappedLength";
	public static final String MAPPED_NATIVE_TYPE_NAME = "mappedNativeTypeName";
	public static final String NORMAL_BASE = "normalBase";
	public static final String TRUE_VALUE = "true";
	public static final String FALSE_VALUE = "false";
	
	protected boolean upperCase;

	/**
	 * The mapped name starts as the native name, upper-cased when upperCase is set; a null native
	 * name leaves the mapped name null and useNative false.
	 */
	public SchemaItem(String nativeName, boolean upperCase) {
		this.nativeName = nativeName;
		this.upperCase = upperCase;
		if (null != nativeName) {
			StringPool.intern(this.nativeName);

			if (upperCase)
				this.mappedName = StringPool.intern(nativeName.toUpperCase());
			else
				this.mappedName = StringPool.intern(nativeName);
			this.useNative = true;
		}
		this.visible = true;
		this.filterable = true;
		this.searchable = true;
		this.enabled = true;
	}

	public void setUseNative(boolean useNative) {
		this.useNative = useNative;
	}

	public String getNativeName() {
		return nativeName;
	}

	/**
	 * With updateMappedName set, the mapped name is reset from the new native name, using the same
	 * upper-casing rule as the constructor.
	 */
	public void setNativeName(String nativeName, boolean updateMappedName) {
		this.nativeName = nativeName;
		if (updateMappedName) {
			if (upperCase)
				setMappedName(nativeName.toUpperCase());
			else
				setMappedName(nativeName);
		}
	}

	public String getMappedName() {
		return mappedName;
	}

	/**
	 * Names longer than 128 characters are shortened by IdentifierMapper before interning.
	 */
	public void setMappedName(String name) {
		if ((null != name) && (name.length() > 128))
			name = IdentifierMapper.shortenName(name);

		this.mappedName = StringPool.intern(name);
	}
	
	public void applyMappedName(String name, BaseAdapter adapter) {
		this.setMappedName(name);
	}
	
	
	@Override
	public String getDisplayName() {
		return useNative ? nativeName : mappedName;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isModeOne() {
		return mode == MODE_SIMPLE;
	}
	
	public boolean isModeTwo() {
		return mode == MODE_DERIVED;
	}
	
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isInternal() {
		return internal;
	}

	/**
	 * Copies the mapped name and flags, but not the native name, useNative or upperCase.
	 */
	protected void copyFrom(SchemaItem schemaItem) {
		mappedName = schemaItem.mappedName;
		enabled = schemaItem.enabled;
		searchable = schemaItem.searchable;
		filterable = schemaItem.filterable;
		visible = schemaItem.visible;
		internal = schemaItem.internal;
		renamed = schemaItem.renamed;
		mode = schemaItem.mode;
	}
	
	@Override
	public String toString() {
		return useNative ? nativeName : mappedName;
	}
	
	/**
	 * The receiver's useNative decides whether both sides are compared by native name or by mapped
	 * name.
	 */
	public int compareItem(SchemaItem item) {
		if (useNative)
			return nativeName.compareTo(item.getNativeName());
		return mappedName.compareTo(item.getMappedName());		
	}
	
	@Override
	public int compareTo(Object item) {
		return compareItem((SchemaItem)item);
	}
}
