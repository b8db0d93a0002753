package com.ibm.fluidquery.googlebigqueryphoenix.api.io;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

/**
 * A class to store a column value and optional extra values.
 *
 *
 * @version $Revision$
 */
public class ColumnValueGroup {

	/** Primary value */
	private ColumnValue primary;

	/** Extra values, or <code>null</code> */
	private ColumnValue extras[];

	/** An error, or <code>null</code> */
	private ProtocolException error;

	/**
	 * Constructor.
	 *
	 * @param extras extra values
	 */
	public ColumnValueGroup(ColumnValue extras[]) {

		// No primary value is set, so appendTo writes only the extras, starting with ";".
		this.extras = extras;
	}

	/**
	 * Constructs a value group.
	 *
	 * @param group a group
	 * @param extras extra values
	 */
	public ColumnValueGroup(ColumnValue group, ColumnValue extras[]) {

		setPrimary(group);
		this.extras = extras;
	}

	/**
	 * Constructs a value group with no extras.
	 *
	 * @param group a group
	 */
	public ColumnValueGroup(ColumnValue group) {

		setPrimary(group);
	}

	/**
	 * Returns extra values in the group, if any.
	 *
	 * @return the extra values, or <code>null</code>
	 */
	public ColumnValue[] getExtras() {

		return extras;
	}

	/**
	 * Sets the primary value
	 *
	 * @param primary the primary value
	 */
	public void setPrimary(ColumnValue primary) {

		this.primary = primary;
	}

	/**
	 * Returns the primary value
	 *
	 * @return the primary value
	 */
	public ColumnValue getPrimary() {

		return primary;
	}

	/**
	 * Appends the value group.
	 *
	 * @param sb a string buffer
	 */
	public void appendTo(StringBuilder sb) {

		if (primary != null) {
			primary.appendTo(sb);
		}
		// Each extra is preceded by ";", giving for example "a=1;b=2". A null element in the array
		// would fail here.
		if (extras != null) {
			for (int i = 0; i < extras.length; i += 1) {
				ColumnValue v = extras[i];
				sb.append(";");
				v.appendTo(sb);
			}
		}
	}

	/**
	 * Sets an error.
	 *
	 * @param error a driver exception
	 */
	public void setError(ProtocolException error) {

		// The error is stored alongside the values and is not thrown here.
		this.error = error;
	}

	/**
	 * Returns the error, if any.
	 *
	 * @return a driver exception
	 */
	public ProtocolException getError() {

		return this.error;
	}
}
