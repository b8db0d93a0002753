/*
 * Shared string names for annotation types and features, plus small integer codes for CJK, Hebrew
 * and lemma handling.
 */
package com.ibm.es.nuvo.tokenizer;

/**
 * Contains constants that were from the type system
 *
 */
public interface TypeSystemConstants {
	//from DocumentAnnotation 
	public static final String UNSPECIFIED_LANGUAGE = "x-unspecified";
	/**
	 * Feature full names take the form of a type name, a colon, then the feature's short name.
	 */
	public static final String FEATURE_FULL_NAME_USENGRAMFORCJK = "uima.tcas.DocumentAnnotation:useNgramForCJK";
	public static final String FEATURE_FULL_NAME_USE_MORPHOLOGICAL_FOR_HEBREW = "uima.tcas.DocumentAnnotation:enableHebrewMorphologicalDictionary";
	public static final String FEATURE_FULL_NAME_INDEX_ALL_LEMMAS = "uima.tcas.DocumentAnnotation:indexAllLemmas";
	public static final String FEATURE_FULL_NAME_FALLBACK_LANGUAGE = "uima.tcas.DocumentAnnotation:fallbackLanguage";
	
	//from NgramTokenAnnotation
	public static final String TYPE_NAME_NGRAMTOKEN_TYPE = "uima.tt.NgramTokenAnnotation";
	
	//from TokenLikeAnnotation
	public static final String FEATURE_FULL_NAME_FROST_TOKEN_TYPE = "uima.tt.TokenLikeAnnotation:frost_TokenType";
	
	//from NgramTokenAnnotation
	public static final String FEATURE_FULL_NAME_NGRAM_TOKEN_TYPE = "uima.tt.NgramTokenAnnotation:ngram_TokenType";
	/**
	 * The type-name part of this feature matches TYPE_NAME_NGRAMTOKEN_TYPE.
	 */
	public static final String FEATURE_FULL_NAME_TOKEN_NORMALIZEDCOVEREDTEXT = "uima.tt.NgramTokenAnnotation:normalizedCoveredText";
	
	// from Sentence
	public static final int FROST_TOKEN_TYPE_MATH_SYMBOL = 600;
	public static final int FROST_TOKEN_TYPE_CURRENCY_SYMBOL = 601;
	
	
	/**
	 * The CJK, Hebrew and lemma groups reuse the same numbers 0 to 2, so a value only means
	 * something alongside the group it came from.
	 */
	public static final int CJK_PROCESSED = 0;
	public static final int CJK_NOT_PROCESSED = 1;
	public static final int CJK_FORCE_NGRAM = 2;
	
	/**
	 * 0, 1 and 2 are the Hebrew codes; they equal the CJK codes numerically.
	 */
	public static final int HEBREW_PROCESSED = 0;
	public static final int HEBREW_USE_MORPHOLOGICAL = 1;
	public static final int HEBREW_USE_NGRAM = 2;
	
	/**
	 * Only two lemma codes exist, 0 and 1.
	 */
	public static final int INDEX_FIRST_LEMMA = 0;
	public static final int INDEX_ALL_LEMMAS = 1;
	
	//from Parser
	public static final String FEATURE_FULL_NAME_XML_ATTR_VALUE_TEXT_BEGIN = "uima.tcas.DocumentAnnotation:xmlAttrValueTextBegin";
	/**
	 * The tag and attribute type names share the "uima.tt." prefix.
	 */
	public static final String TYPE_NAME_XML_TAG_ANNOTATION = "uima.tt.XMLTagAnnotation";
	public static final String TYPE_NAME_XML_ATTR_ANNOTATION = "uima.tt.XMLAttrAnnotation";
	public static final String FEATURE_FULL_NAME_XML_TAG_NAME = "uima.tt.XMLTagAnnotation:name";
	/**
	 * All XML tag features below use TYPE_NAME_XML_TAG_ANNOTATION before the colon.
	 */
	public static final String FEATURE_FULL_NAME_XML_TAG_SERIAL = "uima.tt.XMLTagAnnotation:serial";
	public static final String FEATURE_FULL_NAME_XML_TAG_LAST_DESCENDANT = "uima.tt.XMLTagAnnotation:lastDescendant";
	public static final String FEATURE_FULL_NAME_XML_TAG_DEPTH = "uima.tt.XMLTagAnnotation:depth";
	public static final String FEATURE_FULL_NAME_XML_TAG_TOKEN_BEGIN = "uima.tt.XMLTagAnnotation:tokenBegin";
	public static final String FEATURE_FULL_NAME_XML_TAG_TOKEN_END = "uima.tt.XMLTagAnnotation:tokenEnd";
	
	
}
