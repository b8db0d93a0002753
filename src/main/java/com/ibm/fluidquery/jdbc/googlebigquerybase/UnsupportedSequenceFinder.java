package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

/**
 * returns true if the parse tree passed in contains
 * unsupported nodes after a statement start marker node.
 */
final class UnsupportedSequenceFinder
    implements BaseSQLTreeTraversalVisitor
{
    private static String footprint = "$Revision$";

    private boolean foundUnsupported = false;
    private boolean sawMarker = false;
	private BaseExceptions exceptions;

    /**
     * constructor
     */
    UnsupportedSequenceFinder()     {}

    /**
     * determine if unsupported sequences exist. 
     *
     * @param thisNode - Node at which to start traversal.
     * @param exceptions exceptions object
     * @return true if unsupported sequences are found.
     */
    public boolean hasUnsupportedSequence(ParseNode thisNode, BaseExceptions exceptions )
                      throws SQLException
    {
        // Both flags are reset on each call, so one instance can be reused for several trees.
        foundUnsupported = false;
        sawMarker = false;

        IterativeTraversal w = new IterativeTraversal();
        this.exceptions = exceptions;
        w.setExceptions(exceptions);
        w.setVisitor(this);
        w.walk(thisNode);

        return foundUnsupported;
    }

	@Override
	public boolean visit( ParseNode node, int flags )
		throws SQLException
	{	
		// Only nodes after the first 1015 node count; nodes visited before it are never flagged.
		if ( node.type == 1015 )
		{
			sawMarker = true;
		}
		else
		{
			if ( sawMarker )
			{
				// After the marker, only 1021, 1020, 1016 and further 1015 nodes pass; any other
				// type sets the result and visit returns false at once.
				if ( (node.type == 1021) ||
					 (node.type == 1020) ||
					 (node.type == 1016) )
				{
					// these node types are allowed after the marker
				}
				else
				{
					foundUnsupported = true;
					return false;
				}
			}
		}

		return true;
	}
}
