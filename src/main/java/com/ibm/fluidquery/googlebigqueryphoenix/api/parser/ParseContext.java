/*
 * Declares a context that can be reset, yields the parsed SqlNode statement, tests a keyword mask,
 * reports a position and an error, and parses an Expression for an expected DataType.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.parser;

import com.ibm.fluidquery.googlebigqueryphoenix.api.PhoenixException;
import com.ibm.fluidquery.googlebigqueryphoenix.api.type.DataType;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.Expression;
import com.ibm.fluidquery.googlebigqueryphoenix.sql.SqlNode;

public interface ParseContext {

  public abstract void reset();

  public abstract SqlNode getStatement();

  public abstract boolean isKeywordAt(int mask);

  /**
   * A function lookup is answered with a PhoenixException, not with a function object.
   */
  public abstract PhoenixException findFunction(String name);

  public abstract int getPosition();

  public abstract PhoenixException getError();

  public abstract Expression parseType(DataType expected);

}
