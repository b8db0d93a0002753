package com.ibm.es.nuvo.parser.config;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.util.XMLTagger;

import java.io.OutputStream;

/**
 * Writes a Parser Service configuration to a XML stream.
 */
public interface ParserServiceConfigPublisher {
	/**
	 * Writes a Parser Service configuration to a XML stream.
	 * @param os the destination.
	 * @param config the configuration.
	 * @exception ExtendedException if any error occurs.
	 */
	public void publish(OutputStream os, ParserServiceConfig config) throws ExtendedException;

	/**
	 * Writes a Parser Service configuration to a tagger. 
	 * @param tagger The {@link XMLTagger} to which write.
	 * @param config The Configuration for ParserService.
	 * @throws ExtendedException if any error occurs.
	 */
	public void publish(XMLTagger tagger, ParserServiceConfig config) throws ExtendedException;
}
