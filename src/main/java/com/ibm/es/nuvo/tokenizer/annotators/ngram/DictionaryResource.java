package com.ibm.es.nuvo.tokenizer.annotators.ngram;

/**
 * A UIMA shared resource that lets several annotator instances use one loaded dictionary.
 */
public interface DictionaryResource {

  /**
   * Get the dictionary to be used by this Annotator
   * 
   * @return the Dictionary object
   */
  Dictionary get();

}
