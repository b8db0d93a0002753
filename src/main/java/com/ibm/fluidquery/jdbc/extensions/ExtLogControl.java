/*
 * Switches logging on or off and reports its current state.
 */
package com.ibm.fluidquery.jdbc.extensions;

public abstract interface ExtLogControl
{
  public static final String footprint = "$Revision$";

  public abstract void setEnableLogging(boolean enable);

  public abstract boolean getEnableLogging();
}
