/*
 * Wraps an IOException raised while reading a synonym index in an ExtendedException with a fixed
 * message key that takes no arguments.
 */
package com.ibm.es.nuvo.synonym.index;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.common.Message;

import java.io.IOException;

/**
 *  SynonymIndexReadException.java
 * 
 */
public class SynonymIndexReadException
    extends ExtendedException
{


    private static final String COPYRIGHT = "Northwind Confidential OCO Source Materials " + //$NON-NLS-1$
                                            "\u00A9 Copyright Northwind Ltd. 2006, 2012. " + //$NON-NLS-1$
                                            "  US Government Users Restricted Rights - Use, duplication or disclosure " + //$NON-NLS-1$
                                            "restricted by GSA ADP Schedule Contract with Northwind Ltd."; //$NON-NLS-1$


    private static final long serialVersionUID = 2713930251542159097L;


    /**
     * This is the only constructor, so every instance is built around an IOException cause.
     */
    public SynonymIndexReadException ( IOException ioe)
    {
        super(new Message("S0019E.SYNONYM_INDEX_READ_FAILED"), ioe); //$NON-NLS-1$ 
    }

    /**
     * getMessage and getLocalizedMessage both return getFormattedText. Plain and localized callers
     * therefore get the same formatted text, not Throwable's default.
     */
    @Override
    public String getMessage() 
    {
        return getFormattedText();
    }
    
    @Override
    public String getLocalizedMessage() 
    {
        return getFormattedText();
    }

}
