package com.ibm.fluidquery.googlebigqueryphoenix.api.type;

/**
 * Time value with optional nanosecond value and optional time zone offset.
 *
 */
public interface TimeValue extends ListType {

	/**
	 * Get number of whole seconds since midnight.
	 */
	public int getSecondOfDay();

}
