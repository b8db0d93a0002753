/*
 * Declares what all table metadata must provide: turning a column label into an index, naming the
 * backing info object, and reaching the owning connection.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.ProtocolException;

public abstract class BaseTableMetadata extends FieldKey {
	static String footprint = "$Revision$";

	public BaseTableMetadata() {
	}

	public abstract int getColumnIndex(String label) throws ProtocolException;

	public abstract String getInfoName();

	public abstract AbstractMetaDatabase getConnection();
}
