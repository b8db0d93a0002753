/*
 * Base for CAS annotators that resolve integer type and feature codes from the low-level type
 * system by full name. A code of zero is treated as a lookup failure and becomes a
 * ResourceInitializationException, so subclasses can resolve every code at once and stop on the
 * first missing name.
 */
package com.ibm.es.nuvo.tokenizer.annotators;

import org.apache.uima.analysis_component.CasAnnotator_ImplBase;
import org.apache.uima.cas.impl.LowLevelTypeSystem;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Base Text Annotator.
 * Provides direct access to low level CAS type and feature codes.
 *
 */
abstract class AbstractTextAnnotator
extends CasAnnotator_ImplBase
{
	static final private String copyright =
		"Example Corp Confidential " +
		"OCO Source Materials " +
		"\u00a9 Copyright Example Corp. 2006, 2012.  " +
		" US Government Users Restricted Rights" +
		" - Use, duplication or disclosure restricted" +
		" by GSA ADP Schedule Contract with Example Corp."
	;


	// --- Functional Area: Direct access to the low level CAS ------------------------------------
	
	public static final int getFeatureCodeForName(String name, LowLevelTypeSystem ts) throws ResourceInitializationException
	{
		int code = ts.ll_getCodeForFeatureName(name);
		
		// Zero is the failure value here, so this method never returns zero.
		if(0 == code)
		{
			ResourceInitializationException e = new ResourceInitializationException(
					"Feature code not found",
					null);
			
			throw e;
		}
		
		return code;
	}
	
	
	public static final int getTypeCodeForName(String name, LowLevelTypeSystem ts) throws ResourceInitializationException
	{
		// Same zero check as the feature lookup; FrostWrapperAnnotator.typeSystemInit wraps this
		// exception in an AnalysisEngineProcessException.
		int code = ts.ll_getCodeForTypeName(name);
		
		if(0 == code)
		{
			ResourceInitializationException e = new ResourceInitializationException(
					"Feature code not found",
					null);
			
			throw e;
		}
		
		return code;
	}
}
