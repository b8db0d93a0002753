/*
 * Builds a phrase query in which some positions may hold wildcard patterns. Plain alternatives go
 * straight into an inner MultiPhraseQuery until the first wildcard that is not purely '*'/'?'
 * arrives. From then on every addition is queued as an Entry with its position.
 * rewrite(IndexReader) expands each queued pattern to the index terms it matches, adds every entry
 * to the inner phrase in order, and returns that phrase's rewrite; a pattern with no matches
 * yields MatchNoDocsQuery. currentPos is shared by both paths: pure wildcards skip a position,
 * punctuation steps back one and sentence breaks jump ten.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.es.nuvo.inyo.util.InyoConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.WildcardTermEnum;
import org.apache.lucene.util.ToStringUtils;

public class WildcardPhraseQuery extends Query {

private static final String copyright = "Contoso Confidential " +
       "OCO Source Materials " +
       "© Copyright Contoso Ltd. 2006, 2012.  " +
       "  US Government Users Restricted Rights - Use, duplication " +
       "or disclosure restricted by GSA ADP Schedule Contract " +
       "with Contoso Ltd.";
	private static final long serialVersionUID = 1L;


	/**
	 * The result shares the given phrase and entries list with the caller rather than copying
	 * them.
	 */
	public WildcardPhraseQuery copy(MultiPhraseQuery query,ArrayList<Entry> entries){
		WildcardPhraseQuery res = new WildcardPhraseQuery();
		
		res.setBoost(getBoost());
		res.addedToPhrase = addedToPhrase;
		res.currentPos = currentPos;
		res.phrase = query;
		res.entries = entries;
		return res;
		
	}
	
  public MultiPhraseQuery getPhrase() {
		return phrase;
	}

	public ArrayList<Entry> getEnteries() {
		return entries;
	}




/**
 * One phrase position: alternative terms at pos, or, when wild is set, a single pattern in
 * terms[0] that is expanded at rewrite time.
 */
static class Entry {
    
    Term[] terms;
    int pos;
    boolean wild;
    
    Entry(Term[] terms, int pos,boolean wild){
      this.terms = terms;
      this.pos = pos;
      this.wild = wild;
    }
    
    public int getPosition(){
      return pos;
    }
    
    public boolean getWild(){
      return wild;
    }
    
