/*
 * Turns tokenizer callbacks into ExtendedTermQuery objects appended to a list the caller supplies.
 * Each term carries the field, offsets shifted by a base offset, stopword, uppercase and wildcard
 * flags, and whether a gap separated it from the previous word. When lemmatizing, LEMMA tokens are
 * buffered and attached as alternatives to the next term added, then cleared, so a token's lemmas
 * must arrive before the token itself. A value delivered for "UNDERSCORE_TOKEN_FIELD" is
 * normalized and kept for getUnderScoreToken, and pullBackToken drops the most recent term.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.XMLToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

class QueryTokenizationHandler implements ResultHandler
{
  private static final String copyright = "Contoso Confidential " + "OCO Source Materials " + "© Copyright Contoso Ltd. 2006, 2012. "
      + "  US Government Users Restricted Rights - Use, duplication "
      + "or disclosure restricted by GSA ADP Schedule Contract " + "with Contoso Ltd.";
  private String field;
  private String m_underscoreToken;
  private List<ExtendedTermQuery> results;
  private boolean lemmatize;
  private boolean punctuationSearchEnabled;
  private List<String> lemmas;
  /**
   * End offset of the last token that updated the separation state; punctuation never updates it.
   */
  private int lastEnd;
  /**
   * Added to every token offset; a negative value makes all offsets -1.
   */
  private int beginOffset;
  /**
   * True when the current token began after the end of the previous one, e.g. begin 5 after
   * lastEnd 4; false for begin 4, where the tokens touch.
   */
  private boolean separated;

  QueryTokenizationHandler(String field, int beginOffset, List<ExtendedTermQuery> results, boolean lemmatize, boolean punctuationSearchEnabled)
  {
    this.field = field;
    this.results = results;
    this.lemmatize = lemmatize;
    // The buffer exists only when lemmatizing; every later use of lemmas checks lemmatize first.
    this.lemmas = (lemmatize ? new ArrayList<String>() : null);
    this.lastEnd = 0;
    this.beginOffset = beginOffset;
    this.separated = false;
    this.punctuationSearchEnabled = punctuationSearchEnabled;
  }

  public void addToken(TToken token, int begin, int end)
  {
    TToken.Type type = token.getType();

    // Separation is recomputed only when no lemmas are pending. Once a lemma group has started,
    // later tokens of that group keep the flag set by its first token. Punctuation is skipped, so
    // a word after punctuation is compared with the last word's end.
    if ((!lemmatize || lemmas.size() == 0) && type != TToken.Type.PUNCTUATION)
    {
      separated = begin > lastEnd;
      lastEnd = end;
    }

    String tokenString = token.toString();
    EnumSet<TToken.Property> props = token.getProperties();

    // A LEMMA token produces no term of its own; it only waits in the buffer for the next term.
    if (type == TToken.Type.LEMMA)
    {
      if (lemmatize)
      {
        lemmas.add(tokenString);
      }
    } else if (type == TToken.Type.BOTH)
    {
      // A BOTH token is buffered as its own lemma before the term is added, so the term lists
      // itself among its lemmas.
      if (lemmatize)
      {
        lemmas.add(tokenString);
      }

      addTerm(tokenString, begin, end, props.contains(TToken.Property.STOPWORD), props.contains(TToken.Property.ALL_UPPER), props.contains(TToken.Property.HAS_WILDCARD), false, false, false);
    } else if (type == TToken.Type.ORIGINAL)
    {
      addTerm(tokenString, begin, end, props.contains(TToken.Property.STOPWORD), props.contains(TToken.Property.ALL_UPPER), props.contains(TToken.Property.HAS_WILDCARD), false, false, false);
    } else if (type == TToken.Type.NGRAM)
    {
      addTerm(tokenString, begin, end, props.contains(TToken.Property.STOPWORD), props.contains(TToken.Property.ALL_UPPER), props.contains(TToken.Property.HAS_WILDCARD), true, false, false);
    } else if (type == TToken.Type.SENTENCE)
    {
      // A sentence marker gets all flags false except the sentence-break flag.
      addTerm(tokenString, begin, end, false, false, false, false, false, true);
    } else if (type == TToken.Type.PUNCTUATION)
    {
      addTerm(tokenString, begin, end, props.contains(TToken.Property.STOPWORD), props.contains(TToken.Property.ALL_UPPER), props.contains(TToken.Property.HAS_WILDCARD), false, true, false);
    }
  }

  /**
   * Zero-length array passed to toArray so the result is typed String[].
   */
  final static String[] dummyStringArray = new String[0];

  private void addTerm(String text, int begin, int end, boolean stopword, boolean upper, boolean hasWildcard, boolean ngram, boolean punctuation, boolean sentenceBreak)
  {
    ExtendedTermQuery term;

    // Example: with beginOffset 10, a token at 0–3 is stored as 10–13.
    if (beginOffset < 0)
    {
      begin = end = -1;
    } else
    {
      begin += beginOffset;
      end += beginOffset;
    }

    // A wildcard term drops its lemmas and its stopword and uppercase flags and is marked as a
    // wildcard instead.
    if (hasWildcard)
    {
      term = new ExtendedTermQuery(field, text, null, false, false, separated, ngram, punctuation, sentenceBreak);
      term.setBegin(begin);
      term.setEnd(end);
      term.setWildcard(true);
      results.add(term);
    } else
    {
      String[] lemmaz = (lemmatize && lemmas.size() > 0) ? lemmas.toArray(dummyStringArray) : null;

      term = new ExtendedTermQuery(field, text, lemmaz, stopword, upper, separated, ngram, punctuation, sentenceBreak);
      term.setBegin(begin);
      term.setEnd(end);
      results.add(term);
    }

    // Cleared after every term, so buffered lemmas attach only to the very next term.
    if (lemmatize)
    {
      lemmas.clear();
    }
  }

  public void addField(String name, String value)
  {
    if (name.equals("UNDERSCORE_TOKEN_FIELD"))
    {
      // Other field names are ignored.
      m_underscoreToken = new NormalizedStringBufferType2().append(value).toString();
    }
  }

  /**
   * XML tokens and the document and lifecycle callbacks below are ignored by this handler.
   */
  public void addXMLToken(XMLToken xmlToken)
  {
  }

  public void close()
  {
  }

  public void reset()
  {
  }

  public String getUnderScoreToken()
  {
    return m_underscoreToken;
  }

  /**
   * Removes the term added last; on an empty list, index -1 reaches remove.
   */
  public void pullBackToken()
  {
    results.remove(results.size() - 1);
  }

  public boolean isPunctuationSearchEnabled()
  {
    return punctuationSearchEnabled;
  }

  public void setPunctuationSearchEnabled(boolean punctuationSearchEnabled)
  {
    this.punctuationSearchEnabled = punctuationSearchEnabled;
  }

  public void finalizeCurrentDocument()
  {
  }

  public void startNewCurrentDoc()
  {
  }

  public boolean getXMLNameSpaceSearchEnabled()
  {
    return true;
  }
}
