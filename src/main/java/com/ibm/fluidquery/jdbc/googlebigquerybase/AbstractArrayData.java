/*
 * Declares the element type, element count, array contents and release step that each array-valued
 * data subclass must supply.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

abstract public class AbstractArrayData extends AbstractData
{
  abstract public int getElementType();
  abstract public int getElementCount();
  abstract public Object[] getArray();
  abstract public void free();
}
