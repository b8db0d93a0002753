/*
 * Stores its text as VarCharData but reports SqlType.Hierarchy and labels itself Hierarchy in
 * toString.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

public class HierarchyValue extends VarCharData {

	HierarchyValue(String name, String accountno) {
		super(name, accountno);
	}
	
	public SqlType getType() {
		return SqlType.Hierarchy;
	}
	
	public String toString() {
		return name+":Hierarchy:"+super.getString();
	}

}
