/*
 * Collects the text of nodes found below the first FROM keyword in a statement tree, for lookup by
 * index afterwards. The visitor remembers the FROM node's level and adds each deeper valued node;
 * a node at that level or above stops descent, and a second FROM discards everything collected.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class FromClauseCollector implements BaseSQLTreeTraversalVisitor {

	private int fromDepth;
	private com.ibm.fluidquery.googlebigqueryutil.GrowableArray fromItems;

	/**
	 * Resets fromDepth but not fromItems, so items from an earlier walk on the same instance
	 * remain and a FROM in the next walk then acts as a second one.
	 */
	protected void traverse(ParseNode aStatement, BaseExceptions aExceptions) throws SQLException {

		IterativeTraversal traverser = new IterativeTraversal();
		
	    fromDepth = 0;
	    
	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aStatement);
	}

	protected int getFromItemCount() {
	    int retValue = 0;
	    if (fromItems != null)
	        retValue = fromItems.size();
	    return retValue;
	}

	/**
	 * Valid only for i below getFromItemCount; when no FROM was seen the list is null.
	 */
	protected String getFromItem(int i) {
	    return (String)fromItems.elementAt(i);
	}

	@Override
	@SuppressWarnings("unused")
	public boolean visit(ParseNode aNode, int aLevel) throws SQLException {
		boolean b = true;
		// Nodes with no text, of type 1020, with empty text or text starting with ';' are passed
		// over, but their children are still visited.
		if (aNode.value == null ||
	        aNode.type == 1020 || aNode.value.isEmpty() || aNode.value.charAt(0) == ';')
	        return b;

	    if (aNode.value.equalsIgnoreCase("FROM")) { //$NON-NLS-1$ 

	        if (fromItems == null) {
	        	fromItems = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();
	            fromDepth = aLevel;
	        } else {
	        	// A second FROM clears the list, so getFromItemCount returns 0, and descent below
	        	// it stops.
	        	fromItems = null;
	            b = false;
	        }
	    } else if (fromItems != null) {
	        if (aLevel <= fromDepth) {
	            // return to same point in tree or another branch
	            b = false;
	        } else {
	            fromItems.addElement(aNode.value);
	        }
	    }

	    return b;
	}
}
