/*
 * Base for the tree walkers: IterativeTraversal and RecursiveTraversal choose the visiting order
 * and call visit for each node with its depth, and visit hands the node to the configured visitor,
 * whose boolean result lets it cut the walk short. With no visitor, visit prints an indented dump
 * of the tree to standard output instead.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class TreeTraversal
{
  private static String footprint = "$Revision$";

  /**
   * Depth passed to visit, -1 until a walk starts. IterativeTraversal resets it to 0 for the start
   * node, and RecursiveTraversal raises it on entry, so the root's children are visited at 0.
   */
  int level = -1;
  private BaseSQLTreeTraversalVisitor visitor;
  /**
   * Stored for the walker in use; nothing in this class reads it.
   */
  BaseExceptions exceptions;

  public void setVisitor( BaseSQLTreeTraversalVisitor visitor )
  {
    this.visitor = visitor;
  }

  public void setExceptions( BaseExceptions exceptions )
  {
    this.exceptions = exceptions;
  }

  /**
   * Without a visitor the result is always true, so a dump covers the whole tree. With one, the
   * visitor's answer is passed back, and each walker decides how a false result ends its walk.
   */
  public boolean visit( final ParseNode node, final int level )
  throws SQLException
  {
    boolean descend = true;
    if( visitor != null)
      descend = visitor.visit(node,level);
    else
    {
      //no visitor: dump the node to standard output
      for( int i = 0; i < level; i++ )
        System.out.print( "     " );

      // Codes with no case here, such as NODE_ESCAPE, EXPRESSION, PREDICATE, the specific
      // predicate kinds and the NODE_TYPE_ numbers, fall to the default label.
      switch( node.type )
      {
      case ParseNode.NODE_ROOT:
        System.out.print( "NODE_ROOT - " );
        break;

      case ParseNode.STATEMENT_ROOT:
        System.out.print( "NODE_STATEMENT_ROOT - " );
        break;

      case ParseNode.SELECT_STATEMENT:
        System.out.print( "NODE_SELECT_STATEMENT - " );
        break;

      case ParseNode.UNKNOWN_STATEMENT:
        System.out.print( "NODE_UNKNOWN_STATEMENT - " );
        break;

      case ParseNode.PAREN_ROOT:
        System.out.print( "NODE_PAREN_ROOT - " );
        break;

      case ParseNode.FROM_CLAUSE:
        System.out.print( "NODE_FROM_CLAUSE - " );
        break;

      case ParseNode.WHERE_CLAUSE:
        System.out.print( "NODE_WHERE_CLAUSE - " );
        break;

      case ParseNode.GROUPBY_CLAUSE:
        System.out.print( "NODE_GROUPBY_CLAUSE - " );
        break;

      case ParseNode.SETOP_ROOT:
        System.out.print( "NODE_SETOP_ROOT - " );
        break;

      case ParseNode.ORDERBY_CLAUSE:
        System.out.print( "NODE_ORDERBY_CLAUSE - " );
        break;

      case ParseNode.HAVING_CLAUSE:
        System.out.print( "NODE_HAVING_CLAUSE - " );
        break;

      case ParseNode.LIST_PART:
        System.out.print( "NODE_LIST_PART - " );
        break;

      case ParseNode.STATEMENT_SEPARATOR:
        System.out.print( "NODE_STATEMENT_SEPARATOR - " );
        break;

      case ParseNode.NODE_UNKNOWN:
        System.out.print( "NODE_UNKNOWN - " );
        break;

      case ParseNode.PARAMETER:
        System.out.print( "NODE_PARAMETER - " );
        break;

      case ParseNode.COMMA:
        System.out.print( "NODE_COMMA - " );
        break;

      case ParseNode.WHITESPACE:
        System.out.print( "NODE_WHITESPACE - " );
        break;

      case ParseNode.QUERY_EXP:
        System.out.print( "NODE_QUERY_EXP - " );
        break;

      case ParseNode.TABLE_REFERENCE:
        System.out.print( "NODE_TABLE_REFERENCE - " );
        break;

      case ParseNode.ESCAPE_PARAMETER:
        System.out.print( "NODE_ESCAPE_PARAMETER - " );
        break;

      case ParseNode.TIME_ESCAPE:
        System.out.print( "NODE_TIME_ESCAPE - " );
        break;

      case ParseNode.DATE_ESCAPE:
        System.out.print( "NODE_DATE_ESCAPE - " );
        break;

      case ParseNode.TIMESTAMP_ESCAPE:
        System.out.print( "NODE_TIMESTAMP_ESCAPE - " );
        break;

      case ParseNode.FUNCTION_ESCAPE:
        System.out.print( "NODE_FUNCTION_ESCAPE - " );
        break;

      case ParseNode.OUTER_JOIN_ESCAPE:
        System.out.print( "NODE_OUTER_JOIN_ESCAPE - " );
        break;

      case ParseNode.CALL_PROCEDURE_ESCAPE:
        System.out.print( "NODE_CALL_PROCEDURE_ESCAPE - " );
        break;

      case ParseNode.CALL_FUNCTION_ESCAPE:
        System.out.print( "NODE_CALL_FUNCTION_ESCAPE - " );
        break;

      case ParseNode.ESCAPE_ESCAPE:
        System.out.print( "NODE_ESCAPE_ESCAPE - " );
        break;

      case ParseNode.NATIVE_ESCAPE:
        System.out.print( "NODE_NATIVE_ESCAPE - " );
        break;

      case ParseNode.REFRESH_ESCAPE:
        System.out.print( "NODE_REFRESH_ESCAPE - " );
        break;

      case ParseNode.LEFT_OUTER_JOIN_OP:
        System.out.print( "NODE_LEFT_OUTER_JOIN_OP - " );
        break;

      case ParseNode.RIGHT_OUTER_JOIN_OP:
        System.out.print( "NODE_RIGHT_OUTER_JOIN_OP - " );
        break;

      case ParseNode.FULL_OUTER_JOIN_OP:
        System.out.print( "NODE_FULL_OUTER_JOIN_OP - " );
        break;

      case ParseNode.SEARCH_CONDITION:
        System.out.print( "NODE_SEARCH_CONDITION - " );
        break;

      case ParseNode.INNER_JOIN_OP:
        System.out.print( "NODE_INNER_JOIN_OP - " );
        break;

      case ParseNode.WITH_CLAUSE:
        System.out.print( "NODE_WITH_CLAUSE - " );
        break;

      default:
        System.out.print( "*** Uknown Node *** - " );
      }
      // Nodes without token text print NULL after their label, so each dumped line still ends with
      // a value.
      if( node.value != null )
        System.out.println( node.value );
      else
        System.out.println( "NULL" );
    }
    return descend;
  }
}
