/*
 * Bounds Integer properties to 1 through 1440 inclusive.
 */
package com.ibm.ecmts.common.config.validation;

public class TimeValidator extends RangeValidator {

	public TimeValidator() {
		super(1, 1440);
	}
	
}
