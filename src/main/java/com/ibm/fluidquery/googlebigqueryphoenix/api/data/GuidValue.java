/*
 * Holds a GUID as text: JSON output wraps the text in quotes without escaping it, and writeTo
 * parses it with UUID.fromString, converts it through IdFormatter.toBytes and writes a tag byte
 * followed by 16 bytes.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.data;

import com.ibm.fluidquery.googlebigqueryphoenix.api.core.ByteBuilder;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.IdFormatter;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.SqlType;

import java.util.UUID;

public class GuidValue extends DataValue implements ValueColumn {
	
	private String guid;
	
	GuidValue(String name, String guid) {
		super(name);
		this.guid = guid;
	}
	
	public SqlType getType() {
		return SqlType.GUID;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public StringBuilder appendJson(StringBuilder sb,boolean includeName) {
		if (includeName) {
			appendNamedJson(sb);
		}
		
		sb.append('"')
		.append(guid)
		.append('"');
		
		return sb;
	}

	public String toString() {
		return name+":GUID:"+guid;
	}
	public final static void writeGuid(ByteBuilder raw, byte[] guid) {
		// tag byte for a GUID, followed by its 16 bytes
		raw.appendByte((byte) 103);
		raw.appendBytesRange(guid,0,16);
	}
	
	public void writeTo(ByteBuilder raw) {
		// UUID.fromString throws IllegalArgumentException when the stored text is not a valid
		// UUID, so a malformed GUID fails here rather than at construction.
		writeGuid(raw,IdFormatter.toBytes(UUID.fromString(guid)));
	}

	@Override
	public Object getValue() {
		return getGuid();
	}
}
