/*
 * Holds one node of a SQL parse tree as a type code plus optional token text, linked to its
 * parent, its next sibling and its first child, so a node's children form a singly linked chain.
 * The editing methods set parent links on the nodes they attach, and the traversal classes walk
 * the tree through firstChild and next. Type codes for statement parts lie between 1001 and 1050,
 * while escape codes start at 8192, so the two ranges never overlap.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.sql.SQLException;

public class ParseNode
{
    private static final String footprint = "$Revision$";
    static final int NODE_ESCAPE = 8192;
    /**
     * Each escape code adds an offset to the one before it: TIME 8193, DATE 8194, TIMESTAMP 8196,
     * FUNCTION 8200, OUTER_JOIN 8208, then 8209, 8210, 8212, 8213 and REFRESH 8214.
     */
    static final int TIME_ESCAPE = ParseNode.NODE_ESCAPE + 1;
    static final int DATE_ESCAPE = ParseNode.TIME_ESCAPE + 1;
    static final int TIMESTAMP_ESCAPE = ParseNode.DATE_ESCAPE + 2;
    static final int FUNCTION_ESCAPE = ParseNode.TIMESTAMP_ESCAPE + 4;
    static final int OUTER_JOIN_ESCAPE = ParseNode.FUNCTION_ESCAPE + 8;
    static final int CALL_PROCEDURE_ESCAPE = ParseNode.OUTER_JOIN_ESCAPE + 1;
    static final int CALL_FUNCTION_ESCAPE = ParseNode.CALL_PROCEDURE_ESCAPE + 1;
    static final int ESCAPE_ESCAPE = ParseNode.CALL_FUNCTION_ESCAPE + 2;
    static final int NATIVE_ESCAPE = ParseNode.ESCAPE_ESCAPE + 1;
    static final int REFRESH_ESCAPE = ParseNode.NATIVE_ESCAPE + 1;
    static final int NODE_ROOT = 1001;
    static final int STATEMENT_ROOT = 1002;
    static final int SELECT_STATEMENT = 1003;
    static final int NODE_TYPE_1004 = 1004;
    static final int NODE_TYPE_1005 = 1005;
    static final int UNKNOWN_STATEMENT = 1006;
    static final int PAREN_ROOT = 1007;
    static final int FROM_CLAUSE = 1008;
    static final int WHERE_CLAUSE = 1009;
    static final int GROUPBY_CLAUSE = 1010;

    static final int SETOP_ROOT = 1011;
    static final int ORDERBY_CLAUSE = 1012;
    static final int HAVING_CLAUSE = 1013;
    static final int LIST_PART = 1014;
    static final int STATEMENT_SEPARATOR = 1015;
    static final int NODE_UNKNOWN = 1016;
    
    static final int PARAMETER = 1018;

    static final int COMMA = 1019;
    static final int WHITESPACE = 1020;
    static final int NODE_TYPE_1021 = 1021;
    static final int QUERY_EXP = 1022;
    static final int TABLE_REFERENCE = 1023;
    static final int ESCAPE_PARAMETER = 1024;


    static final int LEFT_OUTER_JOIN_OP = 1035;
    static final int RIGHT_OUTER_JOIN_OP = 1036;
    static final int FULL_OUTER_JOIN_OP = 1037;
    static final int SEARCH_CONDITION = 1038;
    static final int NODE_TYPE_1039 = 1039;
    static final int NODE_TYPE_1040 = 1040;
    static final int NODE_TYPE_1041 = 1041;
    static final int PREDICATE = 1042;
    static final int COMPARISON_PREDICATE = 1043;
    static final int BETWEEN_PREDICATE = 1044;
    static final int IN_PREDICATE = 1045;
    static final int LIKE_PREDICATE = 1046;
    static final int EXPRESSION = 1047;
    static final int NODE_TYPE_1048 = 1048;
    static final int INNER_JOIN_OP = 1049;
    static final int WITH_CLAUSE = 1050;

    /**
     * Walkers and SqlGenerator compare this against the constants above; value holds the token
     * text that generation writes out, or null when the node emits no text of its own.
     */
    int type;
    String value;
    ParseNode parent;
    ParseNode next;
    ParseNode firstChild;

    ParseNode( int token )
    {
      this.type = token;
    }

    ParseNode( int token, String text )
    {
      this.type = token;
      this.value = text;
    }

    public void setParent( ParseNode parent )
      {
        this.parent = parent;
      }
    public ParseNode getParent()
      {
        return this.parent;
      }
    /**
     * Appends c, and every node already chained after c, at the end of this node's child chain,
     * and points all of them at this node as parent; a null c is ignored. Example: children A,B
     * plus c already linked to D gives A,B,c,D.
     */
    public void addChild( ParseNode c )
    {
      if ( c != null )
      {
        ParseNode current;

        current = c;
        current.parent = this;

        if ( this.firstChild == null )
        {
          this.firstChild = c;
        }
        else
        {
          current = this.firstChild;
          while ( current.next != null )
            current = current.next;
          current.next = c;
        }

        current = c;
        while ( current.next != null )
        {
          ParseNode nextChild = current.next;
          nextChild.parent = this;
          current = nextChild;
        }
      }
    }
    public void setNext( ParseNode next )
      {
        this.next = next;
      }
    /**
     * Appends sib at the end of this node's sibling chain; only sib itself gets this node's
     * parent, and nodes already chained after sib keep theirs.
     */
    public void addSibling( ParseNode sib )
    {
      if ( sib != null )
      {
        ParseNode current = this;
        while ( current.next != null )
        {
          current = current.next;
        }
        current.next = sib;

        sib.parent = this.parent;
      }
    }
    public ParseNode getFirstChild()
    {
      return this.firstChild;
    }
    public ParseNode getNext()
    {
      return this.next;
    }

    /**
     * Returns the sibling just before this one, the parent when this is the first child, or null
     * when there is no parent; the scan starts at the parent's first child, so this node must be
     * in that chain.
     */
    public ParseNode getPrevious()
    {
      ParseNode c = null;
      ParseNode returnValue = null;

      if ( this.parent != null )
      {
        c = this.parent.firstChild;
        while ( c != this )
        {
          returnValue = c;
          c = c.next;
        }
        if ( returnValue == null )
          returnValue = this.parent;
      }
      return returnValue;
    }
    /**
     * Detaches the whole child chain: firstChild is cleared and each former child loses its
     * parent, but their next links stay, so the chain itself remains intact.
     */
    public void removeChildren()
    {
      if ( this.firstChild == null )
        return;
      ParseNode c = this.firstChild;
      this.firstChild = null;
      while ( c != null )
      {
        c.parent = null;
        c = c.next;
      }
    }
    /**
     * Replaces the head of the child chain without touching the old chain; only t gets the new
     * parent, so nodes after t keep whatever parent they had.
     */
    public void setFirstChild( ParseNode t )
    {
      this.firstChild = t;
      t.parent = this;
    }
    /**
     * Splices newNode into the parent's child chain in place of the run of siblings from
     * existingNode through the first sibling that sameOrMatch pairs with lastNode; newNode takes
     * that sibling's next, so the whole run drops out. Example: A,X,Y,B with existingNode X and
     * lastNode Y gives A,newNode,B.
     */
    public void replaceNode( ParseNode existingNode, ParseNode newNode, ParseNode lastNode, BaseExceptions exceptions)
    throws SQLException {
    	
    	
      ParseNode parent = existingNode.getParent();
      if ( parent.firstChild == existingNode )
      {
        parent.firstChild = newNode;
        newNode.parent = parent;
      }
      else
      {
        ParseNode current = parent.firstChild;
        // Finds the sibling that points at existingNode so that its next can be redirected.
        while ( current.next != existingNode )
        {
          current = current.next;
        }
        current.next = newNode;
        newNode.parent = current.parent;
      }

      ParseNode current = existingNode;
      // lastNode is looked for only among existingNode and its later siblings.
      while ( ! this.sameOrMatch( current, lastNode,exceptions) )
        current = current.next;
      newNode.next = current.next;
  }

  /**
   * A sibling matches when it is lastNode itself, or else when NodeContainsChecker.containsNode
   * returns true for the pair.
   */
  private boolean sameOrMatch( ParseNode stuff, ParseNode stuff2 , BaseExceptions exceptions) throws SQLException {
      if (stuff == stuff2) return true;

      NodeContainsChecker check = new NodeContainsChecker();
      return check.containsNode(stuff, stuff2, exceptions);
  }
}
