/*
 * Bounds Integer properties to -1 through 120 inclusive, so -1 passes.
 */
package com.ibm.ecmts.common.config.validation;

public class DocumentQueueSizeRangeValidator extends RangeValidator {
	public DocumentQueueSizeRangeValidator() {
		super(-1, 120);
	}
}
