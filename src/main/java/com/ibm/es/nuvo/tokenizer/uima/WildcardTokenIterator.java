/*
 * Re-chunks a token stream so that a run of touching tokens that contains a wildcard comes out as
 * one token. Each next() first drains the TokenGroup buffer; when it is empty, it fills it with
 * the next run of tokens with no gap between them. A run stops at a gap or at punctuation without
 * HAS_WILDCARD, which is returned by itself. The token that ends a run at a gap is kept in the
 * last* fields and opens the following run. If a token in the run has HAS_WILDCARD, the run
 * becomes one REGULAR token with the joined text; otherwise its tokens are returned one by one.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * The WildcardTokenIterator takes a regular TokenIterator as input and returns its tokens,
 * joining adjacent tokens into a single composite token when one of them has the
 * HAS_WILDCARD property.
 * <p>
 * The composite token is of type REGULAR with the property HAS_WILDCARD. This class keeps 
 * a buffer of the tokens provided by the iterator to determine the composite token's original text, 
 * begin and end.
 */
public class WildcardTokenIterator implements TokenIterator {

  private static final String copyright = "Acme Confidential OCO Source Materials " + "\u00A9 Copyright Acme Company 2006, 2012. " +
  "  US Government Users Restricted Rights - Use, duplication " +
  "or disclosure restricted by GSA ADP Schedule Contract with Acme Company";

	private TokenIterator iterator;
  /**
   * Holds the current run, or its single merged token; all getters read from it.
   */
  private TokenGroup buffer;
  /**
   * End of the previously scanned token, used to detect a gap before the next one.
   */
  private int previousEnd;
  /**
   * Set once the source is used up, so next() returns false after the buffer drains.
   */
  private boolean eoi;
  /**
   * Read-ahead token that ended the previous run, or null when none is pending; lastLemmas through
   * lastEnd hold its other values.
   */
  private CharSequence lastOriginal;
  private List<CharSequence> lastLemmas;
  private TokenIterator.TokenType lastType;
  private EnumSet<TokenIterator.TokenProperty> lastProps;
  private int lastBegin;
  private int lastEnd;

  WildcardTokenIterator(TokenIterator it) {
    // The buffer starts with room for 4 tokens and grows when needed.
    this(it, 4);
  }
  
  WildcardTokenIterator(TokenIterator it, int capacity) {
	    iterator = it;
	    buffer = new TokenGroup(capacity);
      lastOriginal = null;
	    previousEnd = 0;
	    eoi = false;
	  }
   
  public CharSequence getLemma() {
    return buffer.getLemma();
  }
  
  public List<CharSequence> getLemmas(List<CharSequence> list) {
    return buffer.getLemmas(list);
  }
  
  public CharSequence getOriginal() {
    return buffer.getOriginal();
  }
  
  public TokenType getTokenType() {
    return buffer.getTokenType();
  }

  public EnumSet<TokenProperty> getTokenProperties() {
    return buffer.getTokenProperties();
  }

  public boolean next() {
    if (buffer.next()) {
      return true;
    }
    // The buffer is drained, so it is cleared before the next run is built.
    buffer.reset();

    if (eoi) {
      return false;
    }

    // build WldCrd:
    
    boolean hasWildcard = false;
    
    // start with the last stored token
    if (lastOriginal != null) {
      // The pending token opens the new run; if it is punctuation without a wildcard it is
      // returned alone, and the next call scans afresh.
      hasWildcard |= lastProps.contains(TokenProperty.HAS_WILDCARD);
      buffer.append(lastOriginal, lastLemmas, lastType, lastProps, lastBegin, lastEnd);
      if (!hasWildcard && lastType == TokenIterator.TokenType.PUNCTUATION) {
        // stand alone punctuation token:
        lastOriginal = null;
        return buffer.next();
      }
    }
    
    // scan new tokens and stop when reached a gap or standalone punctuation
     boolean hasgap = false;    
    while (iterator.next()) {
      // A new list per token, because the buffer keeps each list by reference.
      lastLemmas = iterator.getLemmas(new ArrayList<CharSequence>());
      lastType = iterator.getTokenType();
      lastProps = iterator.getTokenProperties();
      lastBegin = iterator.getBegin();
      lastEnd = iterator.getEnd();
      // With nothing pending, the first token scanned counts as gap 0.
      if (lastOriginal == null) {
        // no pending token, so measure the gap from the current begin
        previousEnd = lastBegin;
      }
      lastOriginal = iterator.getOriginal();
      
      int gap = lastBegin - previousEnd;
      boolean separate = (lastType == TokenIterator.TokenType.PUNCTUATION) && !lastProps.contains(TokenProperty.HAS_WILDCARD);
      previousEnd = lastEnd;
      // A gap or separating punctuation ends a non-empty run, and the token just read stays in the
      // last* fields; e.g. after a token [0,3), one at [4,6) gives gap 1.
      if ((gap > 0 || separate) && buffer.size() > 0) {
        // gap encountered
        hasgap = true;
        break;
      }
      
      hasWildcard |= lastProps.contains(TokenProperty.HAS_WILDCARD);

      buffer.append(lastOriginal, lastLemmas, lastType, lastProps, lastBegin, lastEnd);

      // Punctuation read into an empty run is returned alone; clearing lastOriginal keeps it from
      // being appended again next call.
      if (lastType == TokenIterator.TokenType.PUNCTUATION && !lastProps.contains(TokenProperty.HAS_WILDCARD)) {
        // stand alone punctuation token:
        lastOriginal = null;
        hasgap = true;
        break;
      }
    }
    
    // E.g. tokens A [0,3), B [3,4) with HAS_WILDCARD and C [4,7) become one token [0,7) whose
    // original is the three texts joined; it carries no lemmas.
    if (hasWildcard) {
      // collect original and concatenate:
      StringBuilder orig = new StringBuilder();
      int begin = -1;
      int end = -1;
      while (buffer.next()) {
        if (begin < 0) {
          begin = buffer.getBegin();
        }
        end = buffer.getEnd();
        orig.append(buffer.getOriginal());
      }
      buffer.reset();
      buffer.append(orig, null, TokenType.REGULAR, EnumSet.of(TokenProperty.HAS_WILDCARD), begin, end);
    }
    
    // hasgap is false only when the loop ended because the source ran out, so nothing remains to
    // scan.
    eoi = hasgap ? false : true;
    return buffer.next();
  }

