/*
 * Signals that building a synonym index failed, and carries a localized Message through
 * ExtendedException. One constructor formats a fixed failure message with a single argument and
 * attaches the cause. The other accepts a message the caller has already built.
 */
package com.ibm.es.nuvo.synonym.index;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

/**
 * SynonymIndexCreationException.java
 * 
 */
public class SynonymIndexCreationException
    extends ExtendedException
{


    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials " + //$NON-NLS-1$
                                            "\u00A9 Copyright Northwind Ltd. 2006, 2012. " + //$NON-NLS-1$
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " + //$NON-NLS-1$
                                            "restricted by GSA ADP Schedule Contract with Northwind Ltd."; //$NON-NLS-1$


    private static final long serialVersionUID = -6984728491148717377L;


    /**
     * Formats the fixed creation-failed message key with the argument, then passes it and the
     * cause to the superclass.
     */
    public SynonymIndexCreationException ( String argument, Throwable cause )
    {
        super(new Message("S0021E.SYNONYM_INDEX_CREATION_FAILED", argument), cause); //$NON-NLS-1$
    }


    public SynonymIndexCreationException(Message message)
    {
        super(message);
    }

}
