package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
* This is the interface that provides a single method.
* The driver can implement it to perform actions on the parse tree as
* it is being traversed.
*/
////////////////////////////////////
// interface BaseSQLTreeTraversalVisitor
////////////////////////////////////
public  interface BaseSQLTreeTraversalVisitor 
{                                
    String footprint = "$Revision$";

    /**
     * This is the actual method that drivers implement to perform whatever 
     * action is needed
     * on the parse tree.
     * @param parentNode The node being traversed.
     * @param childNodeIndex The index of the child node.
     * @return The return value from the implementor.
     * @throws SQLException
     */
    boolean visit (ParseNode parentNode, int childNodeIndex) throws SQLException;
}
