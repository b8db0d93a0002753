/*
 * Named factory contract for creating Tokenizer instances from a TokenizerConfig and for
 * destroying them; creation and destruction may each throw TokenizerException.
 */
package com.ibm.es.nuvo.tokenizer;

public interface PoolableTokenizerFactory {
  String getName();

  Tokenizer create(TokenizerConfig config) throws TokenizerException;

  void destroy(Tokenizer tokenizer) throws TokenizerException;
}
