package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

//Iteratively walks the tree in preorder; a visitor returning false ends the walk.
public final class IterativeTraversal
	extends TreeTraversal
{
	private static String footprint = "$Revision$";
	private boolean descended;

	public boolean walk( ParseNode node )
	throws SQLException
	{
		if(node == null)
			return false;
		// Uses parent links, so the tree's parent fields must be consistent.
		level = 0;
		while(true){
			descended = true;
			// A false result from visit ends the walk immediately rather than skipping a subtree.
			while (visit(node,level)){
				if(node.firstChild == null)
					descended = false;
				else{
					node = node.getFirstChild();
					++level;
				}
				if(!descended)
					break;
			}
			if(!descended)
			{
				//no child to descend into: climb until a node has a next
				//sibling and continue the walk from there
				while(node.next == null && level !=0)
				{
					node = node.parent;
					--level;
				}
				node = node.next;
				// Reaching level 0 means the root's subtree is done; siblings of the start node
				// are not walked.
				if( level == 0) //at the root and the traversal is complete
					break;

			}
			else
				return false;
		}
		return false;
	}
}
