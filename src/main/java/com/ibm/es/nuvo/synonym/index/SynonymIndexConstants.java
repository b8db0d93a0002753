package com.ibm.es.nuvo.synonym.index;

/**
 * SynonymIndexConstants.java
 * 
 * <P>Constants that define field names in the synonym lucene index
 * 
 */
final class SynonymIndexConstants
{


    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials " + //$NON-NLS-1$ 
                                            "\u00A9 Copyright Northwind Ltd. 2006, 2012. " +  //$NON-NLS-1$ 
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " + //$NON-NLS-1$ 
                                            "restricted by GSA ADP Schedule Contract with Northwind Ltd."; //$NON-NLS-1$ 


    /**
     * Term field queried by SynonymIndexSearcher.getSynonyms; lookups must pass the query already
     * type 2 normalized, since this value is matched exactly.
     */
    static final String Field_synonymIndex= "synIndex"; //$NON-NLS-1$


    /**
     * Stored field holding every member of a group; readers treat a document without it as
     * carrying no group.
     */
    static final String Field_synonymStore = "synStore"; //$NON-NLS-1$


    //  field used to store the first word from synonym groups
    static final String Field_firstWord = "starts"; //$NON-NLS-1$


    //  field used to store the key value of a synonym group (stored in Base64)
    static final String Field_key = "key"; //$NON-NLS-1$

}
