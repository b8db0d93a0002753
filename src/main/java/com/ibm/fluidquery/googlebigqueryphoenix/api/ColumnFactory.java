/*
 * Builds the column and field objects for one table and hands each of them the SQL driver taken
 * from the owning registry at construction. Simple fields requested through the metadata base are
 * routed to createColumn, so they come out as TypedColumn instances, which read the driver back
 * through getConnection.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.PagingInfo;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.AbstractField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexField;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.ComplexKind;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MemberContainer;
import com.ibm.fluidquery.googlebigqueryphoenix.api.metadata.MetaObject;
import com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr.ExpressionSpec;

public class ColumnFactory extends MetaObject {

	protected final AbstractSqlDriver connection;
	
	public ColumnFactory(ObjectRegistry outer) {
		super(outer);
		connection = outer.getConnection();
	}
	
	public TypedColumn createColumn(MemberContainer parent, String name) { return new TypedColumn(parent, name); }

	@Override
	public ComplexField createComplexField(MemberContainer parent, ComplexKind kind, int length) { return new ComplexField(parent, kind, length); }
	
	@Override
	public AbstractField createSimpleField(MemberContainer parent, String name) {
		return createColumn(parent, name);
	}

	public AbstractSqlDriver getConnection() { return connection; }

	public String getSingularName() { return getName(); }
	public PagingInfo getOwner() { return null; }
	/**
	 * Yields 0 whenever getOwner returns null, as it does in this class; otherwise it reports the
	 * owner's maximum page size.
	 */
	public int getOwnerLevel() { return getOwner()==null ? 0 : getOwner().getMaximumPageSize(); }
	public ExpressionSpec[] getPaths() { return null; }

}
