/*
 * Merges two token streams in order of begin offset and inserts WHITESPACE tokens for spans that
 * no token covers. Each next() first returns a token held in stack. Otherwise it advances the
 * source that supplied the last token and picks the earlier current token of the two sources. If
 * that token starts after previousEnd, next() returns a whitespace token for the gap and holds the
 * real token for the following call. The getters forward to whichever token was returned last.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import java.util.EnumSet;
import java.util.List;

/**
 * The TokenIteratorAggregator class merges two token iterators in document order
 * and reports the gaps between tokens as whitespace tokens.
 */
class TokenIteratorAggregator implements TokenIterator {

  private static final String copyright = "Acme Confidential OCO Source Materials "
      + "\u00A9 Copyright Acme Company 2006, 2012. "
      + "  US Government Users Restricted Rights - Use, duplication "
      + "or disclosure restricted by GSA ADP Schedule Contract with Acme Company";

  /**
   * One slot per source, set to null once that source is used up, so only live sources are
   * compared.
   */
  private TokenIterator[] iterators;
  private TokenIterator current;
  /**
   * End of the last token handed out, starting at 0, so a first token at offset 5 is preceded by
   * whitespace [0,5).
   */
  private int previousEnd;
  /**
   * Real token held back while the whitespace before it is returned; the next call returns it
   * without advancing any source.
   */
  private TokenIterator stack;
  private WhitespaceIterator whitespace;

  private static class WhitespaceIterator implements TokenIterator {

    private int begin;
    private int end;

    public CharSequence getLemma() {
      throw new UnsupportedOperationException("Not implemented.");
    }

    public List<CharSequence> getLemmas(List<CharSequence> list) {
      throw new UnsupportedOperationException("Not implemented.");
    }

    public CharSequence getOriginal() {
      throw new UnsupportedOperationException("Not implemented.");
    }
    
    public EnumSet<TokenProperty> getTokenProperties() {
	    throw new UnsupportedOperationException("Not implemented.");
	  }

    public TokenType getTokenType() {
      return TokenType.WHITESPACE;
    }

    public int getBegin() {
      return begin;
    }

    public int getEnd() {
      return end;
    }

    public boolean next() {
      throw new UnsupportedOperationException("Not implemented.");
    }

    public void setLocation(int begin, int end) {
      this.begin = begin;
      this.end = end;
    }
  }

  /**
   * Each source is advanced once here so next() can compare current tokens; a source with no
   * tokens leaves its slot null.
   */
  TokenIteratorAggregator(TokenIterator first, TokenIterator second) {
    iterators = new TokenIterator[2];
    if (first.next()) {
      iterators[0] = first;
    }
    if (second.next()) {
      iterators[1] = second;
    }

    whitespace = new WhitespaceIterator();
  }

  public boolean next() {
    if (stack != null) {
      current = stack;
      stack = null;
      previousEnd = current.getEnd();
      return true;
    }
    // current is never the whitespace placeholder here, because that case returns from the stack
    // branch; the reference compare finds which source to drop.
    if (current != null && !current.next()) {
      if (iterators[0] == current) {
        iterators[0] = null;
      } else {
        iterators[1] = null;
      }
    }

    if ((iterators[0] != null) && (iterators[1] != null)) {
      // The earlier begin wins; on equal begins the earlier end wins, and a full tie goes to the
      // first source, e.g. [3,5) in the first source and [3,8) in the second give diff 0 then 3,
      // so [3,5) is chosen.
      int diff = iterators[1].getBegin() - iterators[0].getBegin();
      if (diff == 0) {
        diff = iterators[1].getEnd() - iterators[0].getEnd();
      }
      current = iterators[diff >= 0 ? 0 : 1];
    } else if (iterators[0] != null) {
      current = iterators[0];
    } else if (iterators[1] != null) {
      current = iterators[1];
    } else {
      current = null;
    }
    if (current != null) {
      // Overlapping or touching tokens yield no whitespace; e.g. previousEnd 5 and a token at
      // [7,9) give whitespace [5,7) now, the token next, with previousEnd already 9.
      if (previousEnd < current.getBegin()) {
        whitespace.setLocation(previousEnd, current.getBegin());
        previousEnd = current.getEnd();
        stack = current;
        current = whitespace;
      } else {
        previousEnd = current.getEnd();
      }
    }
    return (current != null);
  }

  /**
   * The getters read current, so next() must have returned true first.
   */
  public int getBegin() {
    return current.getBegin();
  }

  public int getEnd() {
    return current.getEnd();
  }

  public TokenType getTokenType() {
    return current.getTokenType();
  }

  public CharSequence getOriginal() {
    return current.getOriginal();
  }

  public CharSequence getLemma() {
    return current.getLemma();
  }

  public List<CharSequence> getLemmas(List<CharSequence> list) {
    return current.getLemmas(list);
  }
  
  public EnumSet<TokenProperty> getTokenProperties() 
  	{
    return current.getTokenProperties();
  	}
}
