/*
 * Holds the argument nodes that subclass visitors record during a tree walk and looks them up by
 * argument position. indexedValues is a flat list of pairs, an Integer position followed by the
 * ParseNode found there, so one position can repeat for an argument made of several nodes.
 * getValuesFor and getNodesFor filter those pairs, and replaceArgument parses new SQL text and has
 * the parent node swap it in for the span of nodes at one position. The base visit records
 * nothing, so only a subclass visit fills the list.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

@SuppressWarnings("rawtypes")
class ArgumentCollector implements BaseSQLTreeTraversalVisitor {

	private static String footprint = "$Revision$";	//NON-NLS-1$

	/**
	 * Filled in pairs by the subclass visitors: entry 2k is the Integer position and entry 2k+1
	 * the node recorded there.
	 */
	protected com.ibm.fluidquery.googlebigqueryutil.GrowableArray indexedValues;

	public ArgumentCollector() {
	    super();
	    indexedValues = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();
	}

	/**
	 * Returns the value strings of matching nodes in recorded order, or null rather than an empty
	 * list when no pair matches, so callers must check for null.
	 */
	com.ibm.fluidquery.googlebigqueryutil.GrowableArray getValuesFor(int ilistPosition) throws SQLException {

		Object parseNode = null;
		Integer listPosition;
		int nrElem = indexedValues.size();
	    com.ibm.fluidquery.googlebigqueryutil.GrowableArray results = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();

	    for (int index = 0; index < nrElem; ++index)
	    {
	    	// The index advances twice per pair, here and in the loop header, so with four entries
	    	// the loop reads pairs (0,1) and (2,3).
	    	listPosition = 	(Integer) indexedValues.elementAt(index++);
	        parseNode  = indexedValues.elementAt(index);
	        if (listPosition.intValue() == ilistPosition)
	            results.addElement(((ParseNode)parseNode).value);
	    }

	    if (results.size() == 0) {
	        results = null;
	    }

	    return results;
	}

	/**
	 * Same scan as getValuesFor but returns the ParseNode objects themselves; also null when
	 * nothing matches.
	 */
	com.ibm.fluidquery.googlebigqueryutil.GrowableArray getNodesFor(int ilistPosition) throws SQLException {

		Object parseNode = null;
		Integer listPosition;
		int nrElem = indexedValues.size();
	    com.ibm.fluidquery.googlebigqueryutil.GrowableArray results = new com.ibm.fluidquery.googlebigqueryutil.GrowableArray();
	    
	    for (int index = 0; index < nrElem; ++index)
	    {
	        listPosition = (Integer) indexedValues.elementAt(index++);
	        parseNode = indexedValues.elementAt(index);
	        if (listPosition.intValue() == ilistPosition)
	            results.addElement(parseNode);
	    }

	    if (results.size() == 0) {
	        results = null;
	    }

	    return results;
	}

	/**
	 * Within one position, lastNode ends as the first node with non-blank text and firstNode as
	 * the last node recorded; both go to lastNode's parent with the parsed replacement. Example:
	 * nodes " ", "a", "+", "b" at position 1 give lastNode "a" and firstNode "b".
	 */
	@SuppressWarnings("unused")
	void replaceArgument(int ilistPosition, String parseArgs, BaseExceptions exceptions) throws SQLException {

	    ParseNode lastNode = null;
	    ParseNode firstNode  = null;

	    int nrElem = indexedValues.size();
	    Object parseNode = null;
		Integer listPosition;

	    for (int index = 0; index < nrElem; ++index)
	    {
	        listPosition = (Integer) indexedValues.elementAt(index++);
	        parseNode = indexedValues.elementAt(index);
	        if (listPosition.intValue() == ilistPosition) {
	            if (lastNode == null && ((ParseNode)parseNode).value.trim().length() != 0)
	                lastNode = (ParseNode) parseNode;
	            firstNode = (ParseNode) parseNode;
	        }
	    }

	    // If every node at the position is blank, lastNode stays null and nothing is replaced.
	    if (firstNode != null && lastNode != null) {
	    	// A fresh parser is made on each call, with a null first context argument and the
	    	// caller's exceptions.
	    	SqlParser parser = new SqlParser();
	        parser.setContext(null, exceptions);

	        ParseNode replacement = parser.parse(parseArgs, '\"');
	        lastNode.getParent().replaceNode(lastNode, firstNode, replacement, exceptions);
	    }
	}

	@Override
	@SuppressWarnings("unused")
	public boolean visit(ParseNode aNode, int aLevel) throws SQLException {
	    // Returning true lets the traversal descend into every child; subclasses override this to
	    // record pairs.
	    return true;
	}
}
