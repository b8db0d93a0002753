/*
 * Range check on Integer properties, with inclusive bounds min and max chosen by the caller.
 */
package com.ibm.ecmts.common.config.validation;

public class FlushToDiskValidator extends RangeValidator {

	public FlushToDiskValidator(int min, int max) {
		super(min, max);
	}

}
