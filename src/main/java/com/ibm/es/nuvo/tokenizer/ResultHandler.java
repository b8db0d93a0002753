/*
 * Callback contract that receives per-document output: fields and plain or XML tokens, between
 * document start and finalize calls, plus queries for punctuation and XML namespace search
 * settings, reset and close.
 */
package com.ibm.es.nuvo.tokenizer;

public interface ResultHandler {
  static final String UNDERSCORE_TOKEN_FIELD = "UNDERSCORE_TOKEN_FIELD";

  void close();

  void finalizeCurrentDocument();

  void startNewCurrentDoc();

  void addField(String fieldName, String fieldTo);

  void addToken(TToken type, int start, int length) throws TokenTooLongException;

  boolean isPunctuationSearchEnabled();

  boolean getXMLNameSpaceSearchEnabled();

  void addXMLToken(XMLToken token) throws TokenTooLongException;

  void pullBackToken();

  void reset();
}
