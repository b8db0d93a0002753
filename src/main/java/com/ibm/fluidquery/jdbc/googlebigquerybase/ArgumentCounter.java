/*
 * Counts the top-level arguments of the first parenthesised list reached in a walk, recording each
 * node inside that list as a position/node pair for the lookups of ArgumentCollector. depth starts
 * at -1 so the first '(' brings it to 0, commas at depth 0 open a new argument, and the ')' that
 * returns depth to -1 stops descent below it.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ArgumentCounter extends ArgumentCollector {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	private int depth;
	private int argCount;

	/**
	 * Example: for "(a, b)" the '(' sets argCount to 1 without being recorded, "a" goes to
	 * position 0, the comma raises argCount to 2, "b" goes to position 1 and the final ')' is
	 * dropped, giving 2.
	 */
	public int countTopLevelArgs(ParseNode aNode, BaseExceptions aExceptions) throws SQLException {

		IterativeTraversal traverser = new IterativeTraversal();

	    depth = -1;
	    argCount = 0;
	
	    traverser.setExceptions(aExceptions);
	    traverser.setVisitor(this);
	    traverser.walk(aNode);
	
	    // For "()" nothing inside the list is recorded, so one counted argument with no recorded
	    // nodes is reported as zero.
	    if (argCount == 1 && indexedValues.size() == 0)
	        argCount = 0;
	
	    return argCount;
	}

	@Override
	public boolean visit(ParseNode aNode, int aLevel) throws SQLException {

		boolean visitChildren = true;
	    boolean recordValue = true;
	
	    if (aNode.value != null) {
	        char firstChar = aNode.value.charAt(0);
	        if (firstChar == '(') {
	            depth++;
	            // the opening parenthesis of the outermost list is not recorded
	            if (argCount == 0) {
	                recordValue = false;
	                argCount = 1;
	            }
	        } else if (firstChar == ')') {
	            depth--;
	            if (depth == -1) {
	                recordValue = false;
	                visitChildren = false;
	            }
	        } else if (depth == 0 && firstChar == ',') {
	            recordValue = false;
	            argCount++;
	        }
	
	        // Nothing is recorded before the first '(' because argCount is still 0; nested
	        // parentheses and commas below depth 0 are recorded as part of the current argument.
	        if (argCount > 0 && recordValue) {
	            indexedValues.addElement(new Integer(argCount - 1));
	            indexedValues.addElement(aNode);
	        }
	    }
	
	    return visitChildren;
	}
}
