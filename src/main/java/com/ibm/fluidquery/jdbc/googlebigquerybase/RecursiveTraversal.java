package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

//Recursively walks the tree, visiting the children of each node before the node.
public final class RecursiveTraversal
	extends TreeTraversal
{
	private static String footprint = "$Revision$";

	/**
	 * Children are visited after their own subtrees. The given node itself is never visited.
	 */
	public boolean walk( final ParseNode node )
	throws SQLException
	{
		boolean descend = true;

		++level;
		if( node != null && descend)
		{
			ParseNode next = node.getFirstChild();
			while(next != null && descend)
			{
				//recursively walk this child
				walk(next);

				//visit the node; false stops the walk of its siblings
				descend = visit(next, level);

				//get the next node
				next = next.getNext();
			}
		}
		--level;
		return descend;
	}
}
