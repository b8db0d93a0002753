package com.ibm.fluidquery.jdbc.googlebigquerybase;

/**
 * The checks behind the JDBC Wrapper methods (isWrapperFor, unwrap) of the driver's objects.
 */
public final class SafeCast {

	private SafeCast() {
	}

	/** True if the object is an instance of the interface or class. */
	public static boolean canCast(Class<?> iface, Object object) {
		// A null iface gives false, and so does a null object, since isInstance(null) is false.
		return iface != null && iface.isInstance(object);
	}

	/** The object as the given type, or null if it is not one. */
	public static <T> T castOrNull(Class<T> iface, Object object) {
		// Returns null instead of throwing ClassCastException, so the caller decides what a failed
		// unwrap means.
		return canCast(iface, object) ? iface.cast(object) : null;
	}
}
