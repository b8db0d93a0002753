/*
 * Presents the n-gram annotations of a CAS as tokens. The constructor looks up the feature codes
 * once, and each later call reads text or type from the annotation at the current address.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import java.util.List;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.impl.LowLevelCAS;

/**
 * Iterator over the uima.tt.NgramTokenAnnotation tokens of a CAS.
 */
class NgramTokenIterator
	extends
		AbstractTokenIterator
	implements
		TokenIterator
{
	private LowLevelCAS llCas; 

	  private int normalizedCoveredTextFeatureCode;
	  private int tokenTypeFeatureCode;

	  /* package private */NgramTokenIterator(
			CAS tcas, boolean runtimeMode
		)
	{
		super(tcas,"uima.tt.NgramTokenAnnotation", runtimeMode);
		llCas = tcas.getLowLevelCAS();

		// get feature code for normalizedCoveredText
	    normalizedCoveredTextFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName(
	    		"uima.tt.NgramTokenAnnotation:normalizedCoveredText");
	    
	    
	    // get feature code for token type
	    tokenTypeFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName(
	    		"uima.tt.NgramTokenAnnotation:ngram_TokenType");
	}
	

	@Override
	public String getLemma()
	{
		// N-grams carry no lemmas, so both lemma methods return null.
		return null;
	}

	@Override
	public List<CharSequence> getLemmas(List<CharSequence> list)
	{
		return null;
	}

	@Override
	public CharSequence getOriginal()
	{
		// Uses the normalized text feature first and falls back to the annotation's covered text
		// when that feature is unset.
		CharSequence ret = llCas.ll_getStringValue(getAddress(), normalizedCoveredTextFeatureCode);
		if (ret == null) {
			ret = subSequence();
		}
		return ret;
	}

	@Override
	public TokenType getTokenType()
	{
		int frostType = llCas.ll_getIntValue(getAddress(), tokenTypeFeatureCode);
		// Type values 1, 2, 8 and 11 are reported as punctuation, which the tokenizer splits into
		// single characters; every other value is an n-gram.
		if ((1 == frostType) || (2 == frostType) || (8 == frostType) || (11 == frostType)) {
			return TokenType.PUNCTUATION;
		}
		return TokenType.NGRAM;
	}
}
