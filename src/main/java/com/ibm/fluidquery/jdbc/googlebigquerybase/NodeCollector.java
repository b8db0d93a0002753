/*
 * Gathers the nodes of type 1018 found in a tree into a list during one iterative walk.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

final class NodeCollector implements BaseSQLTreeTraversalVisitor {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	private com.ibm.fluidquery.googlebigqueryutil.GrowableArray collected;
	@SuppressWarnings("unused")
	private BaseExceptions exceptions;

	public NodeCollector() {
		super();
	}

	/**
	 * Returns null when no such node was seen; the list is kept between calls, so a second call on
	 * the same instance appends to the first result.
	 */
	public com.ibm.fluidquery.googlebigqueryutil.GrowableArray collectNodes(ParseNode aRootNode, BaseExceptions aExceptions) throws SQLException {

	    IterativeTraversal traverser = new IterativeTraversal();
	
	    exceptions = aExceptions;
	    
	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aRootNode);
	
	    return collected;
	}

	// Collects every node of type 1018 met during the traversal
	@Override
	public boolean visit(ParseNode n, int level) throws SQLException {
	    boolean b = true;
	
	    if (n.type == 1018) {
	        if (collected == null)
	        	collected = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();
	        collected.add(n);
	    }
	
	    return b;
	}
}
