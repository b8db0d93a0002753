package com.ibm.es.nuvo.tokenizer.annotators.ngram;

/**
 * Constants used in this Annotator
 */
interface Constants {

  /**
   * Character in as a boundary of words/ngrams.
   */
  public static final char BOUNDARY_CHAR = (char) 32; // Whitespace

  /**
   * Used as the n-gram length when NgramCount is not set.
   */
  public static final int DEFAULT_GRAM = 2;
  
  /**
   * Turn on/off the feature of the CAS information dump.
   */
  public static final boolean CAS_DEBUG = false;
  
  /**
   * The configuration key saying what mode this annotator is running as :
   * <code>indexer</code> or <code>runtime</code>.
   */
  String ANNOTATOR_MODE = "AnnotatorMode";

  String INDEXER_MODE = "indexer";

  String RUNTIME_MODE = "runtime";

  /**
   * Ignore prunctuation tokens when indexer token type.
   */
  public static final String IGNORE_PRUNCTUATION_TOKENS = "IgnorePunctuationTokens";

  /**
   * Ignore sentence breakers (e.g. . etc).
   */
  public static final String IGNORE_SENTENCE_BREAKERS = "IgnoreSentenceBreakers";
  
  /**
   * Use relative token and sentence numbers.
   */
  public static final String USE_RELATIVE_TOKEN_AND_SENTENCE_NUMBERS = "UseRelativeTokenAndSentenceNumbers";
  
  /**
   * Set the number of n-gram. (defaults to 2)
   */
  String NGRAM_COUNT = "NgramCount";

  /**
   * Character set to be NGRAMED.
   */
  String NGRAM_CHARS = "NgramCharacters";
  
  /**
   * Character set to be ignored for whitespace.
   */
  public static final String IGNORE_WHITESPACE = "IgnoreWhitespace";
  
  /**
   * By default only the "other" category is split into n-grams; letters and numbers are kept
   * whole.
   */
  public static final String[] DEFAULT_NGRAM_CHARS = { Constants.OTHER };
  /**
   * Null means no category ignores whitespace.
   */
  public static final String[] DEFAULT_IGNORE_WHITESPACE = null;
  
  /**
   * Default language to be set : English
   */
  public static final String DEFAULT_LANGUAGE = "en";
  
  /**
   * Counter start number
   */
  public static final int COUNTER_START = 1;

  String ALPHABET = "alphabet";

  String NUMBER = "number";

  String OTHER = "other";

}
