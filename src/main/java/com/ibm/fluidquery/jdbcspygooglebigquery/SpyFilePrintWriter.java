package com.ibm.fluidquery.jdbcspygooglebigquery;

import java.io.OutputStream;
import java.io.PrintWriter;

/*
 * This class is used to open a PrintWriter on a file.
 */
public class SpyFilePrintWriter extends PrintWriter {
	private static String footprint = "$Revision$";

	public SpyFilePrintWriter(OutputStream os, boolean val) {
		super(os, val);
	}

	/**
	 * Close is configured to close the output stream.
	 * */
	public void close() {
		super.close();
	}
}
