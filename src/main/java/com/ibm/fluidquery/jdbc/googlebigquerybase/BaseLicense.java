/*
 * Holds license sentinel constants; both check switches, CPU count and license term, return true
 * unconditionally.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class BaseLicense {
	private static String footprint = "$Revision$";

	public final static int VALUE_UNINITIALIZED = 0;
	public final static int VALUE_NOLIMIT = -1;
	public final static long NO_PREDEFINED_EXPIRATION_TIME = -2L;
	public boolean doCPUCheck() {return true;}
	// -------------------------
	public boolean doLicenseTermCheck() {return true;}

}
