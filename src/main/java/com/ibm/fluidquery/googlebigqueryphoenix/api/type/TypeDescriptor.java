/*
 * Holds the seven values that define one column type: id, name, label, codec, SQL kind, the
 * underlying SQL data type and an optional description, all fixed at construction.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

import com.ibm.fluidquery.googlebigqueryphoenix.sql.types.SqlDataType;

public class TypeDescriptor {
	
    final int typeId;
    final String name;
    final String label;
    final TypeCodec<?, ?, ?> baseType;
    final SqlType kind;
    final SqlDataType typeInfo;
    final String description;
   
    public TypeDescriptor( int typeId, String name, String label, TypeCodec<?, ?, ?> baseType, SqlType kind,
                       SqlDataType typeInfo, String description ) {
        this.typeId = typeId;
        this.name = name;
        this.label = label;
        this.baseType = baseType;
        this.kind = kind;
        this.typeInfo = typeInfo;
        this.description = description;
    }

	public String getDescription() {
		// A null description comes back as an empty string, so callers can append or compare it
		// without a null check.
		return description == null ? "" : description;
	}

}
