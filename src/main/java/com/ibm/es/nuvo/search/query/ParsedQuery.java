/*
 * Holds the result of parsing one query string: the Lucene query, plus side data gathered during
 * parsing. That side data is filter terms, terms for quicklinks, spelling candidates, removed
 * stopwords, added synonyms, the set of queried fields, an early-termination indicator and an
 * optional scalar filter. The list getters hand out the live collections, so parsing code fills
 * them by adding to the returned lists rather than through setters. getHighlightedQuery builds a
 * second instance in which every field name gains the suffix "_highlighting". It rewrites the
 * query tree recursively through addHighlightingSuffix, so each supported query type is rebuilt
 * against the highlighting fields with its boost and options kept.
 */
package com.ibm.es.nuvo.search.query;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FuzzyQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.WildcardQuery;

public class ParsedQuery {

  private static final String copyright =
        "Example Confidential OCO Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";

  private static String s_className = ParsedQuery.class.getName();
  private final static Logger s_logger = Logger.getLogger(s_className); 

	/**
	 * The raw text given to the constructor; it never changes afterwards and is carried unchanged
	 * into highlighting copies.
	 */
	private String  queryString;
	/**
	 * Null until setQuery is called; getHighlightedQuery then leaves the copy's query null as
	 * well.
	 */
	private Query        query;
	private List<Term>   filterTerms;
	private List<Term>   termsForQuicklinks;
	private List<SpellSuggestionCandidate> spellCandidates;
	private List<Term>   removedStopwords;
	private List<String> addedSynonyms;
	/**
	 * A set, so adding the same field name twice keeps a single entry.
	 */
	private Set<String>  queryFields;
	private EarlyTerminationIndicator earlyTerminationIndicator;
	
	/**
	 * Optional Lucene filter; null means none has been set.
	 */
	private Filter scalarFilteredTerms = null;

	/**
	 * Null unless set through the setter or by getHighlightedQuery, which stores the very set it
	 * was passed.
	 */
	public Set<String> getQueryFieldsForHighlighting() {
		return queryFieldsForHighlighting;
	}

	public void setQueryFieldsForHighlighting(Set<String> queryFieldsForHighlighting) {
		this.queryFieldsForHighlighting = queryFieldsForHighlighting;
	}

	private Set<String>  queryFieldsForHighlighting;


  /**
   * Every list and the field set start empty and the indicator starts as a fresh instance, so a
   * new object's getters never return null; only the query, the scalar filter and the highlighting
   * field set start null.
   */
  public ParsedQuery(String queryString) {
  	
      this.queryString = queryString;
      this.query = null;
      this.filterTerms = new ArrayList<Term>();
      this.termsForQuicklinks = new ArrayList<Term>();
      this.spellCandidates = new ArrayList<SpellSuggestionCandidate>();
      this.removedStopwords = new ArrayList<Term>();
      this.addedSynonyms = new ArrayList<String>();
      this.queryFields = new HashSet<String>();
      this.earlyTerminationIndicator = new EarlyTerminationIndicator();
  }

  /**
   * Returns the live list, not a copy; adding to it changes this object.
   */
  public List<Term> getFilterTerms() {
      return filterTerms;
  }

  public List<Term> getTermsForQuicklinks() {
      return this.termsForQuicklinks;
  }

  public List<SpellSuggestionCandidate> getSpellSuggestionCandidates() {
      return this.spellCandidates;
  }


  public Query getQuery() {
      return this.query;
  }

  public void setQuery(Query query) {
      this.query = query;
  }
   
  public String getQueryString() {
      return this.queryString;
  }
  
  public List<Term> getRemovedStopwords() {
      return this.removedStopwords;
  }
  
  public List<String> getAddedSynonyms() {
      return this.addedSynonyms;
  }
  public void addQueryField(String fieldName){
  	queryFields.add(fieldName);
  }
  
  /**
   * Copies the set into a new array on each call; element order follows HashSet iteration, not
   * insertion order.
   */
  public String[] getQueryFields() {
      return queryFields.toArray(new String[0]);
  }
  
  public EarlyTerminationIndicator getEarlyTerminationIndicator(){
    return earlyTerminationIndicator;
  }
  
