/*
 * Exposes a WildcardPhraseQuery through the MultiPhraseQuery API. Slop, adds, term arrays,
 * positions and term extraction all read or write the wrapped query. Term arrays and positions
 * list the inner phrase's content first and the queued entries after it, so the two lists line up
 * index by index. rewrite delegates to the wrapped query and turns an IOException into a logged
 * unchecked exception. equals and hashCode are computed from boost, slop, term arrays and
 * positions, so two wrappers match when their content matches.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.common.ExtendedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;

public class WildcardPhraseQueryWrapper extends MultiPhraseQuery {

private static final String copyright = "Contoso Confidential " +
    "OCO Source Materials " +
    "© Copyright Contoso Ltd. 2006, 2012.  " +
    "  US Government Users Restricted Rights - Use, duplication " +
    "or disclosure restricted by GSA ADP Schedule Contract " +
    "with Contoso Ltd.";

	private static final long serialVersionUID = 2938282268977990917L;
	
	private static String  s_className = WildcardPhraseQueryWrapper.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private WildcardPhraseQuery wildPhrase= null;

	/**
	 * Wraps the given wildcard phrase query.
	 * @param query
	 */
	public WildcardPhraseQueryWrapper (WildcardPhraseQuery query){
		super();
		if (query != null){
			wildPhrase = query;
		}
		else{
			throw new IllegalArgumentException("Query is null");
		}
	}
	
	/**
	 * Throws for null and also for any query that is not a WildcardPhraseQuery.
	 */
	public WildcardPhraseQueryWrapper(Query query){
		super();
		if(query!= null && query instanceof WildcardPhraseQuery ){
			wildPhrase = (WildcardPhraseQuery)query;
		}
		else{
			throw new IllegalArgumentException("Query is null");
		}
		
	}
	
	public WildcardPhraseQuery getQuery(){
		return wildPhrase;
	}
	
	public void setSlop(int s) { wildPhrase.setSlop(s); }
	  
	  /** Returns the phrase slop of the wrapped query. */
	  public int getSlop() { return wildPhrase.getPhrase().getSlop(); }



	  /** Adds a single term at the next position of the wrapped query. */
	  public void add(Term term) { wildPhrase.add(new Term[]{term}); }
	  
	  /** Adds alternative terms at the next position of the wrapped query. */
	  public void add(Term[] terms){
		  wildPhrase.add(terms);
	  }
	  
	  public void add(Term[] terms, int position){
		  wildPhrase.add(terms,position);
	  }

	  /* (non-Javadoc)
	   * @see org.apache.lucene.search.MultiPhraseQuery#getTermArrays()
	   */
	  public List<Term[]> getTermArrays(){

		  // Example: phrase term a at position 0 plus a queued wildcard b* gives [[a], [b*]]; a
		  // wildcard contributes its unexpanded pattern.
		  List<Term[]> res = new ArrayList<Term[]>(); 
		  List<Term[]> terms = wildPhrase.getPhrase().getTermArrays();
		  for(int i =0;i< terms.size();i++){
			  res.add(terms.get(i));
		  }
		  ArrayList<WildcardPhraseQuery.Entry> entries = wildPhrase.getEnteries();
		  if (entries != null) {
		  for(int i =0;i<entries.size();i++){
			  WildcardPhraseQuery.Entry entry=entries.get(i);
			  Term [] trms = entry.getTerms();
			  if(trms!=null)res.add(trms);
			  
		  }
		  }

		return res;
	  }
	  
	  /** Returns the relative positions of terms in this phrase. */

	  public int[] getPositions(){
		// Built in the same order as getTermArrays: phrase positions first, then each entry's
		// stored position, which may be -1 for a relative entry.
		int[] phrasePos = wildPhrase.getPhrase().getPositions();
	    List<Integer> positions = new ArrayList<Integer>();
	    //if pos==-1 position relative to last one
	    ArrayList<WildcardPhraseQuery.Entry> entries = wildPhrase.getEnteries();
	    if (entries != null) {
	    for(int i =0;i<entries.size();i++){
	    	positions.add(entries.get(i).getPosition());
	    }
	    }
	    int[] res = new int[phrasePos.length + positions.size()];
	    for(int i =0;i<phrasePos.length;i++){
	    	res[i]= phrasePos[i];
	    }
	    for(int i =phrasePos.length;i<res.length;i++){
	    	res[i]=positions.get(i-phrasePos.length);
	    }
		return res;
	  }
	  
	  
	  
	  
	  
	/* (non-Javadoc)
	 * @see org.apache.lucene.search.MultiPhraseQuery#extractTerms(java.util.Set)
	 */
	public void extractTerms(Set<Term> terms){
		// Wildcard entries add their pattern term, not its expansions; after the wrapped query has
		// been rewritten against a reader its entries are gone and only phrase terms are added.
		wildPhrase.getPhrase().extractTerms(terms);
		ArrayList<WildcardPhraseQuery.Entry> entries = wildPhrase.getEnteries();
		if (entries != null) {
                    for(int i =0 ; i<entries .size(); i++){
                            Term[] t = entries.get(i).getTerms();

                            for(int j =0;j<t.length;j++){
                                    terms.add(t[j]);
                            }
                    }
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.lucene.search.Query#rewrite(org.apache.lucene.index.IndexReader)
	 */
	public Query rewrite(IndexReader reader){
		// This signature declares no checked exception, so an IOException is logged at SEVERE and
		// rethrown as a RuntimeException.
		Query res = null;
		try {
			res = wildPhrase.rewrite(reader);
		} catch (IOException e) {
			ExtendedException ee = new ExtendedException("Exception while rewriting wildcard query",e);
			s_logger.log(Level.SEVERE,ee.getFormattedText(true));
			throw new RuntimeException("Exception while rewriting wildcard query", e);
		}
		return res;
	}


	
	public String getString(String f){
		return wildPhrase.toString(f);
	}


	public boolean equals(Object o) 
	{
		if (!(o instanceof WildcardPhraseQueryWrapper)) 
		{
			return false;
		}
		
		WildcardPhraseQueryWrapper other = (WildcardPhraseQueryWrapper) o;
		
		// getBoost is the wrapper's own inherited boost, not the wrapped query's; slop, term
		// arrays and positions come from the wrapped query.
		return (this.getBoost() == other.getBoost())
		&& (this.getSlop() == other.getSlop())
			&& termArraysEquals(this.getTermArrays(), other.getTermArrays())
			&& Arrays.equals(this.getPositions(), other.getPositions());
	}

	
	public int hashCode() 
	{
		// Combines the same components equals compares, XORed with a fixed constant, so equal
		// wrappers hash alike.
		return Float.floatToIntBits(getBoost()) 
		^ getSlop() 
			^ termArraysHashCode()
			^ Arrays.hashCode(getPositions())
			^ 0x4ac65113;
	}

	// Breakout calculation of the termArrays hashcode
	private int termArraysHashCode() 
	{
		// List-style hash over the arrays: for one array whose hash is 7, the result is 31*1+7 =
		// 38; a null array counts as 0.
		int hashCode = 1;
		List<Term[]> termArrays = getTermArrays();
		
		for (Iterator<Term[]> iterator = termArrays.iterator(); iterator.hasNext();) {
			Term[] termArray = iterator.next();
			hashCode = 31 * hashCode
			+ (termArray == null ? 0 : Arrays.hashCode(termArray));
		}
		
		return hashCode;
	}
    /** Returns true if the two lists of Term arrays are equal. */
    
	private boolean termArraysEquals(List<Term[]> termArrays1, List<Term[]> termArrays2) 
	{
	    if (termArrays1.size() != termArrays2.size()) {
	      return false;
	    }
		
	    ListIterator<Term[]> iterator1 = termArrays1.listIterator();
	    ListIterator<Term[]> iterator2 = termArrays2.listIterator();
		
	    while (iterator1.hasNext()) {
	      Term[] termArray1 = iterator1.next();
	      Term[] termArray2 = iterator2.next();
		  
	      // Two null arrays match, a null and a non-null array do not, and otherwise the arrays
	      // are compared element by element.
	      if (!(termArray1 == null ? termArray2 == null : Arrays.equals(termArray1,
			  termArray2))) {
	        return false;
	      }
	    }
		
	    return true;
	  }

}
