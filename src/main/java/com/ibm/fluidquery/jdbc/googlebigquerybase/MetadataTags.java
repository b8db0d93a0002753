/*
 * Holds the string constants used as tag names for a table, its rows and columns, code pages and
 * column attributes, along with a version value.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

class MetadataTags 
{
	static String version="1.0";
	static String table="table";
	static String codepage="codepage";
	static String externalCodepage = "externalfilecodepage";
	static String sourceCodepage = "sourcecodepage";
	static String row="row";
	static String column="column";
	static String datatype="datatype";
	static String length="length";
	static String precision="precision";
	static String scale="scale";
	static String nullable="nullable";
	static String ordinal="ordinal";
}
