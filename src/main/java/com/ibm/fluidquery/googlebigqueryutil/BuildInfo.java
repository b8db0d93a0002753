/*
 * Carries only a private revision keyword string and declares no behavior.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public class BuildInfo {
	  
	  private static String footprint = "$Revision$";
	 	  
}
