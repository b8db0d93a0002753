package com.ibm.es.nuvo.tokenizer.uima;

import java.util.EnumSet;
import java.util.List;

interface TokenIterator extends CASIterator {

  static enum TokenType {
    REGULAR, NGRAM, PUNCTUATION, WHITESPACE
  };

  /**
   * Token properties
   *   * ALL_UPPER
   *   * HAS_WILDCARD
   *   * PURE_SPECIAL
   *   * ALL_MATH_SYMBOL
   *  
   * The properties of the current token are returned by getTokenProperties().
   */
  static enum TokenProperty { ALL_UPPER, HAS_WILDCARD, PURE_SPECIAL, ALL_MATH_SYMBOL };
  
  /**
   * Method to get the lemma per token
   * 
   * @return the lemma of the current token
   */
  CharSequence getLemma();

  
  /**
   * Implementations here clear the given list first and may return null when the token has no
   * lemma.
   */
  List<CharSequence> getLemmas(List<CharSequence> list);
  
  CharSequence getOriginal();

  /**
   * Returns the token type for the token that is currently referred to by the iterator.
   * @return REGULAR, NGRAM, PUNCTUATION or WHITESPACE
   */
  TokenType getTokenType();

  /**
   *    getTokenProperties()
   *      Returns the token properties (like upper case, wildcard, etc...) of the token 
   *      that is currently referred to by the iterator. When a property is true, it means it is 
   *      true for the entire token.
   * @return the properties of the current token
   */
  EnumSet<TokenProperty> getTokenProperties(); 
}
