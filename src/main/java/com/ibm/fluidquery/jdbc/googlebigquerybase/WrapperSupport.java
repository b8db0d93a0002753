package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * Support for java.sql.Wrapper interface for testing and casting interfaces
 */
public class WrapperSupport
{
	public static String footprint = "$Revision$";

	
	/**
	 * Check to see if an object can be cast to a specific interface or class
	 * @param targetClass class or interface to cast to
	 * @param instance object to test
	 * @return true if the instance can be cast to targetClass
	 */
	public static boolean canCast(Class<?> targetClass, Object instance) {
		try {
			targetClass.cast(instance);
			return true;
		} catch (ClassCastException ex) {
			return false;
		}
	}
	
	/**
	 * Cast an object to a specific interface or class. If it cannot be cast, return null.
	 * @param targetClass class or interface to cast to
	 * @param instance object to cast
	 * @return either the instance up cast to targetClass or null if it cannot be cast
	 */
	public static <T> T castOrNull(Class<T> targetClass, Object instance) {
		// A null instance returns null, the same result as a failed cast.
		try {
			return targetClass.cast(instance);
		} catch (ClassCastException ex) {
			return null;
		}
	}
}
