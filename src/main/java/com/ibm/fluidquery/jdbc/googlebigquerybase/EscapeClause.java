package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * This class encapsulates high level, generic access to an escape parse.
 */

public class EscapeClause extends EscapeParser {
    private static String footprint = "$Revision$";

    public EscapeClause( ParseNode child, BaseExceptions exc) {
    	super( child, exc);
    }
    
    
    /**
     * getEscapeChar
     *
     * @return the escape character, or '\0' if none is given.
     */
    public final char getEscapeChar() {
        char escape = '\0';
        
        ParseNode subtree = token.getFirstChild().getNext().getNext();
        if (subtree.value.length() == 3) {
            escape = subtree.value.charAt(1);
        }
        return escape;        
    }
}
