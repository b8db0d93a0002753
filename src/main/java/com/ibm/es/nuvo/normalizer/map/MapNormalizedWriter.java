/*
 * Pairs a target writer with a MapNormalizer that writes into that same writer, and hands both to
 * the NormalizedWriter base.
 */
package com.ibm.es.nuvo.normalizer.map;

import com.ibm.es.nuvo.normalizer.NormalizedWriter;

import java.io.Writer;

/**
 * Writes normalized strings into the wrapped writer.
 * 
 * @see MapNormalizer
 */
public class MapNormalizedWriter extends NormalizedWriter {

	private static final String copyright =
		"Example Vendor Confidential " + 
		"Source Materials " + 
		"© Copyright Example Vendor 2006, 2012. " +  
		"  Restricted Rights - Use, duplication or disclosure " +
		"restricted by contract with Example Vendor.";

	public MapNormalizedWriter(Writer writer, NormType type) {		
		super(writer, new MapNormalizer(type, writer));		
	}
	
	/**
	 * bufSize sets the normalizer's staging buffer; the two-argument form uses MapNormalizer's
	 * default of 16 chars.
	 */
	public MapNormalizedWriter(Writer writer, NormType type, int bufSize) {
		super(writer, new MapNormalizer(type, writer, bufSize));
	}
	
}