  /**
   * Writes a multi-line summary to the given stream, relying on each element's toString; the field
   * set is printed directly, the other parts through their getters.
   */
  public void print(PrintStream out) { 
      out.println (getQueryString() + ": "); 
      out.println ("  query     = " + getQuery());
      out.println ("  fields    = " + queryFields);
      out.println ("  strings   = " + getTermsForQuicklinks());
      out.println ("  filters   = " + getFilterTerms());
      out.println ("  spelling  = " + getSpellSuggestionCandidates());
      out.println ("  synonyms  = " + getAddedSynonyms());
      out.println ("  stopwords = " + getRemovedStopwords());
  }
    
  
  public void  setScalarFilterTerms(Filter filterTerms){
	  this.scalarFilteredTerms = filterTerms;
  }

  public Filter  getScalarFilterTerms(){
	  return this.scalarFilteredTerms;
  }
  

  /**
   * Builds a new ParsedQuery over the same query string in which each term and field name carries
   * the "_highlighting" suffix. For example, a filter term on field "title" with text "java"
   * becomes field "title_highlighting" with text "java". Synonym strings are copied unchanged, the
   * scalar filter is shared, and spelling candidates are rebuilt against suffixed fields. The
   * query is rewritten last, so an unsupported query type raises an Exception and no copy is
   * returned.
   */
  public ParsedQuery getHighlightedQuery(Set<String> queryFieldsForHighlighting) throws Exception
  {
	  ParsedQuery newObj = new ParsedQuery(queryString);
	  
	  // Stored as given, not copied, so the caller's set is shared with the new object.
	  newObj.queryFieldsForHighlighting = queryFieldsForHighlighting;

	  //Set new objects' class members accordingly:
	  //Filter Terms:
	newObj.filterTerms = copyAndAddSuffixToTermList(filterTerms);

	  //Quicklink Terms:
	  newObj.termsForQuicklinks = copyAndAddSuffixToTermList(termsForQuicklinks);

	  //Removed Stopwords:
	newObj.removedStopwords = copyAndAddSuffixToTermList(removedStopwords);

	  //Added Synonyms:
	  if (addedSynonyms != null) newObj.addedSynonyms = (List) ((ArrayList) addedSynonyms).clone();
	  
	  //Query Fields:
	if (queryFields != null) 
	{
		// Replaces the empty set made by the constructor; each field is re-added with the suffix,
		// so "body" becomes "body_highlighting".
		newObj.queryFields= new HashSet<String>();
		for (String field : queryFields)
		{
			newObj.addQueryField(addSuffix(field));
		}
	}
	
	//EarlyTerminationIndicator:
      newObj.earlyTerminationIndicator  = new EarlyTerminationIndicator();
	// Copies the indicator's current value into a fresh instance, so later changes to one
	// indicator do not reach the other.
	newObj.earlyTerminationIndicator.set(earlyTerminationIndicator.indicator);
	  
	  //Spelling suggestions:
	  if (spellCandidates != null)
	  {
		  for (SpellSuggestionCandidate sc : spellCandidates)
		  {
			  // The copy's spelling list is the empty one from the constructor, so rebuilt
			  // candidates keep the original order.
			  newObj.spellCandidates.add(getHighlightedSpellCandidate(sc));
		  }
	  }
	  
	  //Scalar Filtered Terms (shared with the original, not copied):
	  if (scalarFilteredTerms != null)
	  {
		  // The same Filter instance ends up referenced by both objects.
		  newObj.scalarFilteredTerms = scalarFilteredTerms;
	  }
	  
    //ParsedQuery Object:
    if (query != null) newObj.query = addHighlightingSuffix(query);
    
	  return newObj;
  }
  

  
  /**
   * A null list yields null, which then replaces the copy's list. Otherwise a new list of the same
   * length and order is built, with null entries kept as null.
   */
  private List<Term> copyAndAddSuffixToTermList(List<Term> list)
  {
	  if (list == null) return null;
	  
	  List<Term> newList = new ArrayList<Term>();
	  for (Term term : list)
	  {
		  newList.add(getHighlightedTerm(term));
	  }
	  
	  return newList;
  }
  