  public int getBegin() {
    return buffer.getBegin();
  }

  public int getEnd() {
    return buffer.getEnd();
  }

  /**
   * Growable parallel arrays, one slot per token; wPos counts written slots and rPos is the slot
   * being read, -1 before the first next(), so getters are valid only after next() returned true.
   */
  private static class TokenGroup implements TokenIterator {
    private int rPos;
    private int wPos;
    private CharSequence[] originalList;
    private List<CharSequence>[] lemmaList;
    private TokenIterator.TokenType[] typeList;
    private EnumSet<TokenIterator.TokenProperty>[] propList;
    private int[] beginList;
    private int[] endList;

    private void reset() {
      rPos = -1;
      wPos = 0;
    }
    
    @SuppressWarnings("unchecked")
    private TokenGroup(int capacity) {
      originalList = new CharSequence[capacity];
      lemmaList = new List[capacity];
      typeList = new TokenIterator.TokenType[capacity];
      propList = new EnumSet[capacity];
      beginList = new int[capacity];
      endList = new int[capacity];
      reset();
    }
    
    @SuppressWarnings("unchecked")
    private void ensureCapacity(int min) {
      // Grows to the larger of double and min, e.g. length 4 and a fifth append gives 8, and
      // length 0 grows to min; only the wPos written slots are copied.
      if (min > originalList.length) {
        int twice = originalList.length * 2;
        twice = min > twice ? min: twice;
        
        CharSequence[] tempO = new CharSequence[twice];
        List<CharSequence>[] tempL = new List[twice];
        TokenType[] tempT = new TokenIterator.TokenType[twice];
        EnumSet<TokenIterator.TokenProperty>[] tempP = new EnumSet[twice];
        int[] tempB = new int[twice];
        int[] tempE = new int[twice];
        System.arraycopy(originalList, 0, tempO, 0, wPos);
        System.arraycopy(lemmaList, 0, tempL, 0, wPos);
        System.arraycopy(typeList, 0, tempT, 0, wPos);
        System.arraycopy(propList, 0, tempP, 0, wPos);
        System.arraycopy(beginList, 0, tempB, 0, wPos);
        System.arraycopy(endList, 0, tempE, 0, wPos);
        originalList = tempO;
        lemmaList = tempL;
        typeList = tempT;
        propList = tempP;
        beginList = tempB;
        endList = tempE;
      }
    }
    
    private void append(CharSequence o, List<CharSequence> l, TokenIterator.TokenType t, EnumSet<TokenIterator.TokenProperty> p, int b, int e) {
      ensureCapacity(wPos + 1);
      originalList[wPos] = o;
      lemmaList[wPos] = l;
      typeList[wPos] = t;
      propList[wPos] = p;
      beginList[wPos] = b;
      endList[wPos] = e;
      wPos++;
    }
    
    private int size() {
      // Slots written but not yet read.
      return wPos - rPos - 1;
    }

    public CharSequence getLemma() {
      // The first lemma, or null when the slot has no list or an empty one, as for a merged token.
      return (lemmaList[rPos] != null && lemmaList[rPos].size() > 0) ? lemmaList[rPos].get(0) : null;
    }

    public List<CharSequence> getLemmas(List<CharSequence> list) {
      list.clear();
      if (lemmaList[rPos] != null) {
        list.addAll(lemmaList[rPos]);
      }
      return list;
    }

    public CharSequence getOriginal() {
      return originalList[rPos];
    }
    
    public TokenType getTokenType() {
      return typeList[rPos];
    }
    
    public EnumSet<TokenProperty> getTokenProperties() {
      return propList[rPos];
    }

    public boolean next() {
      if (rPos + 1 < wPos) {
        rPos++;
        return true;
      }
      return false;
    }

    public int getBegin() {
      return beginList[rPos];
    }

    public int getEnd() {
      return endList[rPos];
    }
    
  }
}
