package com.ibm.es.nuvo.tokenizer.uima;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.impl.LowLevelCAS;

// start class RegularTokenIterator
/**
 * Purpose:
 *   Defined a RegularTokenIterator class that implements TokenIterator interface
 *   - this is a low level getter 
 */
class RegularTokenIterator extends AbstractTokenIterator implements TokenIterator {

  private static final String copyright = 
    "Acme Confidential OCO Source Materials " + "\u00A9 Copyright Acme Company 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication " +
    "or disclosure restricted by GSA ADP Schedule Contract with Acme Company";

  
  /**
   * LowLevelCAS object : this object is used as an interface to get the object in the UIMA Format
   */
  private LowLevelCAS llCas;
  /**
   * integer denoting the feature code for Lemma at the token 
   */
  private int lemmaAtTokenFeatureCode;
  /**
   * integer denoting the feature code for Lemma List at the token 
   */
  private int lemmaListAtTokenFeatureCode;

  /**
   * integer denoting the feature code for Lemma key feature at the token
   */
  private int lemmaKeyFeatureCode;
  /**
   * integer denoting the token type feature code 
   */
  private int tokenTypeFeatureCode;
  
  /**
   * Boolean variable denoting whether math symbols are treated as punctuation
   */
  private boolean usePuncInsteadOfMath;
  
  /**
   * Boolean variable denoting whether currency symbols are treated as punctuation
   */
  private boolean usePuncInsteadOfCurrency;

  /**
   * Constructor for RegularTokenIterator class
   * 
   * @param tcas -> CAS object indicating the UIMA CAS Object that is passed. 
   * @param runtimeMode -> boolean denoting the runtime mode is set or not. 
   * @param usePuncForMathSymbol -> boolean denoting whether math symbols are treated as punctuation or not
   * @param usePuncForCurrencySymbol -> boolean denoting whether currency symbols are treated as punctuation or not
   */
  RegularTokenIterator(CAS tcas, boolean runtimeMode, 
      boolean usePuncForMathSymbol, boolean usePuncForCurrencySymbol) {
    // calls abstract token iterator's constructor
    super(tcas, "uima.tt.TokenAnnotation", runtimeMode);
    // These flags only affect getTokenType, deciding whether codes 600 and 601 map to PUNCTUATION.
    this.usePuncInsteadOfMath = usePuncForMathSymbol;
    this.usePuncInsteadOfCurrency = usePuncForCurrencySymbol;
    // Get the low level CAS 
    this.llCas = tcas.getLowLevelCAS();

    // get the feature instances corresponding to Lemma at Token, LemmaEntries  &  KeyStringEntry:Key
    // based on the specific Token Name that we are interested
    Feature lemmaAtTokenFeature = 
      tcas.getTypeSystem().getFeatureByFullName("uima.tt.TokenAnnotation:lemma");
    Feature lemmaListAtTokenFeature = 
      tcas.getTypeSystem().getFeatureByFullName("uima.tt.TokenAnnotation:lemmaEntries");
    Feature lemmaKeyFeature = 
      tcas.getTypeSystem().getFeatureByFullName("uima.tt.KeyStringEntry:key");

    /*
        Feature values are read through the low level CAS by an integer corresponding to the
        feature, taken from the type system of the low level cas. This integer may be referred
        to as Feature Code.
        
        int ll_getCodeForFeature(Feature aFeature)
        This method returns the internal identifying number (code) associated with aFeature.
     */
    // get the features code for the above features of interest
    lemmaAtTokenFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForFeature(lemmaAtTokenFeature);
    // Feature codes are resolved once here so each token lookup is an integer access rather than a
    // name lookup.
    lemmaListAtTokenFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForFeature(lemmaListAtTokenFeature);
    lemmaKeyFeatureCode = this.llCas.ll_getTypeSystem().ll_getCodeForFeature(lemmaKeyFeature);
    // get the token type features code
    tokenTypeFeatureCode = 
      this.llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tt.TokenLikeAnnotation:frost_TokenType");
  }

