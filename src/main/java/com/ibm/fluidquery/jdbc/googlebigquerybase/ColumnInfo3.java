/*
 * Plain holder for one column's name, type code, default value and description.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class ColumnInfo3 {
	
	private static String footprint = "$Revision$";
	
	public String name;
	public Integer type;
	public String defaultValue;
	public String description;

}
