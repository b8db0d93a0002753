package com.ibm.es.nuvo.api.index;

/**
 * A document handed to the index API, known by its URI.
 */
public interface Document
{
    /**
     * @return the URI that identifies the document
     */
    String getURI();
}
