package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

import java.sql.SQLException;

/**
 * Finds the first node of a type in preorder.
 */
public class NodeFinder
  implements BaseSQLTreeTraversalVisitor
{
  private static String footprint = "$Revision$";

  int targetType;
  ParseNode found;
  private GrowableArray scratch;

  protected ParseNode find(ParseNode node, int type, BaseExceptions exceptions)
  throws SQLException
  {
    IterativeTraversal tv = new IterativeTraversal();

    found = null;
    targetType = type;

    //Execute a preorder walk of the tree
    tv.setExceptions(exceptions);
    tv.setVisitor(this);
    tv.walk(node);

    return found;
  }

  //check to see if we have matched the node we are looking for
  @Override
  public boolean visit( ParseNode node, int depth )
    throws SQLException
  {
    boolean returnValue = true;

    // Returning false ends the whole iterative walk, so found is the first match.
    if( node.type == targetType){
      //stop searching
      returnValue = false;
      found = node;
    }
    return returnValue;
  }
}
