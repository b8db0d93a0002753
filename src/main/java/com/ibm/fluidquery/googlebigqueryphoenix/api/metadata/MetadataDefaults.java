/*
 * Holds the shared constant DEFAULT_VALUE, set to 2, on an XmlWriter subclass.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.metadata;

public class MetadataDefaults extends XmlWriter
{
	static String footprint="$Revision$";
	public static final int DEFAULT_VALUE = 2;
}
