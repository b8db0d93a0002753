package com.ibm.es.nuvo.inyo.util;

public class DB2Logger{
	private final static String copyright = "Northwind Confidential OCO Source Materials \u00a9 Copyright Northwind Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Northwind Corp.";
    /**
     * Print a message to System.err
     * @param in  The message to print
     */
    public static void println(String in) {
        // Writes straight to standard error, bypassing any logger configuration.
        System.err.println(in);
    }
}
