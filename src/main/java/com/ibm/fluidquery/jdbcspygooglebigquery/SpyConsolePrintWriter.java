package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.OutputStream;
import java.io.PrintWriter;

/*
 * This class is used to open a PrintWriter on the console.
 */
public class SpyConsolePrintWriter extends PrintWriter {
	private static String footprint = "$Revision$";

	public SpyConsolePrintWriter(OutputStream os, boolean val) {
		// The boolean is PrintWriter's autoflush flag for println.
		super(os, val);
	}

	/**
	 * Close is configured not to close anything.
	 * */
	public void close() {
	}
}