    public Term[] getTerms(){
      return terms;
    }
  }

  private MultiPhraseQuery phrase= new MultiPhraseQuery();
  private ArrayList<Entry> entries; // created only when wildcards are present

  
  /**
   * Number of add calls that went straight into the inner phrase.
   */
  int addedToPhrase = 0;
  /**
   * Position the next relative add will use.
   */
  int currentPos = 0;
  
  public void setSlop(int s) { phrase.setSlop(s); }  

  /**
   * A query holding only pure wildcards still counts as empty, because those never create entries.
   */
  public boolean isEmpty() { return addedToPhrase == 0 && entries==null; }
  
  /** Adds alternative terms at the next position in the phrase. */
  public void add(Term[] terms) { add(terms, currentPos); }

  /** Adds alternative terms at the given position in the phrase. Any of the terms
   * may match.
   */
  public void add(Term[] terms, int pos) {
    // Once a wildcard has created the entries list, later terms are queued behind it so that
    // everything reaches the phrase in call order after expansion.
    if(entries==null){
      phrase.add(terms,pos);
      addedToPhrase++;
    }
    else{
      entries.add(new Entry(terms,pos,false));
    }
    currentPos++;
    
  }

  public void addWildcard(Term term){
    if(isPureWildcard(term)) {
      currentPos++; // "smith * carpenter" -> "smith WILDCARDCHAR carpenter"
      return;
    }
    if(entries==null)entries = new ArrayList<Entry>();
    entries.add(new Entry(new Term[]{term},currentPos,true));
    currentPos++;
  }
  
  public static boolean isPureWildcard(Term term){
    return isPureWildcard(term.text());
  }

  /**
   * True only for text made of '*' characters plus at most one '?', with at least one '*'. For
   * example "*" and "*?*" are true, while "??", "?", "a*" and "" are false.
   */
  public static boolean isPureWildcard(String text){
    boolean hasStar = false;
    boolean hasMark = false; 
    for(int i=0; i<text.length(); ++i){
      switch(text.charAt(i)){
      case '*': 
        hasStar = true;
        break;
      case '?':
        if(hasMark) {
          return false;
        }
        else{
          hasMark = true;
        }
        break;
      default:
        return false;
      }
    }
    return hasStar;
  }
  
  static Term[] dummyTerms = new Term[0];
  
  /**
   * Entries are created only by addWildcard, so with nothing added directly and one entry, that
   * entry is the lone wildcard and a plain wildcard query replaces the phrase.
   */
  public Query rewrite(){
    if(entries==null) return phrase;
    if(addedToPhrase == 0 && entries.size()==1){
      return new NoLemmaWildcardQuery(entries.get(0).terms[0]);
    }
    return this;
  }
  
  public Query rewrite(IndexReader reader) throws IOException {
    if(entries!=null){
      for(int i =0; i<entries.size(); ++i){
        Entry entry = entries.get(i);
        Term[] terms = entry.terms;
      if(entry.wild){
          terms = expandWildcard(reader,terms[0]);
          if(terms.length == 0){
            // A position whose pattern matches no index term can never be filled, so no document
            // can match.
            return new MatchNoDocsQuery();
          }
        }
        // Position -1 appends after the phrase's last position; any other value places the terms
        // exactly there.
        if(entry.pos == -1){ // relative position
          phrase.add(terms);
        }
        else{ // absolute
          phrase.add(terms,entry.pos);
        }
      }
    }
    // Entries are now in the phrase; dropping them keeps a second rewrite from adding them again.
    entries = null; // for second rewrite
    phrase.setBoost(getBoost());
    return phrase.rewrite(reader);
  }

  Term[] expandWildcard(IndexReader reader, Term term) throws IOException{
    
    ArrayList<Term> expansions = new ArrayList<Term>();
    
    // The enumerator starts on its first match, so term() is read before next(); a null term means
    // no match.
    NoLemmaTermEnum enumerator = new NoLemmaTermEnum(new WildcardTermEnum(reader, term));
    
    try {
      do {
        Term t = enumerator.term();
        if (t != null) {
        	
          // skip expansions that consist of a single special character
          String text = t.text();
          if (text.length() == 1 && InyoConstants.specialCharacterList.contains(text)) {
        	  // In a do-while, continue still runs next(), so skipping does not stall the loop.
        	  continue;
          } 

          
          expansions.add(t);
        }
      } while (enumerator.next());
    } finally {
      enumerator.close();
    }

    return expansions.toArray(dummyTerms);
  }

  /**
   * Example: phrase "smith", a queued wildcard carp* and queued jones, slop 2, same field, give
   * "smith"!"carp*[W] jones"~2 followed by the boost suffix. The field is read from the first
   * entry's first term.
   */
  public final String toString(String f) {
    if(entries==null)return phrase.toString(f);
	    StringBuffer buffer = new StringBuffer();
	    
	    String field = entries.get(0).terms[0].field();
	    
	    if (!field.equals(f)) {
	      buffer.append(field);
	      buffer.append(":");
	    }

	    if(addedToPhrase>0){
	      buffer.append(phrase.toString(field));
	      buffer.append("!");
	    }
      buffer.append("\"");
	    
      
      Iterator<Entry> i = entries.iterator();
      while(i.hasNext()){
      Entry entry = i.next();
      Term[] terms = entry.terms;
      if (terms.length > 1) {
        buffer.append("(");
        for (int j = 0; j < terms.length; j++) {
          buffer.append(terms[j].text());
          if (j < terms.length-1)
            buffer.append(" ");
        }
        buffer.append(")");
      } else {
        buffer.append(terms[0].text());
        if(entry.wild){
          buffer.append("[W]");
        }
      }
      
      if (i.hasNext())
          buffer.append(" ");
      }
    
    buffer.append("\"");
    
    if (phrase.getSlop() != 0) {
      buffer.append("~");
      buffer.append(phrase.getSlop());
    }

    buffer.append(ToStringUtils.boost(getBoost()));

    return buffer.toString();
  }

  public void addSentenceBreak(){
    // Moves later terms ten positions further on, so a phrase match needs a slop of about that
    // size to span the break.
    currentPos += 10; 
  }

  /**
   * Punctuation takes the position of the term before it by stepping back one; at position 0 there
   * is nothing to step back to.
   */
  public void add(Term term,boolean isPunctuation ){
    if(isPunctuation && currentPos > 0){
      currentPos--;
    }
    add(new Term[]{term});
  }

  public void add(Term[] terms,boolean isPunctuation){
    if(isPunctuation && currentPos > 0){
      currentPos--;
    }
    add(terms);
  }

  
}