  /**
   * Keeps the term text and changes only the field; a null term gives null.
   */
  private Term getHighlightedTerm(Term oldTerm)
  {  	  
	  if (oldTerm != null)
	  {
    	String   newField = addSuffix(oldTerm.field());
		  return new Term(newField,oldTerm.text());
	  }
	  
	  return null;
  }

  /**
   * Null stays null, so absent field names pass through without failing.
   */
  private String addSuffix(String s)
  {
  	if (s == null) return null;
  	String newField = s + "_highlighting"; // The field that is used for highlighting for field f
  										   // is called "f_highlighting"
  	return newField;
  }
  
	  /**
	   * Every term is moved to the candidate's own field plus the suffix, whatever field it had
	   * before. Null entries stay null, and a term query with no term is copied with null text.
	   */
	  private SpellSuggestionCandidate getHighlightedSpellCandidate(SpellSuggestionCandidate oldSC)
	  {
		  	String newField = addSuffix(oldSC.field());    	      
	      	ExtendedTermQuery[] oldTerms = oldSC.getTerms();
		  	ExtendedTermQuery[] newTerms = new ExtendedTermQuery[oldTerms.length];
		  	
		  	for (int i=0; i<oldTerms.length; i++)
		  	{
		  		if (oldTerms[i] != null)
		  		{
		  			newTerms[i] = oldTerms[i].copy(newField, (oldTerms[i].getTerm() != null ? oldTerms[i].getTerm().text() : null)); 
		  		}
		  		else newTerms[i] = null;
		  	}
		  	
		  	return new SpellSuggestionCandidate(newField, newTerms);
	  }
	  
