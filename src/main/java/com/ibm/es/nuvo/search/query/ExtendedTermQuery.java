package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;

import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;

/**
 * Extension of TermQuery in that it can have additional information: 
 * lemma and stopword flag. 
 *
 */
public class ExtendedTermQuery extends TermQuery {
	private static final String copyright = "Examplesoft Confidential OCO Source Materials " + '\u00A9' +
			" Copyright Examplesoft Ltd. 2006, 2012. " +
			"  US Government Users Restricted Rights - Use, duplication or disclosure restricted by " +
			"GSA ADP Schedule Contract with Examplesoft Ltd.";
	
	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Lemmas for the given term. Can be null.
	 */
	private String[] lemmas;
	
	/**
	 * Whether the given term is a stopword.
	 */
	private boolean stopword;
	
	/**
	 * Whether the term consists of all upppercase.
	 */
	private boolean allUpper;

    /**
     * Whether the term field is separated from preceding term.
     */
    private boolean separated;

    /**
     * Whether the term field is wildcard (prefix, postfix etc).
     */
    private boolean wildcard;
    
    /**
     * Begin and end offset of the term in the original query string.
     */
    private int begin = -1;
    private int end = -1;
    

    /**
     * Whether the term is from ngram expansion.
     */
    private boolean ngram;
    
    /**
     * Whether the term is a punctuation.
     */
    private boolean punctuation;
    
    /**
     * Whether the term is a sentence break.
     */
    private boolean sentenceBreak;

    /**
	 * Constructor with a given term (field, text).
	 * 
	 * @param field field name
	 * @param text query term
	 */
	public ExtendedTermQuery(String field, String text) {
		super(new Term(field, text));
		this.lemmas = null;
		this.stopword = false;
		this.allUpper = false;
        this.separated = false;
        this.ngram = false;
        this.punctuation = false;
	}
    
    public ExtendedTermQuery copy(String field, String text)
    {
        ExtendedTermQuery res = new ExtendedTermQuery(field, text);
        res.lemmas = this.lemmas;
        res.stopword = this.stopword;
        res.allUpper = this.allUpper;
        res.separated = this.separated;
        res.ngram = this.ngram;
        res.punctuation = this.punctuation;
        res.sentenceBreak = this.sentenceBreak;
        res.wildcard = this.wildcard;
        res.begin = begin;
        res.end = end;
        res.setBoost(this.getBoost());
        return res;
    }

    /**
	 * Constructor with given parameters.
	 * 
	 * @param field field name
	 * @param term text for the term
	 * @param lemmas lemma array
	 * @param isStopword stopword flag
	 * @param isAllUpper whether the token is all upper
	 */
	public ExtendedTermQuery(String field, String term, String[] lemmas, boolean isStopword, 
		    boolean isAllUpper, boolean isSeparated, boolean isNgram, boolean punctuation, boolean sentenceBreak) {
		super(new Term(field, new NormalizedStringBufferType2().append(term).toString()));
		
		if (lemmas != null) {
			for (int i=0; i<lemmas.length; i++) {
				lemmas[i] = new NormalizedStringBufferType2().append(lemmas[i]).append('\u0001').toString();
			}
		}
		this.lemmas = lemmas;
		this.stopword = isStopword;
		this.allUpper = isAllUpper;
        this.separated = isSeparated;
        this.ngram = isNgram;
        this.punctuation = punctuation;
        this.sentenceBreak = sentenceBreak;
	}

	public void setBegin(int pos)
	{
	    this.begin = pos;
	}   
	public void setEnd(int pos)
	{
	    this.end = pos;
	}
    public int getBegin()
    {
        return this.begin;
    }   
    public int getEnd()
    {
        return this.end;
    }
    
	/** Test whether the term has lemmas.
	 * @return whether a non-empty lemma array is set or not.
	 */
	public boolean hasLemma() {
		if (this.lemmas == null || this.lemmas.length <= 0) {
			return false;
		} else {
			return true;
		}
	}

