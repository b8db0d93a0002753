package com.ibm.es.nuvo.tokenizer;

/**
 * Main interface for a tokenizer config factory that can create
 * tokenizer config from a string.
 */
public interface TokenizerConfigFactory {

	/**
	 * Creates a config object from a String.  Format will be:
	 * {param_name} {param_value} (whitespace separated)
	 * If param name contains a space it must be enclosed by 
	 * a single quoted string.  Params with single quotes 
	 * will all have those quotes quoted by a backslash.  
	 * Strings that are only quoted will have those quotes
	 * stripped (they are optional).  For example, two paramaters:
	 * name: NLP
	 * value: test.type = 1
	 * 
	 * This will be generated:
	 * NLP 'test.type = 1'
	 * @param configuration The configuration represented in a String
	 * @throws TokenizerException If formatting is not proper.
	 */
	public TokenizerConfig createConfig( String configuration ) throws TokenizerException;
	/**
	 * Name under which this factory is identified.
	 */
	public String getName();
}
