/*
 * Contract exposing an object's underlying delegate plus a close operation.
 */
package com.ibm.fluidquery.jdbcx.googlebigquerybase;

interface BaseDependent
{
	public static String footprint = "$Revision$";

	public abstract Object getDelegate();

	public abstract void doClose();
}
