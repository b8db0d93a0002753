package com.ibm.es.nuvo.tokenizer;

import java.util.Iterator;

/**
 * Main interface for a tokenizer config object.  Configurations represent
 * a collection of parameters sent to the initialization method of the tokenizer.
 * This class is immutable.
 */
public interface TokenizerConfig {
	/**
	 * A single name/value pair; getValue returns the raw value string.
	 */
	interface Parameter {
		String getName();
		String getValue();
	}

	/**
	 * Retrieves the iterator for all the parameters in the config file.
	 * @return The parameter iterator
	 */
	Iterator<Parameter> parameters();
	
	/**
	 * Retrieve a specific parameter.  If this param was not specified, then
	 * a null is returned.
	 * @param name The name of the parameter to retrieve
	 * @return The value for the param
	 */
	Parameter getParameter( String name);
	
	
}