	  /**
	   * Recursively rebuilds a query tree against the highlighting fields. Each branch creates a
	   * new query of the same concrete type, moves its field or fields to the suffixed name and
	   * copies the boost and type-specific settings. Subtypes are tested before their parents, so
	   * an ExtendedTermQuery is not turned into a plain TermQuery. A null query, or a type no
	   * branch handles, raises an Exception.
	   */
	  private Query addHighlightingSuffix(Query query) throws Exception
	  {	  
		if (query != null) 
		{ 
			// Markup queries are not rewritten; they are replaced by a DummyQuery built from their
			// class name.
			if (  (query instanceof com.ibm.es.nuvo.ilel.markup.query.MarkupBooleanQuery)
			   || (query instanceof com.ibm.es.nuvo.ilel.markup.query.MarkupLeafQuery) ) 
			{
        //Safety to never go forward when there is markup
        return new DummyQuery(query.getClass().getName());
      }

      if (query instanceof org.apache.lucene.search.BooleanQuery)
			{
				BooleanQuery oldQ = (BooleanQuery) query;
				// The coord flag is passed to the constructor to keep scoring the same. Each
				// clause is rewritten recursively and keeps its Occur, so a MUST clause stays
				// MUST.
				BooleanQuery newQ = new BooleanQuery(oldQ.isCoordDisabled());
				
				BooleanClause[] clauses = oldQ.getClauses();
				for (int i=0; i<clauses.length; i++)
				{
					BooleanClause bc = clauses[i];
					newQ.add(new BooleanClause(addHighlightingSuffix(bc.getQuery()), bc.getOccur()));
				}
				
				newQ.setBoost(query.getBoost());
				// The minimum should-match count is carried over, so the copy accepts the same
				// combinations of optional clauses.
				newQ.setMinimumNumberShouldMatch(oldQ.getMinimumNumberShouldMatch());
				
				return newQ;
			}
			else
			if (query instanceof org.apache.lucene.search.TermQuery)
			{
				// Checked before the plain TermQuery path so the extended subtype and its extra
				// state survive through its own copy method.
				if (query instanceof com.ibm.es.nuvo.search.query.ExtendedTermQuery)
				{
					ExtendedTermQuery oldQ = (ExtendedTermQuery) query;
					Term   trm = oldQ.getTerm();
					// A missing term yields a null field, and null text, passed to copy.
					String fld = trm != null ? trm.field() : null;
					String newField = addSuffix(fld);
					
					return oldQ.copy(newField, (trm != null ? trm.text() : null));
				}
				else
				{
					TermQuery newQ = new TermQuery(getHighlightedTerm(((TermQuery) query).getTerm()));
					newQ.setBoost(((TermQuery) query).getBoost());
					return newQ;
				}
			}
			else
			if (query instanceof org.apache.lucene.search.MultiTermQuery)
			{
				// Of the MultiTermQuery subtypes, only fuzzy, range and wildcard queries are
				// handled; any other falls through to the unsupported-type exception.
				if (query instanceof org.apache.lucene.search.FuzzyQuery)
				{
					// NoLemmaFuzzyQuery is rebuilt as itself, so lemma-free matching is kept;
					// minimum similarity and prefix length are copied in both cases.
					boolean noLemma = query instanceof NoLemmaFuzzyQuery;
					FuzzyQuery oldQ = noLemma ? (NoLemmaFuzzyQuery) query : (FuzzyQuery) query;
					FuzzyQuery newQ;
					if (noLemma)
					{
						newQ = new NoLemmaFuzzyQuery(getHighlightedTerm(oldQ.getTerm()),
										             oldQ.getMinSimilarity(),
										             oldQ.getPrefixLength());  					    
					}
					else
					{
						newQ = new FuzzyQuery(getHighlightedTerm(oldQ.getTerm()),
								              oldQ.getMinSimilarity(),
								              oldQ.getPrefixLength());
					}  					
			
					newQ.setBoost(oldQ.getBoost());
  				
					return newQ;
				}
				else
				if (query instanceof org.apache.lucene.search.TermRangeQuery)
				{
					TermRangeQuery oldQ = (TermRangeQuery) query; 					
					String  newField 	   = addSuffix(oldQ.getField());
					// Both bounds and both inclusive flags are copied unchanged; only the field
					// receives the suffix.
					String  newLowerTerm = oldQ.getLowerTerm();
					String  newUpperTerm = oldQ.getUpperTerm();
  					
					boolean noLemma = query instanceof NoLemmaRangeQuery;
					TermRangeQuery newQ;
  					if (noLemma)
  					{
  						newQ = new NoLemmaRangeQuery(newField, newLowerTerm, newUpperTerm, oldQ.includesLower(), oldQ.includesUpper());
  					}
  					else
  					{
  						newQ = new TermRangeQuery(newField, newLowerTerm, newUpperTerm, oldQ.includesLower(), oldQ.includesUpper());
  					}
  					
  					newQ.setBoost(oldQ.getBoost());

					return newQ;
				}
				else
				if (query instanceof org.apache.lucene.search.WildcardQuery)
				{	
           // Same pattern as the fuzzy branch: a NoLemmaWildcardQuery stays that subtype and only
           // the term's field changes.
           boolean noLemma = query instanceof NoLemmaWildcardQuery;
           WildcardQuery newQ;
           if (noLemma)
  				   newQ = new NoLemmaWildcardQuery(getHighlightedTerm(((NoLemmaWildcardQuery) query).getTerm()));
           else
           		newQ = new WildcardQuery(getHighlightedTerm(((WildcardQuery) query).getTerm()));
  					
					newQ.setBoost(query.getBoost());  				

					return newQ;
				}
			}
			else
			if (query instanceof org.apache.lucene.search.MultiPhraseQuery)
			{
				MultiPhraseQuery oldQ = (MultiPhraseQuery) query;
				MultiPhraseQuery newQ = new MultiPhraseQuery();
				
				List<Term[]> oldTerms  = oldQ.getTermArrays();
				int[]        oldPositions = oldQ.getPositions();
				// Explicit positions are reused only when there is exactly one per term array. For
				// example, three arrays with positions [0, 2, 3] keep their gap at 1. Otherwise
				// the arrays are added without positions and MultiPhraseQuery assigns them itself.
				boolean usePositions = ((oldPositions != null) && (oldPositions.length == oldTerms.size()));
				
				for (int i=0; i<oldTerms.size(); i++)
				{
					Term[] oldTermArray = oldTerms.get(i);
					Term[] newTermArray = new Term[oldTermArray.length];
								
					for (int j=0; j<oldTermArray.length; j++)
					{
						newTermArray[j] = getHighlightedTerm(oldTermArray[j]);						
					}
					
					if (usePositions) newQ.add(newTermArray, oldPositions[i]);
					else              newQ.add(newTermArray);
				}
				
				// Slop and boost are copied so phrase distance and weighting match the original.
				newQ.setSlop(oldQ.getSlop());
				newQ.setBoost(query.getBoost());
				
				return newQ;

			}
			else
			if (query instanceof com.ibm.es.nuvo.search.query.NegatedQuery)
			{
				// The wrapped query is rewritten recursively and wrapped in a new NegatedQuery.
				NegatedQuery newQ = new NegatedQuery(addHighlightingSuffix(((NegatedQuery)query).getQuery()));
				newQ.setBoost(query.getBoost());			  
				return newQ;
			}
			else
			if (query instanceof org.apache.lucene.search.MatchAllDocsQuery)
			{
				// Has no field, so only the boost needs copying.
				MatchAllDocsQuery newQ = new MatchAllDocsQuery();
				
				newQ.setBoost(query.getBoost());			  
				return newQ;
				
			}  
			else
				if (query instanceof com.ibm.es.nuvo.search.query.MatchNoDocsQuery)
				{
					MatchNoDocsQuery newQ = new MatchNoDocsQuery();

					newQ.setBoost(query.getBoost());			  
					return newQ;

				}  
			else
				if (query instanceof com.ibm.es.nuvo.search.query.WildcardPhraseQuery)
				{
					WildcardPhraseQuery oldQ = (WildcardPhraseQuery) query;
					
					// The inner phrase is rewritten through the MultiPhraseQuery branch and cast
					// back. The entry list is rebuilt with suffixed terms, keeping each entry's
					// position and wildcard value.
					MultiPhraseQuery newPhrase = (MultiPhraseQuery) addHighlightingSuffix(oldQ.getPhrase());

					ArrayList<WildcardPhraseQuery.Entry> oldEntries = oldQ.getEnteries();
					ArrayList<WildcardPhraseQuery.Entry> newEntries = new ArrayList<WildcardPhraseQuery.Entry>(oldEntries.size());
					
					Term[] oldTerms, newTerms;
					for (int i=0; i<oldEntries.size(); i++)
					{
						WildcardPhraseQuery.Entry entry = oldEntries.get(i);
						oldTerms    = entry.getTerms();
						newTerms    = new Term[oldTerms.length];
						
						for (int j=0; j<oldTerms.length; j++)
							newTerms[j] = getHighlightedTerm(oldTerms[j]);
						
						// Inserting at index i into a list that already holds i entries is an
						// append, so entry order is preserved.
						newEntries.add(i, new WildcardPhraseQuery.Entry(newTerms, entry.getPosition(), entry.getWild()));
					}
					
					return oldQ.copy(newPhrase, newEntries);
				}
      	
			//Unsupported query type
			throw new Exception ("Got an unsupported query type when parsing the Highlighted query (inside addHighlightingSuffix). Unsupported Query type is: " + query.getClass().getName());
       
		}	        
		else
		{
			throw new Exception("Got a null query (inside addHighlightingSuffix)");
  		} 
	  }
	  
  
  
  
  
