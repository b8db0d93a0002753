package com.ibm.es.nuvo.configuration;

import java.io.Serializable;

/**
 * Identifies an index or synonym index
 */
public class IndexDescriptor implements Serializable
{
	private static final long serialVersionUID = 8263193179010677397L;
	
	/**
	 * Selects between a text index and a synonym index.
	 */
	public static enum IndexType {
		/** flag for text indexes */
		Text,
		/** flag for synonym indexes */
		Synonym
	};
}
