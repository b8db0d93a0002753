/*
 * Builds and edits an XMLPath query tree. Each node holds a name, a depth relative to its parent,
 * an attribute flag and a target flag, and links to its parent and to an ordered list of children.
 * The mutators addChild, removeChild, reparentChild and wrap keep each child's parent pointer in
 * step with its parent's list. Upward walks such as getPathContext and hasDescendantWildCard
 * depend on those pointers. Subclasses override definesPathContext to mark filter nodes that the
 * upward walk should pass through. toString and toPrettyString render a node, or the whole
 * subtree, in a compact path-like notation.
 */
package com.ibm.es.nuvo.ilel.markup.xmlpath;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * XMLPath query tree. A basic XMLPathQuery represents either a tag name or an attribute name.
 * Attribute node names are denoted by a leading '@' character.
 *
 * Its derived classes define other types of nodes as needed.
 */
public class XMLPathQuery {

  /**
   * Depth of subquery nodes in descendant-child relationships
   */
  public static enum XPathQueryNodeDepth_t { 
    SAME, 
    DIRECT_CHILD, 
    DESCENDANT 
  }  
  
  /**
   * Back-pointer set by addChild and cleared by removeChild; the upward walks read it.
   */
  protected XMLPathQuery parent;
  
  /* Subquery list, all children are implicitly in AND relationship */
  protected java.util.LinkedList<XMLPathQuery> children;
  
  /**
   * SAME adds no prefix in toString, DIRECT_CHILD prints "/" and DESCENDANT prints "//".
   */
  protected XPathQueryNodeDepth_t depth;
  protected String name;
  protected boolean attribute;
  /**
   * Printed as a "(T)" suffix by toString.
   */
  protected boolean targetNode;
  
  
  XMLPathQuery() {
    super();
  }
  
  XMLPathQuery(String name, XPathQueryNodeDepth_t depth) {
    this(name, depth, false);
  }
  
  XMLPathQuery(String name, XPathQueryNodeDepth_t depth, boolean isAttribute) {
    this.name = name;
    this.depth = depth;
    this.attribute = isAttribute;
  }

  /**
   * Creates the child list on first use and sets the back-pointer so upward walks work. It does
   * not detach the child from a previous parent; reparentChild does that. Returns the child so
   * that calls can be chained.
   */
  public synchronized XMLPathQuery addChild(XMLPathQuery child) {
    if (children == null) {
      children = new java.util.LinkedList<XMLPathQuery>();
    }
    children.add(child);
    child.parent = this;
    
    return child;
  }
  
  public boolean definesPathContext() {
    return true;  // true by default
  }
  
  public java.util.LinkedList<XMLPathQuery> getChildren() {
    return children;
  }

  public XPathQueryNodeDepth_t getDepth() {
    return depth;
  }

  public XMLPathQuery getLastChild() {
    // Null only until the first addChild, because the list is never set back to null.
    return children == null ? null : children.getLast();
  }

  public String getName() { 
    return name; 
  }

  public int getNumberOfChildren() {
    return children == null ? 0 : children.size();
  }
  
  public XMLPathQuery getParent() {
    return parent;
  }
  
  /**
   * Returns the nearest node, starting with this one, whose definesPathContext is true.
   * Comparison, contains and logical nodes return false, so from one of them this climbs to the
   * enclosing named node. Returns null if no node up to the root qualifies.
   */
  public XMLPathQuery getPathContext() 
  {
    XMLPathQuery xpq = this;
    
    while (xpq != null)
    {
      if (xpq.definesPathContext()) 
      {
         break;
      }
      else
      {  
        xpq = xpq.getParent();
      }
    }

    return xpq;
  }
  
  public boolean isAttribute() {
    return attribute;
  }
  
  public boolean isTag() { 
    return false; 
  }

  public boolean isTarget() { 
    return targetNode; 
  }


  /*
   * Helper method to remove a namespace prefix (everything up to the last ':') from the name.
   */

