/*
 * Accepts Integer properties only when they fall within 20 to 2000 inclusive.
 */
package com.ibm.ecmts.common.config.validation;

public class AcceptorThreadsRangeValidator extends RangeValidator {
	public AcceptorThreadsRangeValidator() {
		super(20, 2000);
	}
}
