/*
 * Plain holder pairing a token's text with its integer type code.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class Token
{
    private static String footprint = "$Revision$";

    public String value;
    public int type;
}
