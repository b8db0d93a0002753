package com.ibm.es.nuvo.indexer;

import com.ibm.es.nuvo.documentqueue.DocumentImpl;

import java.io.InputStream;
import java.util.Properties;

/**
 * Implementation component of Nuvo ES indexing.
 */
public class IndexFactoryImpl {
    /** copyright text */
    private static final String copyright = "Example Corp Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

    /**
     * Returns a new instance of IndexServiceImpl; the properties are not used.
     * 
     * @param properties contains the index properties
     * @return the IndexService instance.
     */
    public IndexServiceImpl getIndexService(Properties properties) {
        // A fresh instance is returned on every call. The properties argument is ignored.
        return new IndexServiceImpl();
    }

    /**
     * Creates a Document based on the input stream.
     * 
     * @param documentId the document identifier or key
     * @param fileInputStream the input stream from which to create the document
     * @param contentType the content type (not used)
     * @param sourceType the source type (not used)
     * 
     * @return a DocumentImpl instance
     */
    public DocumentImpl createDocument(String documentId,
            final InputStream fileInputStream, String contentType,
            String sourceType) {

        // Only the id and the stream are passed on. The content type and source type are dropped.
        return new DocumentImpl(documentId, fileInputStream);
    }

}
