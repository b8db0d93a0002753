/*
 * Finds argument lists marked by nodes of type 1014 and records the nodes inside them as
 * position/node pairs, or, when a replacement string is given, puts that text in place of the
 * list's contents. collectArguments and countArguments both reset depth, argCount and listLevel
 * and run the same visit; the first keeps the pairs, the second returns the argument count.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ArgumentListScanner extends ArgumentCollector {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	private int listLevel;
	private String replacement;

	private int depth;
	private int argCount;

	/**
	 * A null aReplacement only records the arguments; a non-null one makes visit replace the first
	 * child of each type 1014 node with a 1016 node holding the text between single spaces.
	 */
	public void collectArguments(ParseNode aMasterNode, String aReplacement, BaseExceptions aExceptions) throws SQLException {

	
	    replacement = aReplacement;
	    IterativeTraversal traverser = new IterativeTraversal();
	
	    depth = -1;
	    argCount = 0;
	    listLevel = -1;
	
	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aMasterNode);
	
	    return;
	}

	/**
	 * Counts the comma separated arguments of the argument list below the
	 * given node.
	 */
	public int countArguments(ParseNode aNode, BaseExceptions aExceptions) throws SQLException {

		IterativeTraversal traverser = new IterativeTraversal();

	    depth = -1;
	    argCount = 0;
	    listLevel = -1;

	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aNode);

	    return argCount;
	}

	@Override
	public boolean visit(ParseNode aNode, int aLevel) throws SQLException {

		boolean b = true;
	    if (aNode.type == 1014) {

	        // Each list node restarts the count while the recorded pairs accumulate, so with
	        // several lists countArguments returns the count of the last one reached.
	        depth = 0;
            // the first argument has no leading comma
	        argCount = 1;
	        listLevel = aLevel;
	        // This is also where we hook in direct argument list replacement
	        if (replacement != null) {
	        	aNode.setFirstChild(new ParseNode(
	                    1016, " " +  replacement + " "));
	            // Returning false keeps the traversal out of the children, so the new node is not
	            // scanned.
	            b = false;
	        }
	    } else if (listLevel == aLevel) {
	        // A node at the same traversal level as the list node lies outside the list; it is not
	        // recorded and its children are skipped.
	        b = false;
	    } else if (aNode.value != null && argCount != -1) {

	        // Before any list node argCount is 0, so valued nodes met earlier are recorded under
	        // position -1.
	        char firstChar = aNode.value.charAt(0);
	        if (firstChar == '(') {
	            depth++;
	        } else if (firstChar == ')') {
	            depth--;
	        }

	        // Parentheses are recorded like other nodes; a comma inside nested parentheses belongs
	        // to the current argument, while one at depth 0 only advances the count.
	        if (aNode.value.charAt(0) == ',' && depth == 0) {
	            argCount++;
	        } else {
	            indexedValues.addElement(new Integer(argCount - 1));
	            indexedValues.addElement(aNode);
	        }
	    }

	    return b;
	}
}
