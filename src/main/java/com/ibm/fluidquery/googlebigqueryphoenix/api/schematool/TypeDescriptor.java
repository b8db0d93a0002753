/*
 * Holds a type name with size, precision and scale; the name and size are set through setters,
 * while precision and scale are public fields.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.schematool;

public class TypeDescriptor {
	static String footprint = "$Revision$";
	private String typeName;
	protected int size;
	public int precision;
	public int scale;

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}
	
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public int getScale() {
		return scale;
	}
}
