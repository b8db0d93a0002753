/*
 * Bounds Integer properties to the TCP/UDP port range, 0 through 65535 inclusive.
 */
package com.ibm.ecmts.common.config.validation;

public class PortValidator extends RangeValidator {

	public PortValidator() {
		super(0, 65535);
	}

}
