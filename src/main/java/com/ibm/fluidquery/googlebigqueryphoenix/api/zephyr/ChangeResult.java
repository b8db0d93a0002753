/*
 * Result of an insert or update, whose affected flag the session sets from the built request data.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.api.zephyr;

import com.ibm.fluidquery.googlebigqueryphoenix.api.QueryResult;

public class ChangeResult implements QueryResult {
  public boolean affected = false;
}