  private String removeNamespacePrefix(String originalName) {

    // Keeps only the text after the last colon, so "a:b:item" becomes "item"; a name with no
    // colon, or null, is returned unchanged.
    String unprefixedName = originalName;

    if (unprefixedName != null) {

      int lastColonIndex = unprefixedName.lastIndexOf(':');
      if (lastColonIndex >= 0) {
        unprefixedName = unprefixedName.substring(lastColonIndex + 1);
      }
    }

    return unprefixedName;

  }

  public void setTargetNode(boolean yesno) {
    targetNode = yesno;
  }
  
  /**
   * Does nothing when there is no child list; otherwise clears the back-pointer even if the child
   * was not in the list.
   */
  public void removeChild(XMLPathQuery child) {
    if (children != null) {
      children.remove(child);
      child.parent = null;
    }
  }
  
  /**
   * Detaches the child from its old parent first, so it is never listed under two parents at once.
   */
  public void reparentChild(XMLPathQuery child) {
    if (child.parent != null) {
      child.parent.removeChild(child);
    }
    addChild(child);
  }
  
  public void setAttribute(boolean yesno) {
    attribute = yesno;
  }
  
  public void setDepth(XPathQueryNodeDepth_t newDepth) {
    depth = newDepth;
  }
  
  public void setParent(XMLPathQuery parent) {
    this.parent = parent;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    
    if (depth == XPathQueryNodeDepth_t.DIRECT_CHILD) {
      sb.append("/");
    } else if (depth == XPathQueryNodeDepth_t.DESCENDANT) {
      sb.append("//");
    }
    
    if (attribute) {
      sb.append("@");
    }
    
    sb.append(name);
    
    if (targetNode) {
      sb.append("(T)");
    }
    
    return sb.toString();
  }
  
  /**
   * Depth-first preorder with four spaces per indent level and one line per node.
   */
  public void toPrettyString(StringBuffer sb, int indent) {
    for (int j=0; j<indent; ++j) {
      sb.append("    ");
    }
    sb.append(toString());
    sb.append("\n");
    
    java.util.Iterator<XMLPathQuery> it = children == null ? null : children.iterator();
    while (it != null && it.hasNext()) {
      XMLPathQuery xpq = it.next();
      xpq.toPrettyString(sb, indent+1);
    }
  }
  
  /**
   * Inserts this node between node and its former parent, making node this node's child. Because
   * this node is appended as the parent's last child, sibling order can change. For example, if P
   * has children [A, B], then X.wrap(A) leaves P with [B, X] and X with [A].
   */
  public void wrap(XMLPathQuery node) {
    XMLPathQuery p = node.getParent(); 
    if (p != null) {
      p.removeChild(node);
    }
    addChild(node);
    if (p != null) {
      p.addChild(this); 
    }
  }
  
  /**
   * The node must have a parent, because the parent's name is read before any null check. The
   * method walks upward through consecutive "*" ancestors and returns true at the first "*" with
   * DESCENDANT depth. The first ancestor not named "*" ends the walk with false. For example, if
   * the parent is a "*" at DIRECT_CHILD depth and the grandparent is a "*" at DESCENDANT depth,
   * the result is true.
   */
  public static boolean hasDescendantWildCard(XMLPathQuery node) {
    XMLPathQuery parent = node.getParent();
    if (parent.getName().equals("*") && parent.depth == XPathQueryNodeDepth_t.DESCENDANT) {
      return true;
    } else {
      while (parent != null) {
        if (parent.getName().equals("*") && parent.depth == XPathQueryNodeDepth_t.DESCENDANT) {
          return true;
        } else if (parent.getName().equals("*")) {
          parent = parent.getParent();
        } else {
          return false;
        }
      }
      return false;
    }
  }
  

  @SuppressWarnings("unused")
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("unused")
  private static final String COPYRIGHT =
      "Example Corp. Confidential OCO Source Materials "
      +"\u00A9 Copyright Example Corp. 2006, 2012.   "
      +"US Government Users Restricted Rights - Use, duplication or disclosure "
      +"restricted by GSA ADP Schedule Contract with Example Corp.";
  
}
