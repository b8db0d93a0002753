package com.ibm.ecmts.constructor;

import java.io.Serializable;

/**
 * The run-time configuration of a Constructor for one collection: the Constructor name and the
 * raw configuration data handed to IConstructor.setConfiguration.
 */
public class ConstructorConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private byte[] config;

	public ConstructorConfiguration(String name, byte[] config) {
		this.name = name;
		// The array is kept, not copied. getConfig returns this same array, so changes through
		// either reference are shared.
		this.config = config;
	}

	public String getName() {
		return name;
	}

	public byte[] getConfig() {
		return config;
	}
}
