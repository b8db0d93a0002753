/*
 * Imports synonyms in XML form into the synonym index opened for the given id, taking the XML from
 * either an InputStream or a String chosen at construction. process() opens a SynonymIndexWriter,
 * calls importFromXML with the source that is set, and closes the writer in a finally block so it
 * is released even when the import fails. Any exception from opening or importing is rethrown as
 * an ExtendedException carrying the key A0159E.UNABLE_TO_IMPORT_SYNONYMS and the id.
 */
package com.ibm.es.nuvo.synonym.request;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationRequest;
import com.ibm.es.nuvo.synonym.index.SynonymIndexWriter;

import java.io.InputStream;

public class ImportSynonymRequest implements com.ibm.es.nuvo.configuration.ConfigurationRequest {

    private static final String COPYRIGHT = 
        "Example Vendor Confidential OCO Source Materials " +
            "\u00a9 Copyright Example Vendor 2006, 2012. " +
            "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
            "by GSA ADP Schedule Contract with Example Vendor.";

    /**
     * Each constructor sets only one of these two fields; process() uses data when it is non-null
     * and otherwise reads from is.
     */
    InputStream is = null;
    String data = null;

    public ImportSynonymRequest(InputStream is) {
        this.is = is;
    }

    public ImportSynonymRequest(String data) {
        this.data = data;
    }

    @Override
    public com.ibm.es.nuvo.configuration.ConfigurationRequest process(final String id, final boolean isCollectionLevel) throws Exception {
        if (data != null)
            return processData(id, isCollectionLevel);
    	SynonymIndexWriter writer = null;
    	try {
    		writer = SynonymIndexWriter.open(id, isCollectionLevel);
			writer.importFromXML(is);
    	} catch (Exception e) {
    		Message msg = new Message("A0159E.UNABLE_TO_IMPORT_SYNONYMS");
    		msg.addArgument(id);
    		throw new ExtendedException(msg, e);
    	} finally {
	    	// The writer is null here only if open() itself threw, so there is nothing to close in
	    	// that case.
	    	if (null != writer) writer.close();
    	}
        // Returns null on success; failures leave only through the ExtendedException above.
        return null;
    }

    private com.ibm.es.nuvo.configuration.ConfigurationRequest processData(final String id, final boolean isCollectionLevel) throws com.ibm.es.nuvo.common.ExtendedException {
        SynonymIndexWriter writer = null;
        try {
            writer = SynonymIndexWriter.open(id, isCollectionLevel);
            writer.importFromXML(data);
        } catch (Exception e) {
            Message msg = new Message("A0159E.UNABLE_TO_IMPORT_SYNONYMS");
            msg.addArgument(id);
            throw new ExtendedException(msg, e);
        } finally {
            if (null != writer) writer.close();
        }
        return null;
    }

}
