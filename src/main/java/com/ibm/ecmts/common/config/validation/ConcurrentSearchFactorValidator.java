/*
 * Bounds Integer properties to the range 2 through Integer.MAX_VALUE inclusive.
 */
package com.ibm.ecmts.common.config.validation;

public class ConcurrentSearchFactorValidator extends RangeValidator {
	public ConcurrentSearchFactorValidator(int min, int max) {
		super(2, Integer.MAX_VALUE);
	}
}