	/** Get lemma array associated with the term.
	 * @return lemma array
	 */
	public String[] getLemmas() {
		if (hasLemma()) {
			return this.lemmas;
		} else {
			return null;
		}
	}
	
	/** Test whether stopword flag is set or not.
	 * @return whether stopword flag is set or not.
	 */
	public boolean isStopword() {
		return stopword;
	}
	
	/** Test whether all upper flag is set or not.
	 * @return whether all upper flag is set or not.
	 */
	public boolean isAllUpper() {
		return allUpper;
	}

    /** Test whether seperated flag is set or not.
     * @return whether seperated flag is set or not.
     */
    public boolean isSeparated() {
        return separated;
    }

    public void setSeparated(boolean arg) {
        this.separated = arg;
    }

    /** Test whether wildcard flag is set or not.
     * @return whether wildcard flag is set or not.
     */
    public boolean isWildcard() {
        return wildcard;
    }
    
    public void setWildcard(boolean arg) {
        this.wildcard = arg;
    }

    /** Test whether the term is from ngram expansion or not.
     * @return whether ngram flag is set or not.
     */
    public boolean isNgram() {
        return ngram;
    }

    public void setNgram(boolean arg) {
        this.ngram = arg;
    }

    /**
     * Merge lemmas from other instance
     * @param p_lemmas lemma to merge 
     */
    public void mergeLemmas(String[] p_lemmas)
    {
        if ( lemmas == null)
        {
            lemmas = p_lemmas;    
        } else {
        	HashSet<String> set = new HashSet<String>( Arrays.asList(ArrayUtils.addAll(lemmas, p_lemmas )) );
        	lemmas = set.toArray(new String[0]);
        }
    }
    
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(super.toString());
		buffer.append('[');
		if (this.lemmas != null) {
			for (int i = 0; i < this.lemmas.length; i++) {
				if (i > 0) {
					buffer.append(',');
				}
				buffer.append(this.lemmas[i]);
			}
			buffer.append('|');
		}
		if (begin >= 0) {
			buffer.append(begin);
			buffer.append("..");
			buffer.append(end);
			buffer.append("|");
		}
		if (stopword) {
			buffer.append("S");
		}
		if (allUpper) {
			buffer.append("U");
		}
        if (wildcard) {
            buffer.append("W");
        }
        if (ngram) {
            buffer.append("N");
        }
        if (separated) {
            buffer.append(" ");
        }
		buffer.append(']');
		return buffer.toString();
	}

    public boolean  mustLemmatize() {
        return (hasLemma() &&
               !isWildcard() &&
               !isStopword() &&
               !isAllUpper()
               );
    }
    
    public Term[] computeLemmaTerms() {
        String field = getTerm().field();
        Term[] lemmaTerms = new Term[this.lemmas.length];
        for (int i=0; i < lemmaTerms.length; i++) {
            lemmaTerms[i] = new Term(field, this.lemmas[i]);
        }
        return lemmaTerms;
    }
    
    
    public Term[] computeTerms() {
        String field = getTerm().field();
        Term[] terms = new Term[this.lemmas.length+1];
        terms[0] = getTerm();
        for (int i=1; i < terms.length; i++) {
            terms[i] = new Term(field, this.lemmas[i-1]);
        }
        return terms;
    }
	/**
	 * Method isPunctuation.
	 * @return punctuation
	 */
	public boolean isPunctuation() {
		return punctuation;
	}

	
	/**
	 * Method setPunctuation.
	 * @param punctuation flag
	 */
	public void setPunctuation(boolean punctuation) {
		this.punctuation = punctuation;
	}

	/**
	 * Method isSentenceBreak.
	 * @return sentenceBreak flag
	 */
	public boolean isSentenceBreak() {
		return sentenceBreak;
	}

	/**
	 * Method setSentenceBreak.
	 * @param sentenceBreak flag
	 */
	public void setSentenceBreak(boolean sentenceBreak) {
		this.sentenceBreak = sentenceBreak;
	}

}