  /**
   * Dumps every field to standard output between separator lines, including the scalar filter and
   * highlighting field set, each of which prints as "null" when unset.
   */
  public void printState(){
	  System.out.println("#########################################################################################");
	  System.out.println("  queryString = " 		   + queryString);
	  System.out.println("  query = " 				   + getQuery());
	  System.out.println("  filterTerms = "   	   + getFilterTerms());
	  System.out.println("  termsForQuiclinks = " 	   + getTermsForQuicklinks());
	  System.out.println("  spellCandidates = " 	   + getSpellSuggestionCandidates());
	  System.out.println("  removedStopwords = " 	   + getRemovedStopwords());
	  System.out.println("  addedSynonyms = " 	       + getAddedSynonyms());
	  System.out.println("  queryFields = " 		   + Arrays.toString(getQueryFields()).toString());
	  System.out.println("  earlyTerminationIndicator = " + this.earlyTerminationIndicator.indicator);
	  System.out.println("  scalarFilteredTerms = " + (scalarFilteredTerms != null ? scalarFilteredTerms.toString() : "null" ) );
	  System.out.println("  queryFieldsForHighlighting = " + (queryFieldsForHighlighting != null ? queryFieldsForHighlighting : "null" ) );
	  System.out.println("#########################################################################################");
  }
}
