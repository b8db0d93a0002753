package com.ibm.fluidquery.googlebigqueryphoenix.api.parser;

/** An interface for things that can be renamed. */
public interface NamedRelation {
  /**
   * Each name getter pairs with the setter for the same side.
   */
  public String getLeftName();
  public String getRightName();
  public void setLeft( NamedRelation left );
  public void setAlias( String alias, boolean dump );
  public void setRight( NamedRelation right );
}
