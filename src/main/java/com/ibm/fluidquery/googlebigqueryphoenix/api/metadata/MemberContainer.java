/*
 * Contract for objects holding ordered, named member items within a table, implemented by
 * ComplexField and used as a ChildLink's resolved owner.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

public interface MemberContainer
{
	public MetaObject getTable();

	public void addMember( MetaItem member );

	public void addMembers( ArrayList<MetaItem> list );

	public List<MetaItem> getMembers();

	public MetaItem getMember( int index );

	public void replaceMember( MetaItem removedMember, MetaItem replacedMember );

	public MetaItem getMemberByName( String name );

	/**
	 * ComplexField returns its enclosing complex field here, or its table when it has none.
	 */
	public MemberContainer getParent();

	public String getName();

	public String getPath();
}
