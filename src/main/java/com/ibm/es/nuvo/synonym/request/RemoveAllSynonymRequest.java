/*
 * Clears all synonyms from the synonym index opened for the given id: it opens a
 * SynonymIndexWriter, calls removeAll, and closes the writer in a finally block. Unlike the import
 * request, exceptions from open or removeAll propagate unwrapped.
 */
package com.ibm.es.nuvo.synonym.request;

import com.ibm.es.nuvo.configuration.ConfigurationRequest;
import com.ibm.es.nuvo.synonym.index.SynonymIndexWriter;

public class RemoveAllSynonymRequest implements com.ibm.es.nuvo.configuration.ConfigurationRequest {

    private static final String COPYRIGHT = 
        "Example Vendor Confidential OCO Source Materials " +
            "\u00a9 Copyright Example Vendor 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
            "by GSA ADP Schedule Contract with Example Vendor.";

    public RemoveAllSynonymRequest() {
    }
    
    @Override
    public com.ibm.es.nuvo.configuration.ConfigurationRequest process(final String collectionId, final boolean isCollectionLevel) throws Exception {
    	SynonymIndexWriter writer = null;
    	try {
        	writer = SynonymIndexWriter.open(collectionId, isCollectionLevel);
    		writer.removeAll();
    	} finally {
    		if (null != writer) writer.close();
    	}
    	// Returns null on success.
    	return null;
    }

}
