/*
 * Hands out IndexImpl objects for a collection id, each wired to the DocumentIndexer held by the
 * global system instance.
 */
package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.GlobalSystem;

/**
 * Provides IndexImpl instances for collections.
 */
public class IndexServiceImpl
{
	/** copyright statement */
	private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

	public IndexImpl getIndex (final String collId)
	{
		// Each call builds a new IndexImpl; nothing is cached here.
		return new IndexImpl(GlobalSystem.getSingleInstance().getDocumentIndexer(), collId);
	}
	
}
