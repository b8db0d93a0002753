package com.ibm.ecmts.common;

import java.io.Serializable;

/**
 * A metadata field of a document: a key and a value, indexed with the document. A sortable field
 * can also be used to sort search results.
 */
public class Metadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;
	private boolean sortable;

	/**
	 * A field made with this constructor is not sortable.
	 */
	public Metadata(String key, String value) {
		this(key, value, false);
	}

	public Metadata(String key, String value, boolean sortable) {
		this.key = key;
		this.value = value;
		this.sortable = sortable;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isSortable() {
		return sortable;
	}
}
