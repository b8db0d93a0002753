/*
 * Looks up a TokenizerConfig by mapping name.
 */
package com.ibm.es.nuvo.tokenizer;

public interface TokenizerConfigMapper {
	TokenizerConfig getConfig(String mappingName ) throws TokenizerException;
}