  /**
   * Method to get Lemma for every token
   * 1) Gets the address of the lemma entry referenced by the token into lemmaAtTokenAdr
   * 2) Reads the key string of that entry.
   * 
   * @return lemma for the current token, or null if there is none
   */
  public CharSequence getLemma() {
    // A zero reference means the token has no lemma entry; reading the key through address 0 would
    // not be meaningful, so null is returned instead.
    int lemmaAtTokenAdr = llCas.ll_getRefValue(getAddress(), lemmaAtTokenFeatureCode);
    if (lemmaAtTokenAdr != 0) {
      return llCas.ll_getStringValue(lemmaAtTokenAdr, lemmaKeyFeatureCode);
    }
    return null;
  }
  
  /**
   * Method to get list of lemmas
   * 1) Get Lemma List At every token 
   * 2) Clear the original list of lemmas
   * 3) If the list of lemmas at token is null, the following execution happens
   *    a) Get one lemma at token
   *    b) Add that lemma to lemmas list, and return it
   * 4) If the lemmas list is not null, then retrieve each distinct lemma at token, and add it to 
   *    the list of lemmas
   * 
   * @param list list that is cleared and filled with the lemmas
   * @return the filled list, or null if no lemma was found
   */
  public List<CharSequence> getLemmas(List<CharSequence> list) {
    // The list is cleared before any lookup, so on a null return the caller's list is left empty
    // rather than holding stale lemmas.
    int lemmaListAdr = llCas.ll_getRefValue(getAddress(), lemmaListAtTokenFeatureCode);
    list.clear();
    // Tokens without a lemmaEntries array still may carry a single lemma reference, which becomes
    // the one-element result.
    if (lemmaListAdr == 0) {  
      //Lemma List is null, thus no useful information
      //will fall back to getLemma() function 
      CharSequence lemma = getLemma();
      if (lemma != null) {
        list.add(lemma);
      } else {
        // Null, not an empty list, signals that the token has no lemma at all.
        return null;
      }
    } else { 
      //Lemma List is not null, need to retrieve each entry and add them to list
      int sz = llCas.ll_getArraySize(lemmaListAdr);
      
      // Entries are read in array order; a zero entry is skipped, so the result can be shorter
      // than the array size.
      for(int i = 0 ; i < sz ; ++i) { 
        // getting one at a time
        int lemmaAdr = llCas.ll_getRefArrayValue(lemmaListAdr, i);

        if (lemmaAdr != 0) {  
          // retrieve the value from feature KeyStringEntry:key
          CharSequence lemma = llCas.ll_getStringValue(lemmaAdr, lemmaKeyFeatureCode);
          
          // Duplicates are dropped with a linear scan using equals, so keys "run", "run", "ran"
          // yield ["run", "ran"]; cost is quadratic in the entry count.
          boolean unique = true;
          for (int j = 0; j< list.size(); j++) {
            if (list.get(j).equals(lemma)) {
              unique = false;
            }
          }
          if (unique) {
            list.add(lemma);
          }
        }
      }

      // NULL if nothing valuable is added
      if (list.size() == 0) {
        // An array holding only zero entries gives null, matching the no-lemma case above.
        return null;
      } 
    }

    // good ready to return the list of lemma entries
    return list;
  }

  /**
   * Method to get original sequence of character
   * @return original sequence of character
   */
  public CharSequence getOriginal() {
    return subSequence();
  }

  /**
   * Method to get Token Type
   * @return tokentype that is defined in Tokentype enum (TokenIterator interface)
   */
  public TokenType getTokenType() {
    // frost_TokenType is an Int feature of the token.
    // Values 1, 2, 8 and 11 are punctuation; 600 (math symbol) and 601 (currency symbol)
    // are punctuation only when configured so. Everything else is a regular token.
    int frostType = llCas.ll_getIntValue(getAddress(), tokenTypeFeatureCode);
    // Codes 600 and 601 count as punctuation only when the matching constructor flag is set;
    // otherwise they fall through to REGULAR.
    if (1 == frostType || 2 == frostType || 8 == frostType || 11 == frostType || 
        (usePuncInsteadOfMath && 600 == frostType) || 
        (usePuncInsteadOfCurrency && 601 == frostType)) { 
      return TokenType.PUNCTUATION; //Punctuation token
    }
    return TokenType.REGULAR;   //REGULAR token
  }
}
// end class RegularTokenIterator
