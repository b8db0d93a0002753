/*
 * Assigns each code point an Attr, a bit set of tokenizer properties such as alpha, n-gram,
 * whitespace, newline, sentence end, punctuation or wildcard. getAttribute first turns the code
 * point into a Type, either through FIXED_MAPPING for low code points or through getTypeFromRule
 * for the rest. getTypeFromRule tries fixed exceptions, then the ICU script, then the ICU general
 * category. The Type is then looked up in the table the constructor builds once from the Option
 * set. Wildcard code points from setWildcard are checked before both steps, so setWildcard has to
 * run before text containing them is classified.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UScript;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

class CharClassifier {

  private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00a9 Copyright Example Vendor Ltd. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor Ltd."; 

  /**
   * Read only by the constructor: an NGRAM_* option gives that character class the NGRAM bit
   * instead of ALPHA, and an IGNORE_SPACE_* option drops PRESERVE_WHITESPACE for it. The remaining
   * options fold punctuation, sentence breakers or paragraph marks into the shared 'other'
   * attribute.
   */
  enum Option {
    NGRAM_ALPHA, NGRAM_NUMBER, NGRAM_OTHER, IGNORE_SPACE_ALPHA, IGNORE_SPACE_NUMBER, IGNORE_SPACE_OTHER, IGNORE_PUNCTUATION, IGNORE_SENTENCE_BREAKERS, IGNORE_PARAGRAPH;
  }

  /**
   * Values come from FIXED_MAPPING, TYPE_MAPPING and getTypeFromRule; the constructor maps every
   * value except WLD to an Attr.
   */
  enum Type {
    INVALID, LWR, UPR, NUM, LTR, PRD, SND, BLK, NWL, PCT, MSY, SYB, NPA, CUR, FST, GRM, WLD;
  }

  /**
   * Indexed by the ICU general category value that UCharacter.getType returns, so the 30 entries
   * have to stay in ICU category order; for example 9 (decimal digit number) gives NUM, 24 (math
   * symbol) gives MSY and 25 (currency symbol) gives CUR.
   */
  private static final Type[] TYPE_MAPPING = { Type.SYB, Type.UPR, Type.LWR,
      Type.UPR, Type.LTR, Type.LTR, Type.SYB, Type.SYB, Type.SYB, Type.NUM,
      Type.NUM, Type.NUM, Type.BLK, Type.NWL, Type.NPA, Type.BLK, Type.SYB,
      Type.LTR, Type.LTR, Type.PCT, Type.PCT, Type.PCT, Type.PCT, Type.PCT,
      Type.MSY, Type.CUR, Type.SYB, Type.SYB, Type.PCT, Type.PCT, };

  /*
   * Fixed character mappings for code points below 256.
   */

  static final Type[] FIXED_MAPPING = { Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.NWL, Type.BLK, Type.BLK, Type.NWL, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.SND, Type.PCT, Type.PCT, Type.CUR, Type.PCT,
      Type.PCT, Type.PCT, Type.PCT, Type.PCT, Type.PCT, Type.MSY, Type.PCT, Type.PCT, Type.PRD, Type.PCT,
      Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM, Type.NUM,
      Type.PCT, Type.PCT, Type.MSY, Type.MSY, Type.MSY, Type.SND, Type.PCT, Type.UPR, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.PCT, Type.PCT, Type.PCT, Type.LTR, Type.PCT, Type.LTR, Type.LWR,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.PCT, Type.MSY, Type.PCT, Type.MSY, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK, Type.BLK,
      Type.BLK, Type.BLK, Type.BLK, Type.SND, Type.CUR, Type.CUR, Type.CUR, Type.CUR, Type.SYB, Type.SYB,
      Type.SYB, Type.SYB, Type.LWR, Type.PCT, Type.MSY, Type.SYB, Type.SYB, Type.SYB, Type.SYB, Type.MSY,
      Type.NUM, Type.NUM, Type.SYB, Type.LWR, Type.SYB, Type.PCT, Type.SYB, Type.NUM, Type.LWR, Type.PCT,
      Type.NUM, Type.NUM, Type.NUM, Type.SND, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.MSY, Type.UPR, Type.UPR,
      Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.UPR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.MSY,
      Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, Type.LWR, };

  private static final int FIXED_MAP_SIZE = FIXED_MAPPING.length;

  /**
   * Because U+FFFF is the starting value of both fields, getAttribute reports that code point as a
   * wildcard until setWildcard replaces them.
   */
  private int singleWildcard = 0xFFFF; // sentinel until setWildcard is called
  private int multiWildcard = 0xFFFF; // sentinel until setWildcard is called

  /**
   * Filled once by the constructor and handed out as-is by getAttribute, so several Types share
   * one Attr object; INVALID, SYB and GRM always share 'other'.
   */
  private Map<Type, Attr> mappings;

  /**
   * With no options, letters and digits get ALPHA|PRESERVE_WHITESPACE (0x201), punctuation gets
   * 0x241 and 'other' gets 0x201 as well. Adding NGRAM_OTHER and IGNORE_SPACE_OTHER turns 'other'
   * into plain NGRAM (0x02).
   */
  CharClassifier(EnumSet<Option> options) {
    final EnumMap<Type, Attr> map = new EnumMap<Type, Attr>(Type.class);
    int attr = (options.contains(Option.NGRAM_OTHER) ? Attr.NGRAM : Attr.ALPHA);
    if (!options.contains(Option.IGNORE_SPACE_OTHER)) {
      attr |= Attr.PRESERVE_WHITESPACE;
    }
    final Attr other = new Attr(attr);

    map.put(Type.INVALID, other);
    map.put(Type.BLK, new Attr(Attr.WHITESPACE));
    map.put(Type.SYB, other);
    map.put(Type.GRM, other);

    // Otherwise FST forces a sentence end while PRD and SND only mark one; SENTENCE_END_FORCE
    // (0x0C) contains the SENTENCE_END bit (0x04), so an FST attribute also answers true to
    // isSentenceEnd.
    if (options.contains(Option.IGNORE_SENTENCE_BREAKERS)) {
      map.put(Type.FST, other);
      map.put(Type.PRD, other);
      map.put(Type.SND, other);
    } else {
      map.put(Type.FST, new Attr(Attr.SENTENCE_END_FORCE));
      map.put(Type.PRD, new Attr(Attr.SENTENCE_END));
      map.put(Type.SND, new Attr(Attr.SENTENCE_END));
    }

    // With IGNORE_PARAGRAPH, NWL becomes ordinary whitespace and NPA becomes 'other'; without it
    // both carry NEWLINE, whose bits include WHITESPACE.
    if (options.contains(Option.IGNORE_PARAGRAPH)) {
      map.put(Type.NPA, other);
      map.put(Type.NWL, new Attr(Attr.WHITESPACE));
    } else {
      map.put(Type.NPA, new Attr(Attr.NEWLINE));
      map.put(Type.NWL, new Attr(Attr.NEWLINE));
    }

    attr = (options.contains(Option.NGRAM_NUMBER) ? Attr.NGRAM : Attr.ALPHA);
    if (!options.contains(Option.IGNORE_SPACE_NUMBER)) {
      attr |= Attr.PRESERVE_WHITESPACE;
    }
    map.put(Type.NUM, new Attr(attr));
    attr = (options.contains(Option.NGRAM_ALPHA) ? Attr.NGRAM : Attr.ALPHA);
    if (!options.contains(Option.IGNORE_SPACE_ALPHA)) {
      attr |= Attr.PRESERVE_WHITESPACE;
    }
    map.put(Type.LWR, new Attr(attr));
    map.put(Type.UPR, new Attr(attr));
    map.put(Type.LTR, new Attr(attr));
    if (options.contains(Option.IGNORE_PUNCTUATION)) {
      map.put(Type.PCT, other);
      map.put(Type.MSY, other);
      map.put(Type.CUR, other);
    } else {
      // Punctuation keeps ALPHA and takes its PRESERVE_WHITESPACE setting from IGNORE_SPACE_ALPHA,
      // not IGNORE_SPACE_OTHER; MSY adds MATH_SYMBOL, giving 0x2C1 (0x40 | 0x01 | 0x200 | 0x80)
      // when no option is set.
      attr = Attr.PUNCTUATION | Attr.ALPHA;
      if (!options.contains(Option.IGNORE_SPACE_ALPHA)) {
        attr |= Attr.PRESERVE_WHITESPACE;
      }
      map.put(Type.CUR, new Attr(attr));
      map.put(Type.PCT, new Attr(attr));
      map.put(Type.MSY, new Attr(attr | Attr.MATH_SYMBOL));
    }

    mappings = map;
  }

  void setWildcard(int single, int multi) {
    singleWildcard = single;
    multiWildcard = multi;
  }

  /**
   * Order matters: the explicit code point cases win over everything, and the script test runs
   * before the general-category table, so any code point in a listed script becomes GRM whatever
   * its general category.
   */
  static final Type getTypeFromRule(int c) {
    switch (c) {
      case 0x037E: // ; GREEK QUESTION MARK
      case 0x055E: // ; ARMENIAN QUESTION MARK
        return Type.SND;
      case 0x0589: // ; ARMENIAN FULL STOP
      case 0x3002: // ; IDEOGRAPHIC FULL STOP
        return Type.FST;
      case 0x30FB: // ; KATAKANA MIDDLE DOT
        return Type.BLK;
      case 0x2212: // ; MINUS SIGN
        return Type.MSY;
      default:
        break;
    }

    switch (UScript.getScript(c)) {
      case UScript.ARABIC:
      case UScript.HAN:
      case UScript.HANGUL:
      case UScript.HEBREW:
      case UScript.HIRAGANA:
      case UScript.KATAKANA:
      case UScript.LAO:
      case UScript.MONGOLIAN:
      case UScript.THAI:
      case UScript.YI:
              return Type.GRM;
    }
    
    // Reached only when the script test did not match; modifier letters in these blocks then
    // become GRM instead of the LTR that TYPE_MAPPING gives general category 4.
    if (UCharacter.getType(c) == UCharacter.MODIFIER_LETTER) {
      // Modifier letters of these blocks are handled like the surrounding script.
      int blk = UCharacter.UnicodeBlock.of(c).getID();
      switch (blk) {
        case UCharacter.UnicodeBlock.HANGUL_JAMO_ID:
        case UCharacter.UnicodeBlock.HIRAGANA_ID:
        case UCharacter.UnicodeBlock.KATAKANA_ID:
        case UCharacter.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO_ID:
        case UCharacter.UnicodeBlock.HANGUL_SYLLABLES_ID:
          return Type.GRM;
      }
    }
    
    return TYPE_MAPPING[UCharacter.getType(c)];
  }

  /**
   * Returns a shared Attr from the constructor's table, except for wildcards, which get a fresh
   * Attr on each call.
   */
  Attr getAttribute(int cp) {
    if ((cp == singleWildcard) || (cp == multiWildcard)) {
      return new Attr(Attr.WILDCARD);
    }

    Type type;

    // Code points below FIXED_MAP_SIZE bypass ICU entirely, so the special cases and script test
    // in getTypeFromRule never apply to them.
    if (cp < FIXED_MAP_SIZE) {
      type = FIXED_MAPPING[cp];
    }
    else {
      type = getTypeFromRule(cp);
    }

    Attr attr = mappings.get(type);
    if (attr != null) {
      return attr;
    }

    // Raised when the Type has no entry; WLD is the only Type the constructor leaves unmapped.
    throw new UnsupportedOperationException(
        "Unknown character type is found : "
           + type);
  }

  /**
   * Wraps an int of bit flags; each is* test requires every bit of its mask, which matters for the
   * two masks that contain another one.
   */
  static class Attr {

    private static final int ALPHA = 0x01;
    private static final int NGRAM = 0x02;
    private static final int SENTENCE_END = 0x04;
    private static final int SENTENCE_END_FORCE = 0x0C;
    private static final int WHITESPACE = 0x10;
    /**
     * NEWLINE 0x30 contains WHITESPACE 0x10, so a newline attribute passes isWhitespace (0x30 &
     * 0x10 = 0x10). A plain whitespace attribute fails isNewLine (0x10 & 0x30 = 0x10, not 0x30).
     */
    private static final int NEWLINE = 0x30;
    private static final int PUNCTUATION = 0x40;
    private static final int MATH_SYMBOL = 0x80;
    private static final int WILDCARD = 0x100;
    private static final int PRESERVE_WHITESPACE = 0x200;

    private int attr;
    private static Map<Integer, String> FLAGS;

    Attr() {
    }

    Attr(int attr) {
      this();
      this.attr = attr;
    }

    static Attr Alpha = new Attr(ALPHA | PRESERVE_WHITESPACE);
    static Attr Ngram = new Attr(NGRAM);

    static Attr Whitespace = new Attr(WHITESPACE);
    static Attr Newline = new Attr(NEWLINE);
    static Attr Punctuation = new Attr(PUNCTUATION | ALPHA);

    boolean isAlpha() {
      return ((this.attr & ALPHA) == ALPHA);
    }

    boolean isNgram() {
      return ((this.attr & NGRAM) == NGRAM);
    }

    boolean isSentenceEnd() {
      return ((this.attr & SENTENCE_END) == SENTENCE_END);
    }

    boolean isSentenceEndForce() {
      return ((this.attr & SENTENCE_END_FORCE) == SENTENCE_END_FORCE);
    }

    boolean isWhitespace() {
      return ((this.attr & WHITESPACE) == WHITESPACE);
    }

    boolean isNewLine() {
      return ((this.attr & NEWLINE) == NEWLINE);
    }

    boolean isWildcard() {
      return ((this.attr & WILDCARD) == WILDCARD);
    }

    boolean isWhitespacePreserved() {
      return ((this.attr & PRESERVE_WHITESPACE) == PRESERVE_WHITESPACE);
    }

    boolean isPunctuation() {
      return ((this.attr & PUNCTUATION) == PUNCTUATION);
    }

    boolean isMathSymbol() {
      return ((this.attr & MATH_SYMBOL) == MATH_SYMBOL);
    }

    /**
     * Equality and hashCode use only the flag bits, so a fresh wildcard Attr equals any other Attr
     * built from WILDCARD.
     */
    public boolean equals(Object o) {
      if (o == null)
        return false;
      else {
        if (o instanceof Attr) {
          return this.attr == ((Attr)o).attr;
        }
        return false;
      }
    }

    public int hashCode() {
      return Integer.valueOf(this.attr).hashCode();
    }

    /**
     * Prints the names of the FLAGS entries whose bits are all set, so a NEWLINE value shows both
     * WHITESPACE and NEWLINE. Order follows HashMap iteration, and a value matching no entry
     * prints [].
     */
    public String toString() {
      StringBuffer sb = null;
      Map<Integer, String> flags = getFlags();
      for (Map.Entry<Integer, String> entry : flags.entrySet()) {
        int flag = entry.getKey();
        if ((this.attr & flag) == flag) {
          if (sb == null) {
            sb = new StringBuffer();
            sb.append("[").append(entry.getValue());
          }
          else {
            sb.append(",").append(entry.getValue());
          }
        }
      }
      if (sb != null) {
        return sb.append("]").toString();
      }
      return "[]";
    }

    /**
     * Synchronized so concurrent first calls build the name map once; FLAGS is assigned only after
     * tmp is filled.
     */
    private static synchronized Map<Integer, String> getFlags() {
      if (FLAGS == null) {
        HashMap<Integer, String> tmp = new HashMap<Integer, String>();
        tmp.put(ALPHA, "ALPHA");
        tmp.put(NGRAM, "NGRAM");
        tmp.put(SENTENCE_END, "SENTENCE_END");
        tmp.put(SENTENCE_END_FORCE, "SENTENCE_END_FORCE");
        tmp.put(WHITESPACE, "WHITESPACE");
        tmp.put(NEWLINE, "NEWLINE");
        tmp.put(WILDCARD, "WILDCARD");
        tmp.put(PRESERVE_WHITESPACE, "PRESERVE_WHITESPACE");
        FLAGS = tmp;
      }
      return FLAGS;
    }
  }
}
