package com.ibm.es.nuvo.parser.config;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.InputStream;

/**
 * Loads a Parser Service configuration from a stream.
 */
public interface ParserServiceConfigLoader {
	/**
	 * Loads a Parser Service configuration from a stream.
	 * @param is the stream of a Parser Service configuration.
	 * @return the configuration.
	 * @exception ExtendedException if the stream has error
	 */
	public ParserServiceConfig load(InputStream is) throws ExtendedException;
}
