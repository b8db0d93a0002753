package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

/**
 * Combines a source column with its output name.
 */
public class ColumnAlias {

	/**
	 * Both fields are package-visible and can be reassigned within the package. The getters return
	 * their current values.
	 */
	ColumnMetadata column;
	String alias;

	/**
	 * Initializes a column with its alternate name.
	 * 
	 * @param column
	 *            column reference
	 * @param alias
	 *            column alias name
	 */
	public ColumnAlias(final ColumnMetadata column, final String alias) {
		// Neither argument is checked. A null alias is stored as given.
		this.column = column;
		this.alias = alias;
	}

	/**
	 * Gets source column's metadata object.
	 * 
	 * @return column metadata
	 */
	public ColumnMetadata getColumn() {
		return this.column;
	}

	/**
	 * Gets alternate name of a selected column.
	 * 
	 * @return column name
	 */
	public String getAlias() {
		return this.alias;
	}
}
