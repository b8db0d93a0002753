/*
 * Tells whether a target node occurs in the tree under a given node, comparing by object identity
 * rather than by content.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class NodeContainsChecker implements BaseSQLTreeTraversalVisitor {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	private ParseNode target;
	private boolean found;

	/**
	 * found is reset on each call so the instance can be reused; a target that is aNode itself
	 * also counts.
	 */
	public boolean containsNode(ParseNode aNode, ParseNode aTarget, BaseExceptions aExceptions) throws SQLException {

		IterativeTraversal traverser = new IterativeTraversal();

	    target = aTarget;
	    found = false;
	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aNode);

	    return found;
	}

	@Override
	public boolean visit(ParseNode aNode, int list_level) throws SQLException {

	    boolean b = true;
	    if (aNode == target) {
	        found = true;
	        // Stops descent beneath the match only; the rest of the walk still runs.
	        b = false;
	    }
	    return b;
	}
}
