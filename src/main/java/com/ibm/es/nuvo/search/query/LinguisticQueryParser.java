/*
 * Turns a user query string into a Lucene Query. The inherited grammar parser calls back into the
 * get*Query hooks here, which normalize field names, record queried fields, tokenize text through
 * a pooled tokenizer and build phrase, wildcard, fuzzy and range queries. getBooleanQuery first
 * collects spell-suggestion candidates, then expands synonyms from per-language synonym indexes
 * and assembles the clauses. parse then runs a post-processing pass that drops stopwords only when
 * enough query remains, adds lemma variants, and wraps the result with the seed constraint and an
 * early-termination timeout. Every hook writes into parsedQuery, so parsing goes through
 * parseAndExtract, which creates it; the language-to-synonym-searcher cache is static and shared
 * by all instances.
 */
package com.ibm.es.nuvo.search.query;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.GlobalSystem;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.configuration.ConfigurationManager;
import com.ibm.es.nuvo.ilel.markup.query.MarkupContainsQuery;
import com.ibm.es.nuvo.ilel.markup.xmlpath.XMLPathQueryParser;
import com.ibm.es.nuvo.normalizer.FieldNormalizer;
import com.ibm.es.nuvo.normalizer.LanguageNormalizer;
import com.ibm.es.nuvo.normalizer.MimetypeNormalizer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBuffer;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType1;
import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType2;
import com.ibm.es.nuvo.search.SearcherFactory;
import com.ibm.es.nuvo.synonym.index.SynonymIndexSearcher;
import com.ibm.es.nuvo.tokenizer.Tokenizer;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerPool;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.SimpleAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MultiPhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermsFilter;
import org.apache.lucene.util.Version;

public class LinguisticQueryParser extends com.ibm.es.nuvo.search.query.parser.QueryParser
{
	   /**
	    * The copyright information.
	    */
	   private static final String copyright = "Northwind Confidential OCO Source Materials © Copyright " +
	                                           "Northwind Ltd. 2006, 2012.   " +
	                                           "US Government Users Restricted Rights - " +
	                                           "Use, duplication or disclosure restricted by " +
	                                           "GSA ADP Schedule Contract with Northwind Ltd.";
	
	/**
	 * Define the class name.
	 */
	private static String s_className = LinguisticQueryParser.class.getName();

	/**
	 * Define the logger.
	 */
	private static final Logger s_logger = Logger.getLogger(s_className);
	/*
	 * Flag to tag whether XML queries are used
	 */
	private boolean isXml = false;
        
    /**
     * Cache of synonym searchers keyed by language code, shared by every parser instance.
     * getSearcher fills it lazily with searchers over non-empty dictionary indexes, and
     * removeLanguageSynonyms evicts an entry so the next lookup reopens it from disk.
     */
    private static Hashtable<String, SynonymIndexSearcher> languagesSynonymIndexSearchers = new Hashtable<String, SynonymIndexSearcher>();
	
    /**
     * Per-parse settings shared by the hooks: the tokenizer pool and collection id used to
     * tokenize and read collection configuration, an optional fixed synonym searcher, the query
     * properties and the query language. extract overwrites the properties and the language on
     * each call.
     */
    public static class Options {
    	              
		private TokenizerPool tokenizerPool;
		
		private String collectionId;

		private SynonymIndexSearcher synonymIndexSearcher; 
		
		private Properties queryProperties;

		private String queryLanguage;

		public String getCollectionId() {
			return collectionId;
		}
		
		
		public TokenizerPool getTokenizerPool() { 
			return tokenizerPool; 
		}
		
		public SynonymIndexSearcher getSynonymIndexSearcher() { 
			return synonymIndexSearcher; 
		}
		
		public Properties getQueryProperties() {
			return queryProperties;
		}
		
		public String getQueryLanguage(){
			return queryLanguage;
		}
				
		public void setCollectionId(String id) {
			collectionId = id;
		}
		
		public void setTokenizerPool(TokenizerPool tokenizerPool) {
			this.tokenizerPool = tokenizerPool;
		}
		
		public void setSynonymIndexSearcher(SynonymIndexSearcher synonymIndexSearcher) { 
			this.synonymIndexSearcher = synonymIndexSearcher; 
		}
		
		public void setQueryProperties(Properties queryProperties) {
			this.queryProperties = queryProperties;
		}

		public void setQueryLanguage(String queryLanguage) {
			this.queryLanguage = queryLanguage;
		}

		/**
		 * Builds the settings for a nested XPath parse. The pool, synonym searcher, collection and
		 * language are shared with this instance. The properties are cloned, so the edits below
		 * leave the caller's properties untouched; query properties must already be set, because a
		 * null value makes the clone call fail.
		 */
		public Options cloneForXPath() {
			Options options = new Options();
			
			options.setCollectionId(getCollectionId());
			options.setTokenizerPool(getTokenizerPool());
			options.setSynonymIndexSearcher(getSynonymIndexSearcher());
			options.setQueryLanguage(getQueryLanguage());
			
			// Disable timeout, filters and summarization for the copy
			Properties newProperties = (Properties) getQueryProperties().clone();
    		// The explicit "0" matters in extract: it parses to 0, not the -1 sentinel, so the
    		// collection default timeout is not loaded, and parse wraps only when the timeout is
    		// above 0, so no EarlyTerminationQuery is added.
    		newProperties.setProperty("earlyTerminationTimeout", "0");
    		// With both filter properties removed, extract passes null to setSeedConstraint and
    		// setScalarConstraint, which clears any constraint carried over from an earlier parse.
    		newProperties.remove("scalarFilter");
    		newProperties.remove("seedFilter");
    		newProperties.setProperty("disableSummarizer", Boolean.toString(true));
			options.setQueryProperties(newProperties);
			
			return options;
		}
    		
    }
    
	/**
	 * Settings of this parser instance. Hooks read the tokenizer pool, collection id and synonym
	 * searcher from here while a query is being parsed.
	 */
	private Options options = new Options();

	/**
	 * Analyzer handed to the superclass constructor. Field text in this class is tokenized by the
	 * pooled tokenizer in getFieldQuery instead.
	 */
	private static Analyzer dummyAnalyzer = new SimpleAnalyzer(Version.LUCENE_30);

	/**
	 * Must be true for the multi-language parseAndExtract; otherwise that method throws a
	 * wrong-state error.
	 */
	private boolean enableQueryLanguageExpansion;

	/**
	 * Result holder, replaced on each parseAndExtract call. The hooks add queried fields, added
	 * synonyms, removed stopwords, filter terms and spell-suggestion candidates to it, and parse
	 * hands it the scalar filter.
	 */
	private ParsedQuery parsedQuery;

	/**
	 * Per-field rules consulted throughout: whether a field is tokenized, case sensitive,
	 * lemmatized, a filter field, and which boost it gets.
	 */
	private QueryFieldConfiguration fieldConfig;
	
	/**
	 * When non-null, each hook appends "_highlighting" to any normalized field name not already in
	 * this set and adds the suffixed name. Example: field "title" not in the set means the query
	 * is built against "title_highlighting", and the set gains that name. Null leaves field names
	 * alone.
	 */
	private Set<String> queryFieldsForHighlighting;

	public Set<String> getQueryFieldsForHighlighting() {
		return queryFieldsForHighlighting;
	}
	
	public void setQueryFieldsForHighlighting(Set<String> queryFieldsForHighlighting) {
		this.queryFieldsForHighlighting = queryFieldsForHighlighting;
	}
	
	/**
	 * When non-null, the hooks add "<field>_highlighting" for fields not yet present. They check
	 * the field name as it stands after the highlighting step above. Unlike that set, this one
	 * never changes which field the query is built on.
	 */
	private Set<String> highlightedFieldsForOptimization = null;
	
	public Set<String> getHighligghtingOptimization() {
		return highlightedFieldsForOptimization;
	}

	public void setHighligghtingOptimization(Set<String> highlightedFieldsForOptimization) {
		this.highlightedFieldsForOptimization = highlightedFieldsForOptimization;
	}
	
	
	private boolean isFilterTerm(Term term) {
		return fieldConfig.isFilter(term.field());
	}
	
	/**
	 * Untokenized fields count as exact, so mustLemmatize and findLexicalAffinities skip their
	 * terms.
	 */
	private boolean isExactTerm(Term term) {
		return ! fieldConfig.isTokenized(term.field());		
	}

	
	
	public boolean getIsXml() {
		return this.isXml;
	}
	
	/**
	 * Without a configured boost the query keeps its default boost.
	 */
	private void setFieldBoost(String field, Query query) {

		Float boost = fieldConfig.getFieldBoost(field);

		if (boost != null) {
			query.setBoost(boost);
		}
	}

	/**
	 * Expansion limit for query processing
	 */
	private static int QUERY_EXPANSION_LIMIT = BooleanQuery.getMaxClauseCount();
	
	/**
	 * Both expansion limits take the BooleanQuery clause limit once, at class load; later changes
	 * to that global limit are not picked up. The static setters below change the limits for every
	 * instance.
	 */
	private static  int RANGE_QUERY_EXPANSION_LIMIT = BooleanQuery.getMaxClauseCount(); 
	
	public static void setQueryExpansionLimit(int val) {
		QUERY_EXPANSION_LIMIT = val;
	}

	public static int getQueryExpansionLimit() {
		return QUERY_EXPANSION_LIMIT;
	}
	
	public static void setRangeQueryExpansionLimit(int val) {
		RANGE_QUERY_EXPANSION_LIMIT = val;
	}

	public static int getRangeQueryExpansionLimit() {
		return RANGE_QUERY_EXPANSION_LIMIT;
	}
		
	/**
	 * Defaults to true and persists across parses on the same instance. extract changes it only
	 * when the synonymExpansion property is present, and handleSingleTerm turns it off for an
	 * explicitly quoted single phrase.
	 */
	private boolean enableSynonymExpansion = true;
	// indicate whether it has been converted for xmlvals searching
	boolean m_isXmlContext = false;

	/**
	 * While set, getFieldQuery rejects any field other than _xmlvals and _plain with a parse
	 * error.
	 */
	public void setIsXmlContext(boolean m_isXmlContext) {
		this.m_isXmlContext = m_isXmlContext;
	}
	
	/**
	 * Read by getBooleanQuery before running expandSynonyms.
	 */
	public void setSynonymExpansionEnabled( boolean enable ) {		
		enableSynonymExpansion = enable; 
	}
	
	public boolean isSynonymExpansionEnabled() {
		return enableSynonymExpansion;
	}
	
	/**
	 * extract overwrites this value on every parse, so it only affects parsing started some other
	 * way.
	 */
	public void setQueryLanguage(String queryLanguages) {
		this.options.setQueryLanguage(queryLanguages);
	}
	
	/**
	 * Set SynonymSearcher
	 * @param synonymSearcher
	 */
	public void setSynonymSearcher(SynonymIndexSearcher synonymSearcher) {
		// A non-null searcher makes expandSynonyms use it alone and skip the per-language
		// dictionary lookup.
		this.options.setSynonymIndexSearcher(synonymSearcher);
	}
	
	/*
	 * Set URI constraint
	 * @param uri URIs separated by "##"
	 */
	void setScalarConstraint(String uri) {
		// A null uri clears the constraint, because the filter builder returns null for it.
		scalarConstraint = getScalarConstraintFilter(uri);
	}
	
	/**
	 * Builds a filter over the "uri" field. Example: "a##b" splits into "a" and "b", giving two
	 * uri terms; a TermsFilter admits documents that hold any of its terms.
	 */
	public static Filter getScalarConstraintFilter(String uri) {
	    
		if (uri == null) {		
			return null;
		}
		
		String [] terms = uri.split("##");
		
		TermsFilter filter = new TermsFilter();
		
		for(int i = 0; i< terms.length; ++i) {
		
			filter.addTerm(new  Term("uri",  terms[i]));
		}
	    
	    return filter;
	}
	
	/*
	 * Set seed constraint
	 * @param seed the seed to restrict the query to
	 */
	void setSeedConstraint(String seed) {
		// Cleared first, so a null seed removes a constraint left from an earlier parse.
		this.seedConstraint = null;
		
		if (seed == null) {
			return;
		}
		
		Query query = new  TermQuery(new Term("_seed", seed));
		
		// Zero boost so the constraint does not contribute to the score
		query.setBoost(0.0f);
		this.seedConstraint = query;
	}	
	
	
	/**
	 * Milliseconds are not assumed here; parse wraps the query only when this value is above 0.
	 * extract sets -1 as a sentinel and then falls back to the collection default.
	 */
	private long earlyTerminationTimeout = 0;
	
	/**
	 * Not added to the query itself; parse hands it to parsedQuery as scalar filter terms.
	 */
	private Filter scalarConstraint = null;
	
	/**
	 * Added by parse as an extra MUST clause with zero boost.
	 */
	private Query seedConstraint = null;

	public final static boolean debug = false;
	/**
	 * Parametric queries are not supported.
	 * @param field the field name.
	 * @param comp the comparison operator (=, <>, <, <=, >, >=).
	 * @param value the value.
	 * @return never returns normally.
	 * @throws ParseException always
	 */
	protected Query getParametricQuery(String field, CompareOperator comp,
										String value)
											throws ParseException
	{
		throw new ParseException("Parametric queries are not supported.");
	}

	/**
	 * Support text range queries
	 */
	protected Query getRangeQuery(String field, String part1, String part2,
			boolean inclusive) throws ParseException {

		// Range bounds are matched as typed text, with no lemmatization (NoLemmaRangeQuery).
		field = FieldNormalizer.normalize(field);

		if (queryFieldsForHighlighting != null && !queryFieldsForHighlighting.contains(field)) {
			field += "_highlighting";
			queryFieldsForHighlighting.add(field);
		}
		
		if (highlightedFieldsForOptimization != null && !highlightedFieldsForOptimization.contains(field)) {
			highlightedFieldsForOptimization.add(field + "_highlighting");
		}
		parsedQuery.addQueryField(field);

		// Case-insensitive fields fold both bounds with the same normalizer. The buffer is emptied
		// between them; without setLength(0), part2 would come out with part1 in front of it.
		if (!fieldConfig.isCaseSensitive(field)) {				
			NormalizedStringBuffer normalizer = new NormalizedStringBufferType2();
			part1 = normalizer.append(part1).toString();
			normalizer.setLength(0);
			part2 = normalizer.append(part2).toString();
		}

		// The single inclusive flag applies to both the lower and the upper bound.
		Query q = new NoLemmaRangeQuery(field, part1, part2, inclusive, inclusive);
		setFieldBoost(field, q);
		return q;
	}

	/**
	 * Support fuzzy queries
	 * Usage
	 * 
	 * Use the "~" operator to search for close spelling and similar
	 * terms.
	 */
	protected Query getFuzzyQuery(String field, String termStr,
									float minSimilarity) throws ParseException {

		field = FieldNormalizer.normalize(field);

		if (queryFieldsForHighlighting != null && !queryFieldsForHighlighting.contains(field)) {
			field += "_highlighting";
			queryFieldsForHighlighting.add(field);
		}	
		
		if (highlightedFieldsForOptimization != null && !highlightedFieldsForOptimization.contains(field)) {
			highlightedFieldsForOptimization.add(field + "_highlighting");
		}
		
		parsedQuery.addQueryField(field);
		
		if (!fieldConfig.isCaseSensitive(field)) {				
			NormalizedStringBuffer normalizer = new NormalizedStringBufferType2();
			termStr = normalizer.append(termStr).toString();
		}
		
		
		Query q = null;
		// Any failure while building the fuzzy query is rethrown as a ParseException with the
		// cause attached, so callers see only parse failures.
		try{
			q= new NoLemmaFuzzyQuery(new  Term(field, termStr), minSimilarity,
	                super.getFuzzyPrefixLength());
		}
		catch( Exception e) {
			ParseException pe = new ParseException();
			pe.initCause(e);
			throw pe;
		}
		
		setFieldBoost(field, q);
		return q;
	}

	
	/**
	 * Support wildcard queries
	 * Usage
	 * 
	 * The asterisk "*" and the question mark "?" are used to represent
	 * wildcards in the queries.
	 */
	protected Query getWildcardQuery(String field, String termStr)
										throws ParseException {

		field = FieldNormalizer.normalize(field);

		if (queryFieldsForHighlighting != null && !queryFieldsForHighlighting.contains(field)) {
			field += "_highlighting";
			queryFieldsForHighlighting.add(field);
		}

		if (highlightedFieldsForOptimization != null && !highlightedFieldsForOptimization.contains(field)) {
			highlightedFieldsForOptimization.add(field + "_highlighting");
		}

		// Untokenized fields get one wildcard term over the whole value. Tokenized fields pass the
		// text to getFieldQuery with no offsets and attached set to true, so the tokenizer splits
		// it like phrase text.
		if (!fieldConfig.isTokenized(field))
			return getUntokenizedWildcardQuery(field, termStr);
		
		// Tokenized variant
		return getFieldQuery(field, termStr, -1, -1, true);
		
	}

	private Query getUntokenizedWildcardQuery(String field, String termStr) {
		// A term made only of wildcards yields null, and the field is not recorded as queried.
		if (WildcardPhraseQuery.isPureWildcard(termStr)) {
			return null;
		}

		parsedQuery.addQueryField(field);	
		
		if (!fieldConfig.isCaseSensitive(field)) {				
			NormalizedStringBuffer normalizer = new NormalizedStringBufferType2();
			termStr = normalizer.append(termStr).toString();		
		}

		Query q = new NoLemmaWildcardQuery(new Term(field, termStr));
		setFieldBoost(field, q);
		return q;
	}
	
	/**
	 * Support prefix queries by appending a trailing "*" wildcard.
	 * <pre>
	 *   Millenium* 
	 * </pre>
	 */
	protected Query getPrefixQuery(String field, String termStr)
										throws ParseException {
		// Example: "Millen" becomes "Millen*" and follows the wildcard path above.
		return getWildcardQuery(field, termStr + '*');
	}

	/**
	 * Support phrase queries
	 * Usage
	 * A phrase is a group of words surrounded by double quotation marks
	 * such as "hello dolly".
	 * <pre>
	 *   "Software Engineer" word
	 * </pre>
	 */
	protected Query getFieldQuery(String field, String queryText,
			int start, int end, boolean attached) throws ParseException {

		field = FieldNormalizer.normalize(field);
		if (queryFieldsForHighlighting != null && !queryFieldsForHighlighting.contains(field)) {
			field += "_highlighting";
			queryFieldsForHighlighting.add(field);
		}

		if (highlightedFieldsForOptimization != null && !highlightedFieldsForOptimization.contains(field)) {
			highlightedFieldsForOptimization.add(field + "_highlighting");
		}

		if (!fieldConfig.isTokenized(field)) {
		
			// An untokenized value containing '*' or '?', such as "ab*", becomes a wildcard query
			// and skips tokenization.
			if (queryText.indexOf('*') >= 0 || queryText.indexOf('?') >= 0) {
				return getUntokenizedWildcardQuery(field, queryText);
			}
		}
		// Runs after the highlighting rename, so a renamed field never equals _xmlvals or _plain
		// while highlighting is on.
		if (m_isXmlContext && !field.equals("_xmlvals") && !field.equals("_plain") ) {
			// The text query in an XPath query shall be either embedded into another
			// field or parsed by the earlier stage
			Message msg = new Message(
					"P0030E.XML_QUERY_COLON_MUST_ESCAPED", field,
					queryText);
			ExtendedParseException ext = new ExtendedParseException(msg);
			throw ext;
		}
		
		parsedQuery.addQueryField(field);
		
		// The language field value goes through the language normalizer. For doctype, a recognized
		// MIME value is normalized and anything else is lowercased, so matching is
		// case-insensitive in both cases.
		if ("language".equals(field)) {
			queryText = LanguageNormalizer.normalize(queryText);
		} else if ("doctype".equals(field)) {
			String mimeType = MimetypeNormalizer.normalize(queryText);
			if (mimeType != null)
				queryText = mimeType;
			else
				queryText = queryText.toLowerCase();
		}		
		
		ArrayList<ExtendedTermQuery> terms = new ArrayList<ExtendedTermQuery>();
		QueryTokenizationHandler qtHandler = null;
				
		// Untokenized fields keep the whole text as one term, case-folded unless the field is case
		// sensitive, and carry the caller's offsets for spell-suggestion checks.
		if (!fieldConfig.isTokenized(field)) {
		
			if (!fieldConfig.isCaseSensitive(field)) {				
				NormalizedStringBuffer normalizer = new NormalizedStringBufferType2();
				queryText = normalizer.append(queryText).toString();
			}

			ExtendedTermQuery term = new ExtendedTermQuery(field, queryText); 
			term.setBegin(start);
			term.setEnd(end);

			terms.add(term);
		}
		else {
			Tokenizer tokenizer = null;
			
			try {
				// The tokenizer is borrowed per call and returned in the finally block, so the
				// pool gets it back even when tokenization throws. The collection configuration is
				// read on each call to decide whether punctuation is searchable.
				tokenizer = options.getTokenizerPool().acquire(options.getCollectionId());
				qtHandler = new QueryTokenizationHandler(field, start, terms,
			                fieldConfig.isLemmatized(field),CFG.Collection(new File(options.getCollectionId())).getEnablePunctuationSearch());

		
        		TokenizerProcessInput tpi = new TokenizerProcessInput(queryText,options.getQueryLanguage(),"en");
        		tokenizer.process(qtHandler, tpi);
		
			}
			catch (TokenizerException e) {
				ParseException pe = new ParseException("Tokenization of query term \"" + queryText + "\" failed. ");
				pe.initCause(e);
				throw pe;
			}
			finally {
				if (tokenizer!=null) {
					options.getTokenizerPool().release(tokenizer);
				}
			}
		}

		// Text that yields no tokens, for example only separators, gives null.
		if(terms.size() == 0) return null;
		
		EnhancedPhraseQuery phrase = new EnhancedPhraseQuery(terms, attached);
		
		// The handler exists only for tokenized fields; it supplies the underscore token that
		// postProcess later uses as a scoring bonus.
		if ( qtHandler!=null) {
		    phrase.setUnderScoreTerm(qtHandler.getUnderScoreToken());
		}
		setFieldBoost(field, phrase);
		return phrase;
	}

	/**
	 * Applies the slop to the phrase, or to each phrase clause of a MultiLanguageBooleanQuery;
	 * other query types are returned unchanged.
	 */
	@Override
	protected Query getFieldQuery(String field, String queryText, int slop, int start, int end, boolean attached)	throws ParseException {
		Query query = getFieldQuery(field, queryText, start, end, attached);
		if(query instanceof EnhancedPhraseQuery)
		{
			EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;
			phrase.setSlop(slop);
		}
		else if(query instanceof MultiLanguageBooleanQuery)
		{
			BooleanQuery phrase = (BooleanQuery)query;
			for(int i=0;i<phrase.getClauses().length;i++)
			{
				Query bclause_q = phrase.getClauses()[i].getQuery();
				if(bclause_q instanceof EnhancedPhraseQuery)
				{
					EnhancedPhraseQuery eq = (EnhancedPhraseQuery)bclause_q;
					eq.setSlop(slop);
				}
			}
		}
		
		return query;
	}

	/**
	 * Builds a field query marked as synonym; phrases get slop zero.
	 */
	protected Query getSynonymQuery(String field, String queryText, boolean isPhrase)
										throws ParseException
	{
		// Synonym text is parsed like user text on the same field. A phrase synonym gets slop 0 so
		// its words must be adjacent, and setSynonym marks each resulting phrase.
		Query query = getFieldQuery(field, queryText, -1, -1, false);
		if(query instanceof EnhancedPhraseQuery)
		{
			EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;
			if(isPhrase)
			{
				phrase.setSlop(0);
			}
			phrase.setSynonym();
		} else if (query instanceof MultiLanguageBooleanQuery) {
			BooleanQuery boolQuery  = (BooleanQuery) query;
			for(int i= 0;i < boolQuery.getClauses().length ;i++ ) {
				Query q = boolQuery.getClauses()[i].getQuery();
				if(q instanceof EnhancedPhraseQuery) {
					EnhancedPhraseQuery eq = (EnhancedPhraseQuery) q;
					if(isPhrase)
					{
						eq.setSlop(0);
					}
					eq.setSynonym();
				}
			}
		}
		return query;
	}


	/**
	 * Support Boolean Query
	 * Creates a boolean query from the query clauses.
	 * 	<code>disableCoord</code> disable the coordination factor
	 */
	protected Query getBooleanQuery(List<BooleanClause> clauses, boolean disableCoord) throws ParseException
	{
		/**
		 * Function call to identify spelling suggestion
		 */
		findSpellSuggestions(clauses);

		/*
		 * Stage to expand synonyms from dictionary. During this stage we may need 
		 * to join/split clauses.
		 */
		
		if(isSynonymExpansionEnabled()) {
			// Spell candidates are collected before this step, so they reflect the user's own
			// terms rather than the added synonyms.
			clauses =  this.expandSynonyms(clauses);
		}
		
		// Synonym expansion can remove clauses, and an empty list yields null.
		if( 0 == clauses.size()) {
			return null;  
		}
		
		if (1 == clauses.size()) { 
			
			// A single negative clause becomes a required negated query
			ExtendedBooleanClause clause = (ExtendedBooleanClause)clauses.get(0);
			
			// In Lucene a lone MUST_NOT clause matches nothing, so a single negated clause becomes
			// a required NegatedQuery instead.
			if(BooleanClause.Occur.MUST_NOT == clause.getOccur()) { 
				clause.setQuery(new NegatedQuery(clause.getQuery())); 
				clause.setOccur(BooleanClause.Occur.MUST);
			}			
		}
		
		// When every clause is negative, for example "-a -b", a MatchAllDocs SHOULD clause is
		// added so the negations subtract from the whole index rather than from an empty set.
		boolean allClausesAreNegative = true; 
		
		ExtendedBooleanQuery booleanQuery = new ExtendedBooleanQuery(disableCoord);
		for(int i = 0; i < clauses.size(); i++)
		{ 
			ExtendedBooleanClause bClause = (ExtendedBooleanClause)clauses.get(i);
			
			if (bClause.getOccur() != BooleanClause.Occur.MUST_NOT) { 
				allClausesAreNegative = false;
			}
			
			booleanQuery.add(bClause);
		}

		if(allClausesAreNegative) {
			booleanQuery.add(new ExtendedBooleanClause(new MatchAllDocsQuery(), BooleanClause.Occur.SHOULD, true));
		}
		
		return booleanQuery;
	}

	protected Query getOpaqueQuery(String schema, String value) throws ParseException {
		
		// The xmlxp and xpath schemas switch this instance into XML mode permanently, since isXml
		// is never reset here. The pooled path parser uses this parser for embedded text queries
		// and is released in the finally block even when parsing throws.
		if( ("xmlxp".equals(schema)) || ("xpath".equals(schema)) ) {
			
			isXml = true;
			
			XMLPathQueryParser xqp = null;

			try {
				xqp =	XMLPathQueryParser.requestParser();
				xqp.setTextQueryInnerParser(this);
				return xqp.parse(value);
			}
			finally {
				if ( null != xqp )
					XMLPathQueryParser.releaseParser(xqp);
			}
		}
		else
			return super.getOpaqueQuery(schema, value);
	}
	
	// Build proximity groups from lexical affinities
	List<List<ProximityTerm>> findLexicalAffinities(List<BooleanClause> clauses) {
		
		// Groups consecutive non-negated clauses that are single-term phrases on the same field,
		// excluding wildcards, filter fields and untokenized fields. Example with a,b on field f,
		// X on g and d on f: the result is [[a,b]]; X and d each start a new group with no
		// follower, so they are dropped. Null means no group of two or more was found.
		List<List<ProximityTerm>> proxGroups = null;
		
		List<ProximityTerm> proxGroup = null;
		
		ExtendedTermQuery firstTerm = null;
		boolean lemmatizeFirstTerm = false, requiredFirstTerm = false;
		
		for(int i = 0; i < clauses.size(); i++) {
			
			ExtendedTermQuery currentTerm = null;
			boolean lemmatizeCurrent = false, requiredCurrent = false;
			
			ExtendedBooleanClause clause = (ExtendedBooleanClause)clauses.get(i);
			
			if(clause.getOccur() != BooleanClause.Occur.MUST_NOT)
			{
				if(clause.getQuery() instanceof EnhancedPhraseQuery) {
					
					EnhancedPhraseQuery q = (EnhancedPhraseQuery)clause.getQuery();
					
					ArrayList<ExtendedTermQuery> terms = q.getTerms();
			
					if(terms.size() == 1) {
						
						ExtendedTermQuery term = terms.get(0);
					
						if( ! term.isWildcard() && ! isFilterTerm(term.getTerm()) && ! isExactTerm(term.getTerm())) {
							
							currentTerm = term;
							lemmatizeCurrent = q.isAutoQuote();
							
							// Unquoted term is required only if it has an explicit modifier ('+' or '-')
							requiredCurrent = ! q.isAutoQuote() || clause.hasExplicitModifier();
						}
					}
				}
			}
			
			// A clause that cannot extend the current group (no candidate term or
			// a different field) closes the group collected so far.
			
			if ( firstTerm != null && (currentTerm == null || ! firstTerm.getTerm().field().equals(currentTerm.getTerm().field()))) {
				
				// Closing the run: a collected group is stored; a lone first term was never put
				// into a group and is simply forgotten.
				if(proxGroup != null) { 
					
					if(proxGroups == null) {
						proxGroups = new ArrayList<List<ProximityTerm>>();
					}
					
					proxGroups.add(proxGroup);
					proxGroup = null;
					
				}
				
				firstTerm = null;
			}			
			
			// The first candidate of a run is held aside; the group list is created only when a
			// second one arrives, so every stored group has at least two terms.
			if( currentTerm != null) {
				// There is an affinity candidate
				
				if (firstTerm == null) {
					
					// start new group with top row
					firstTerm = currentTerm;
					lemmatizeFirstTerm = lemmatizeCurrent;
					requiredFirstTerm = requiredCurrent;
					
				} else {
					
					// keep existing group
					
					if(proxGroup == null) {
						proxGroup = new ArrayList<ProximityTerm>();
						proxGroup.add(new ProximityTerm(firstTerm, lemmatizeFirstTerm, requiredFirstTerm));						
					}
					
					proxGroup.add(new ProximityTerm(currentTerm, lemmatizeCurrent, requiredCurrent));					
				}
			}
		}
	
		// Stores the group still open when the clauses run out.
		if(proxGroup != null) { 
			
			if(proxGroups == null) {
				proxGroups = new ArrayList<List<ProximityTerm>>();
			}
			
			proxGroups.add(proxGroup);
		}
		
		return proxGroups;
	}

	// For an ngram wildcard term, returns the term without its last character
	
	Term singleCharNgramWildcard(ExtendedTermQuery term) {
		
		// Example: a wildcard ngram term with text "abc" yields "ab" on the same field. A
		// one-character text, or a term that is not both wildcard and ngram, yields null.
		if( (term.isWildcard() && term.isNgram())) {
			
			String termText = term.getTerm().text();
	        
			int termLength = termText.length();
	            
			if (termLength > 1) {					            
				return new Term(term.getTerm().field(), termText.substring(0, termLength - 1));						
			}
		}
		
		return null;
	}


	Term termForSynonymExpansion(ExtendedBooleanClause clause) {
		
		// Accepts only a zero-slop phrase the user did not quote, with exactly one token that is
		// not in a filter field. A wildcard token is accepted only through the ngram trimming
		// above.
		Query query = clause.getQuery();
		
		if(!(query instanceof EnhancedPhraseQuery))
			return null;
		
		EnhancedPhraseQuery phraseQuery = (EnhancedPhraseQuery)query;

		if(phraseQuery.getSlop() == 0) {
						
			if( ! phraseQuery.isAutoQuote())
				return null;
						
			ArrayList<ExtendedTermQuery> terms = phraseQuery.getTerms();
			
			if(terms.size() != 1)
				return null;
			
			ExtendedTermQuery term = terms.get(0);
			
			if( isFilterTerm(term.getTerm()))
				return null;
			
			if(term.isWildcard()) {
		        Term singleCharTerm = this.singleCharNgramWildcard(term);
		            
		        if (singleCharTerm != null) { return singleCharTerm; }

				return null;				
			}

			return term.getTerm();
		}
		
		return null;
	}

	/**
	 * Builds synonym lookup strings for an unquoted phrase of two or more tokens, where no token
	 * is a wildcard and the first is not in a filter field. The result holds the joined text and,
	 * if different, the same text with leading and trailing punctuation tokens removed.
	 */
	Term [] phraseForSynonymExpansion(ExtendedBooleanClause clause) {
	
		ArrayList<Term> synonymExpansionTerms = new ArrayList<Term>();
		
		Query query = clause.getQuery();
		
		if(!(query instanceof EnhancedPhraseQuery)) {
			return null;
		}
		
		EnhancedPhraseQuery phraseQuery = (EnhancedPhraseQuery)query;		
		
		if( ! phraseQuery.isAutoQuote()) {
			return null;
		}
					
		ArrayList<ExtendedTermQuery> terms = phraseQuery.getTerms();
		
		if(terms.size() < 2) {
			return null;
		}
		
		if( isFilterTerm(terms.get( 0 ).getTerm()) ) {
			return null;
		}
		
		for(int i = 0; i < terms.size(); i++) {
			
			if(terms.get(i).isWildcard()) {
				
				if(terms.size() == 1) {
					Term singleCharTerm = this.singleCharNgramWildcard(terms.get(i));
	            
					if (singleCharTerm != null) { return new Term[]{singleCharTerm}; }
				}
				
				return null;
			}
		}
		
		// Token texts are joined with no separator added here. An ngram token that follows another
		// ngram contributes only its last character, because consecutive ngrams overlap; ngram
		// texts are also trimmed.
		StringBuffer buffer = new StringBuffer();
		
		ExtendedTermQuery term0 = terms.get(0);
		
		if ( term0.isNgram()) {
			buffer.append(terms.get(0).getTerm().text().trim());
		} else {
			buffer.append(terms.get(0).getTerm().text());
		}
		
		boolean isPrevNgram = terms.get(0).isNgram();
		
		for(int i = 1; i < terms.size(); i++) {
		    
		    ExtendedTermQuery term = terms.get(i);
		    String termText = term.getTerm().text();

		    if ( term.isNgram()) {
		    	
		    	if ( !isPrevNgram) {
		    		buffer.append(termText.trim());
		    	} else {
		    		// Example with ngram tokens "ab", "bc", "cd": "ab" + "c" + "d" gives "abcd".
		    		buffer.append(termText.substring( termText.length() - 1).trim());
		    	}
		    	
		    	isPrevNgram = true;
		    	
		    } else {
		    	buffer.append(termText);
		    	isPrevNgram = false;
		    }
		}
		
		synonymExpansionTerms.add(new Term(terms.get(0).getTerm().field(), buffer.toString()));
		
		// Works on a copy, so dropping punctuation tokens leaves the phrase's own term list
		// untouched.
		ArrayList<ExtendedTermQuery> terms4Trim = new ArrayList<ExtendedTermQuery>(terms);
		
		Collections.copy(terms4Trim, terms);
		if(terms4Trim.size() > 0) {
			while(terms4Trim.size() > 0 && terms4Trim.get(0).isPunctuation()) {
				terms4Trim.remove(0);
			}

			while(terms4Trim.size() > 0 && terms4Trim.get(terms4Trim.size() - 1).isPunctuation()) {
				terms4Trim.remove(terms4Trim.size() - 1);
			}
			
			if(terms4Trim.size() > 0) {
				StringBuffer trimedStartEndSpecialCharactersBuffer = new StringBuffer();

				term0 = terms4Trim.get(0);
				
				if ( term0.isNgram()) {
					trimedStartEndSpecialCharactersBuffer.append(terms4Trim.get(0).getTerm().text().trim());
				} else {
					trimedStartEndSpecialCharactersBuffer.append(terms4Trim.get(0).getTerm().text());
				}
				
				isPrevNgram = terms4Trim.get(0).isNgram();
				
				for(int i = 1; i < terms4Trim.size(); i++) {
				    
				    ExtendedTermQuery term = terms4Trim.get(i);
				    String termText = term.getTerm().text();

				    if ( term.isNgram()) {
				    	
				    	if ( !isPrevNgram) {
				    		trimedStartEndSpecialCharactersBuffer.append(termText.trim());
				    	} else {
				    		trimedStartEndSpecialCharactersBuffer.append(termText.substring( termText.length() - 1).trim());
				    	}
				    	
				    	isPrevNgram = true;
				    	
				    } else {
				    	trimedStartEndSpecialCharactersBuffer.append(termText);
				    	isPrevNgram = false;
				    }
				}				

				// Example with non-ngram tokens ".", "ab", ".": the first string is ".ab." and the
				// trimmed one "ab", so both are looked up. Without punctuation at the ends only
				// one string is returned.
				if(! buffer.toString().equals(trimedStartEndSpecialCharactersBuffer.toString())) {
					synonymExpansionTerms.add(new Term(terms4Trim.get(0).getTerm().field(), trimedStartEndSpecialCharactersBuffer.toString()));
				}
			}
		}
		
		return  synonymExpansionTerms.toArray(new Term[0]);
	}


	/**
	 * Rewrites the clause list in place. A clause with synonyms becomes OR(synonym queries,
	 * original clause) and keeps its occur and modifier. A run of single terms can also be
	 * replaced by a multi-word synonym, and the consumed clauses are removed at the end.
	 */
	private List<BooleanClause> expandSynonyms(List<BooleanClause> clauses) throws ParseException
	{
		// The flag arrays run parallel to the original clause indexes: mustRemove marks clauses
		// merged into an earlier expansion, the negated arrays remember NegatedQuery wrappers to
		// restore, and mustNot remembers MUST_NOT occurs that are lifted while matching.
		boolean[] mustRemove = new boolean[clauses.size()];
		// To preserve negated queries
		boolean[] negatedQueries = new boolean[clauses.size()];
		BooleanClause.Occur[] negatedQueriesOccurences = new BooleanClause.Occur[clauses.size()];
		boolean[] explicitModifier = new boolean[clauses.size()];
		
		// Workaround for negated queries
		
		boolean[] mustNot  = new boolean[clauses.size()];
		
		SynonymIndexSearcher[] synSearchers = null;
		
		// Searcher choice: an explicitly set searcher alone; otherwise the query language's
		// dictionary; otherwise every language present in the collection. getSearcher can return
		// null, and those slots are skipped below.
		SynonymIndexSearcher singleSynSearcher = options.getSynonymIndexSearcher();
		if( singleSynSearcher != null) {
			synSearchers = new SynonymIndexSearcher[1];
			synSearchers[0]= singleSynSearcher;
		}
		else {
			String [] languages = null; 
			if ( options.getQueryLanguage()!=null ) {
				synSearchers = new SynonymIndexSearcher[1];
				synSearchers[0]= getSearcher( options.getQueryLanguage() );
			}
			else {
				List<String> langList = CFG.CollectionOnly(new File(options.getCollectionId())).getExistingLanguages();
				languages = langList.toArray(new String[langList.size()]);		
				synSearchers = new SynonymIndexSearcher[languages.length];
				
				for (int i=0; i<synSearchers.length; i++) {
	 					synSearchers[i] = getSearcher( languages[i] );
				}
			}
		}
		
		for(int i = 0; i < clauses.size(); i++)
		{
			mustRemove[i] = false;
						
			ExtendedBooleanClause clauseAtI = (ExtendedBooleanClause)clauses.get(i);
			
			// The NegatedQuery is unwrapped into a MUST_NOT clause so the phrase and term checks
			// see the inner query. The cleanup loop wraps it again with the original occur and
			// modifier.
			if ( clauseAtI.getQuery() instanceof NegatedQuery ) {
				negatedQueries[i] = true;
				negatedQueriesOccurences[i] = clauseAtI.getOccur();
				explicitModifier[i] = clauseAtI.hasExplicitModifier();
				NegatedQuery nq = (NegatedQuery ) clauseAtI.getQuery();
				clauseAtI = new ExtendedBooleanClause(nq.getQuery(), BooleanClause.Occur.MUST_NOT, true);
				clauses.set(i, clauseAtI);
			}
			/*
			 * First try to find synonyms for a phrase
			 */
			
			Term [] phrases = phraseForSynonymExpansion(clauseAtI);

			for(int m = 0; m< synSearchers.length; m++) {
			    
			    if ( synSearchers[m] == null )
			    	continue;
			    
			    SynonymIndexSearcher synSearcher = synSearchers[m];
			    
				// Phrase path: synonyms of every lookup string are pooled, and each one is parsed
				// on the field of the first string.
				if(phrases != null && phrases.length != 0) {
                    
                    ArrayList<String> synonyms = new ArrayList<String>();
                    
                    for (Term term : phrases) {
                        String[] currentTermSynonyms = synSearcher.getSynonyms(term.text());
                        synonyms.addAll(Arrays.asList(currentTermSynonyms));
                    }
				
					if(synonyms != null && synonyms.size() > 0)
					{
						Vector<BooleanClause> expansionClauses = new Vector<BooleanClause>();
						
						for(int j = 0; j < synonyms.size(); j++)
						{
							// Synonym text that parses to nothing (null) is skipped and not
							// recorded as an added synonym.
							Query synonymQuery = getSynonymQuery(phrases[0].field(), synonyms.get(j), true);
							
							if(synonymQuery != null)
							{
								expansionClauses.add(new BooleanClause(synonymQuery, BooleanClause.Occur.SHOULD));
								parsedQuery.getAddedSynonyms().add(synonyms.get(j));
							}
						}
						
						// Replaces the clause with OR(synonyms, original), keeping the original
						// occur, so a required phrase stays required but can now be met by any
						// synonym.
						if(expansionClauses.size() > 0){
							// Use Occur.SHOULD for expanded synonyms
							expansionClauses.add(new ExtendedBooleanClause(clauseAtI.getQuery(), BooleanClause.Occur.SHOULD, clauseAtI.hasExplicitModifier()));
							Query expansion = super.getBooleanQuery(expansionClauses, false);							
							clauses.set(i, new ExtendedBooleanClause(expansion, clauseAtI.getOccur(), clauseAtI.hasExplicitModifier()));
						}
					}
	
				} else {
					/*
					 * No phrase expansion then try with single terms
					 */
					
					Term firstTerm = this.termForSynonymExpansion(clauseAtI);
					
					// Single-term path: only reached when the clause gave no phrase lookup
					// strings.
					if(firstTerm != null) {
						
						// A MUST_NOT occur is lifted to MUST while matching and remembered in
						// mustNot. It is put back on the clause when no synonym replaces it, or
						// carried into the replacement clause.
						if(clauseAtI.getOccur() == BooleanClause.Occur.MUST_NOT){
							mustNot[i] = true;
							clauseAtI.setOccur(BooleanClause.Occur.MUST);
							firstTerm = termForSynonymExpansion(clauseAtI);
						}
							
						
						// Collect terms which impact each other
						int begin = i, end = i + 1;
						
						// Collects the run of following clauses whose terms are expandable and
						// share the first term's field, as begin up to end (exclusive). Example:
						// unquoted "new york pizza" on one field gives begin 0, end 3.
						Term [] terms = new Term[clauses.size() - begin];
						terms[0] = firstTerm;
						
						while(end < clauses.size()) {
							Term term = termForSynonymExpansion((ExtendedBooleanClause)clauses.get(end));
							
							if(term == null || !(term.field().equals(firstTerm.field()))) {
								break;
							}
							
							if(clauses.get(end).getOccur() == BooleanClause.Occur.MUST_NOT){
								mustNot[end] = true;
								clauses.get(end).setOccur(BooleanClause.Occur.MUST);
								firstTerm = termForSynonymExpansion((ExtendedBooleanClause)clauses.get(end));
							}
							
							terms[end - begin] = term;
							end++;
						}
						
						String [] termStrings = new String [ end - begin];
						
						for(int j = 0; j < end - begin; j++) {
							termStrings[j] = terms[j].text();
						}
						
						// One value per term, used below as the number of terms a dictionary entry
						// starting at that position may span; 0 means no entry starts there.
						int [] candLength = synSearcher.identifyCandidates(termStrings);
						
						// Check if any candidate is found (non zero value exists in candLength)
						
						boolean canMatch = false;
						
						for(int j = 0; j < end - begin; j++) {
							if ( candLength[j] > 0 ) {
								canMatch = true;
								break;
							}
						}
						
						// No entry starts anywhere in the run, so lifted MUST_NOT occurs are
						// restored and the outer loop jumps past the run.
						if ( canMatch == false ) {
							i = end - 1; // Advance cursor to last searched clause
							for(int j = 0; j < end - begin; j++) {
								if(mustNot[begin + j]){
									clauses.get(begin + j).setOccur(BooleanClause.Occur.MUST_NOT);
								}
							}						
						} else {
							// Form concatenated string and compute offsets of individual words
							int [] endPos = new int [candLength.length];
							// Joins the terms with single spaces and records where each one ends.
							// Example: "new york pizza " gives end positions 3, 8 and 14.
							StringBuffer buffer = new  StringBuffer();
							for(int j = 0; j < end - begin; j++) {
								buffer.append(termStrings[j]);
								endPos[j] = buffer.length();
								buffer.append(' ');
							}
							
							// Find matching sequences of decreasing length
							for(int current = 0; current < end - begin; current++)
							{
								// Example: current 1 starts at 3 + 1 = 4; with candidate length 3
								// in a run of 3 terms the length is clamped to 3 - 0 - 1 = 2, so
								// the first candidate tried is substring(4, 14) = "york pizza".
								int startPos = 0 == current ? 0 : (endPos[current - 1] + 1); 
								int length = candLength[current];
								// Candidate length must not run past the collected terms
								if(current + begin + length > end) {
									length = end - begin - current;
								}
								
								// Keep mustNot modifier if there is weak match
								if(length <= 0) {
									if(mustNot[begin + current]){
										clauses.get(begin + current).setOccur(BooleanClause.Occur.MUST_NOT);
									}
								}
										
								// Tries the longest candidate first and shortens it one term at a
								// time, so a multi-word synonym entry wins over its single words.
								while(length > 0)
								{
									String candidate = buffer.substring(startPos, endPos[current + length - 1]);

									// The second argument flags single-term candidates to the
									// synonym searcher.
									String[] synonyms = synSearcher.getSynonyms(candidate, length == 1);
									
									if(synonyms != null && synonyms.length > 0)
									{
										Vector<BooleanClause> expansionClauses = new Vector<BooleanClause>();
										
										for(int j = 0; j < synonyms.length; j++)
										{
											Query synonymQuery = getSynonymQuery(firstTerm.field(), synonyms[j], false);
											
											if(synonymQuery != null)
											{
												expansionClauses.add(new BooleanClause(synonymQuery, BooleanClause.Occur.SHOULD));
												parsedQuery.getAddedSynonyms().add(synonyms[j]);
											}
										}
										
										if(expansionClauses.size() > 0){
	
											Vector<BooleanClause> replacementClauses = new Vector<BooleanClause>();										
											
											// The consumed clauses keep their own queries as one
											// combined alternative, which is ORed with the
											// synonyms and stored at the first position of the
											// match.
											for(int j = current; j < current + length; j++) {
												replacementClauses.addElement(clauses.get(begin + j));
											}
											
											Query replacement = super.getBooleanQuery(replacementClauses, false);
											
											expansionClauses.add(new BooleanClause(replacement, BooleanClause.Occur.SHOULD));
											Query expansion = super.getBooleanQuery(expansionClauses, false);
													
											// A lifted MUST_NOT is carried back onto the
											// replacement; otherwise the first clause's current
											// occur and modifier are kept.
											clauses.set(begin + current, new ExtendedBooleanClause(expansion, mustNot[begin + current] ? BooleanClause.Occur.MUST_NOT : ((ExtendedBooleanClause)clauses.get(begin + current)).getOccur(), 
													((ExtendedBooleanClause)clauses.get(begin + current)).hasExplicitModifier()));
											
											// Mark all consumed terms for removal
											for(int j = 1; j < length; j++)
											{
												// The first consumed clause holds the replacement,
												// and the rest are dropped by the cleanup loop. The
												// cursor then skips past them so they are not
												// matched again.
												mustRemove[begin + current + j] = true;
											}
											
											// Skip to the next item to process
											current += length - 1;
											break;
										}else{											
											if(mustNot[begin + current]){
												clauses.get(begin + current).setOccur(BooleanClause.Occur.MUST_NOT);
											}
										}
									}else{										
										if(mustNot[begin + current]){
											clauses.get(begin + current).setOccur(BooleanClause.Occur.MUST_NOT);
										}
									}
		
									// No usable synonym at this length: a shorter candidate is
									// tried next, and at length 0 the loop ends with this term
									// unexpanded.
									length--;
								}
							}
		
							// Continue after affinity sequence
							i = end - 1;
						}						
					}
				}
			} // end of synSearchers for-loop
		}
		
		/*
		 * Clean up negations and terms consumed by synonym expansion and return the result to the caller
		 */
		for(int i = clauses.size() - 1; i >= 0; i--)
		{
			// Walks backwards so removals never shift indexes still to be visited, which keeps the
			// flag arrays aligned with the clauses.
			if(mustRemove[i]) {
				clauses.remove(i);
			}
			else if(negatedQueries[i]) {
				// Rewraps the unwrapped or expanded content in a NegatedQuery with the occur and
				// modifier saved before expansion.
				ExtendedBooleanClause ebc = (ExtendedBooleanClause)clauses.get(i);				
				Query negatedQueryContent = ebc.getQuery();
				BooleanClause bc = new ExtendedBooleanClause(new NegatedQuery(negatedQueryContent), negatedQueriesOccurences[i], explicitModifier[i]);
				clauses.set(i, bc);
			}
		}
		
		return clauses;
	}






	/**
	 * Returns the cached searcher or opens the language's dictionary index under the configured
	 * synonyms path. Only indexes with at least one document are cached; an empty index is closed.
	 * A missing directory, or any exception while opening, returns null without caching, so the
	 * next call checks the disk again.
	 */
	private SynonymIndexSearcher getSearcher(String language) {
		
		SynonymIndexSearcher searcher = null;
		
		if (languagesSynonymIndexSearchers.containsKey(language)) {
			searcher = languagesSynonymIndexSearchers.get(language);
		}
		else {
			// construct synonymSearcher for the language 

			String synolymsPath = ConfigurationManager.getSynonymsDictionaryPath() + File.separator + language;
			if (new File(synolymsPath).exists()) {
				try {
					IndexSearcher indexSearcher = new IndexSearcher(SearcherFactory.createDirectory( new File(synolymsPath)));
					if( indexSearcher.getIndexReader().numDocs()>0) {
						searcher = new SynonymIndexSearcher(indexSearcher);
						languagesSynonymIndexSearchers.put(language, searcher);
					}
					else indexSearcher.close();
				}
				catch (Exception e) {
				}
				

			}


		}	
			
		return searcher;	
	}
	
	// clauses can form consecutive sequence for spell suggestion 
	boolean isCandidateForSpellSequence(ExtendedBooleanClause clause) {
		
		// A run of spell-suggestion terms stops at an explicit '+' or '-' and at a phrase with a
		// field attached.
		if(clause.hasExplicitModifier()) {
			return false;
		}
			
		Query query = clause.getQuery();
		
		if(!(query instanceof EnhancedPhraseQuery)) {
			return false;
		}
		
		EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;		
		
		return ! phrase.isFieldAttached();		
	}
	
	ExtendedTermQuery termForSpellSuggestion(ExtendedBooleanClause clause) {
		
		// Negated clauses and user-quoted phrases are left to phraseForSpellSuggestion. Only a
		// single non-wildcard token that is not in a filter field qualifies.
		if(clause.getOccur() == BooleanClause.Occur.MUST_NOT)
			return null;
		
		Query query = clause.getQuery();
		
		if(!(query instanceof EnhancedPhraseQuery)) {
			return null;
		}
		
		EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;		
		
		if( ! phrase.isAutoQuote())
			return null;
		
		List<ExtendedTermQuery> terms = phrase.getTerms();
	
		// could not make sense of several words
		if(terms.size() != 1) {
			return null;
		}
	
		// filter terms are not suggested
		ExtendedTermQuery term = terms.get(0);
		if( isFilterTerm(term.getTerm()) ) {
			return null;
		}
		
		if(term.isWildcard()) {
			return null;
		}
		
		return term;
	}
	
	EnhancedPhraseQuery phraseForSpellSuggestion(ExtendedBooleanClause clause) {
		
		if(clause.getOccur() == BooleanClause.Occur.MUST_NOT)
			return null;
		
		Query query = clause.getQuery();
		
		if(!(query instanceof EnhancedPhraseQuery)) {
			return null;
		}
		
		EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;		
		
		// Only phrases the user quoted, not negated, and whose first term is not in a filter
		// field, are checked as a whole.
		if(phrase.isAutoQuote()) {
			return null;
		}
	
		List<ExtendedTermQuery> terms = phrase.getTerms();	
	
		if(terms.size() < 1) {
			return null;
		}
				
		ExtendedTermQuery term = terms.get(0);
		if( isFilterTerm(term.getTerm()) ) {
			return null;
		}
		
		return phrase;
	}

	/**
	 * Records spell-suggestion candidates without changing the clauses. Quoted phrases are split
	 * at wildcard tokens into runs; unquoted terms are gathered into runs of consecutive
	 * same-field clauses. Because spellSuggestSequence returns false after recording, the scan
	 * continues over every clause.
	 */
	boolean findSpellSuggestions(List<BooleanClause> clauses) {

		List<ExtendedTermQuery> termsForSpell = new ArrayList<ExtendedTermQuery>();

		boolean suggestionFound = false;

		for (int current = 0; current < clauses.size(); current++) {

			ExtendedBooleanClause clause = (ExtendedBooleanClause) clauses.get(current);

			// test first if there's a set of quoted items which must be suggested separately
			EnhancedPhraseQuery phrase = phraseForSpellSuggestion(clause);

			// Example: quoted tokens a, b, *, c give the runs [a, b] and [c]. The wildcard is
			// skipped by the loop's own increment.
			if (phrase != null) {

				List<ExtendedTermQuery> terms = phrase.getTerms();
				for (int i = 0; i < terms.size(); i++) {

					termsForSpell.clear();

					// collect only terms from the left side of each wild card
					while (i < terms.size() && !terms.get(i).isWildcard()) {
						termsForSpell.add(terms.get(i));
						i++;
					}

					if (!termsForSpell.isEmpty()) {
						suggestionFound = spellSuggestSequence(termsForSpell);
						if (suggestionFound) break;
					}
				}
				
				if (suggestionFound) return suggestionFound;
			}

			// then construct a list of all consequent terms and sequence must stop
			// when field name is specified or when clause
			// is preceded by explicit modifier '-' or '+'.
			ExtendedTermQuery term = termForSpellSuggestion(clause);
			// A quoted phrase already handled above returns null here, so it is not recorded
			// twice.
			if (term != null) {
				termsForSpell.clear();
				termsForSpell.add(term);
				// eventually sequence continues
				if (isCandidateForSpellSequence(clause)) {
					while ((current + 1) < clauses.size()) {
						// look as far as we have same stopper conditions for sequence
						ExtendedBooleanClause nextClause = (ExtendedBooleanClause) clauses.get(current + 1);
						if (!isCandidateForSpellSequence(nextClause)) break;
						// another stopper is unmatching field name
						ExtendedTermQuery nextTerm = termForSpellSuggestion(nextClause);
						if (nextTerm == null || !term.getTerm().field().equals(nextTerm.getTerm().field())) break;
						// Advancing the outer cursor keeps the clauses absorbed into this run from
						// being visited again.
						current++;
						termsForSpell.add(nextTerm);
					}
				}
				suggestionFound = spellSuggestSequence(termsForSpell);
				if (suggestionFound) return suggestionFound;
			}
		}

		return suggestionFound;
	}

	boolean spellSuggestSequence(List<ExtendedTermQuery> terms) {
		// A run is recorded only if its last token ends within the stored query string; offsets of
		// -1 from untokenized fields pass this check.
		if (terms.get(terms.size() - 1).getEnd() <= parsedQuery.getQueryString().length())
			parsedQuery.getSpellSuggestionCandidates().add(
					new SpellSuggestionCandidate(terms.get(0).getTerm().field(), terms));
		return false;
	}
	

    /**
     * A top-level phrase or MultiLanguageBooleanQuery is wrapped into clauses and sent through the
     * inherited getBooleanQuery, so spell suggestion and synonym expansion also run for one-term
     * queries.
     */
    protected Query handleSingleTerm(Query query) throws ParseException {
		if(query instanceof EnhancedPhraseQuery) 
		{
    		EnhancedPhraseQuery phrase = (EnhancedPhraseQuery)query;

    		Vector<BooleanClause> clauses = new Vector<BooleanClause>();
			clauses.addElement(new ExtendedBooleanClause(phrase, BooleanClause.Occur.MUST, false));
			// A user-quoted single phrase turns synonym expansion off, and it stays off on this
			// instance until setSynonymExpansionEnabled or the synonymExpansion property turns it
			// on again.
			if(!phrase.isAutoQuote())
				setSynonymExpansionEnabled(false);
			query = getBooleanQuery(clauses);
    	}else if(query instanceof MultiLanguageBooleanQuery) {
    		Vector<BooleanClause> clauses = new Vector<BooleanClause>();
    		BooleanQuery bQuery = (BooleanQuery) query;
    		for( int i =0 ; i< bQuery.getClauses().length ; i++) {
    			clauses.addElement(new ExtendedBooleanClause(bQuery.getClauses()[i].getQuery(), bQuery.getClauses()[i].getOccur(), false));
    		}
    		query = getBooleanQuery(clauses);
    	}

		return query;

	}
	
	/*
	 * Test existence of relatively sufficient minimal query. Some characters and tokens
	 * are ignored during phase of normalization.
	 */

	private boolean hasSufficient(ExtendedTermQuery q, boolean inPhrase)
	{
		// Wildcards count unless they are pure wildcards, and filter terms always count.
		if(q.isWildcard()) {
			return ! WildcardPhraseQuery.isPureWildcard(q.getTerm());
		}

		if( isFilterTerm(q.getTerm()) ) {
			return true;
		}		
		
		// Example: an unquoted lone "the", if marked a stopword, is not sufficient, while "THE"
		// (all upper case) or a quoted "the" is.
		return inPhrase || ! q.isStopword() || q.isAllUpper();
	}

	private boolean hasSufficient(EnhancedPhraseQuery q)
	{
		ArrayList<ExtendedTermQuery> terms = q.getTerms();

		// A user-quoted phrase, or one that tokenized into several tokens, counts as a phrase, so
		// its stopwords count toward sufficiency.
		boolean inPhrase = ! q.isAutoQuote() || terms.size() > 1;

		for(int i = 0; i < terms.size(); i++)
		{
			if( hasSufficient( terms.get(i), inPhrase))
				return true;
		}
		return false;
	}

	/**
	 * Sufficient when any non-negated clause is sufficient. A clause with an explicit modifier
	 * also counts when configuration forbids stopword removal there.
	 */
	private boolean hasSufficient(BooleanQuery q)
	{
		BooleanClause[] clauses = q.getClauses();
		for(int i = 0; i < clauses.length; i++)
		{
			BooleanClause clause = clauses[i];
			if(clause.getOccur() != BooleanClause.Occur.MUST_NOT)
			{
				if( clause instanceof ExtendedBooleanClause) {
					
					if( ((ExtendedBooleanClause)clause).hasExplicitModifier() ) {
						if ( ! CFG.Preloaded.System.removeStopwordsFromBooleanQuery) {
							// Configuration explicitly prohibits stopwords removal from queries with explicit modifiers
							return true;		
						}
					}
				}

				Query cq = clause.getQuery();
				if(hasSufficient(cq))
					return true;
			}
		}

		return false;
	}

	private boolean hasSufficient(Query q)
	{
		
		// Markup queries and unknown query types count as sufficient, which allows stopword
		// removal elsewhere in the query.
		if(q instanceof MarkupContainsQuery) {
			return true;
		}
		else if(q instanceof BooleanQuery)
			return hasSufficient((BooleanQuery)q);
		else if(q instanceof EnhancedPhraseQuery)
			return hasSufficient((EnhancedPhraseQuery)q);
		else if(q instanceof ExtendedTermQuery)
			return hasSufficient((ExtendedTermQuery)q, false);
		else {
			// Unknown query types are assumed to be sufficient
			return true;
		}
			
	}

	private boolean isIgnored(ExtendedTermQuery q, boolean removeStopwords)
	{
		if(isFilterTerm( q.getTerm()) ) {

			// If the term is a special filter term it must always be kept.
			return false;
		}

		// Filter terms are never dropped. Other stopwords are dropped only when removal is allowed
		// and the term is not all upper case.
		return removeStopwords && q.isStopword() && ! q.isAllUpper();
	}

	/**
	 * Lemma variants are added only when lemmatization is allowed for this query, the term is in
	 * neither a filter nor an untokenized field, and the term itself asks for lemmatization.
	 */
	private boolean mustLemmatize(ExtendedTermQuery q, boolean lemmatize)
	{
		if( ! lemmatize) {
			return false;
		}

		if( isFilterTerm( q.getTerm() )) {
			return false;
		}
		
		if( isExactTerm( q.getTerm() )) {
			return false;
		}
		
		return  q.mustLemmatize();
	}

	/**
	 * Turns one token into its final query. The stopword check runs before the pure-wildcard
	 * check, so a dropped stopword never raises the wildcard error. A lemmatized term becomes
	 * OR(original, lemma terms).
	 */
	private Query postProcess(ExtendedTermQuery q, boolean removeStopwords,
            boolean lemmatize) throws ParseException
	{
		if (isIgnored(q, removeStopwords)) {
			parsedQuery.getRemovedStopwords().add(q.getTerm());			
			return null;
		}
		
		if(q.isWildcard() && WildcardPhraseQuery.isPureWildcard(q.getTerm())) {
			Message msg = new Message("P9061E.QUERY_PARSER_ERROR_ONLY_WILDCARD_NOT_PERMITTED");
			throw new ExtendedParseException(msg);
		}
		
		Term term = q.getTerm();
		boolean mustLemmatize = mustLemmatize(q, lemmatize);
		boolean curTermIsFilterTerm = isFilterTerm(term);
									
		// Filter terms are recorded on the parsed query but still become ordinary term queries.
		if( curTermIsFilterTerm ) {			
            parsedQuery.getFilterTerms().add(term);
		}
		
		if(q.isWildcard()) {
			return new NoLemmaWildcardQuery(term);
		}
		
		if( ! mustLemmatize ) {
			return new TermQuery(term);
		}
		
		// The disable-coord flag is false here, so matching more lemma forms is rewarded by the
		// coordination factor.
		BooleanQuery boolQuery = new BooleanQuery(false);
		boolQuery.add(new BooleanClause(q, BooleanClause.Occur.SHOULD));

		for(Term lemma : q.computeLemmaTerms()) {
			boolQuery.add(new BooleanClause(new TermQuery(lemma), BooleanClause.Occur.SHOULD));
		}		
						
		return boolQuery;
	}

	/**
	 * Wildcard queries pass through unchanged; only filter-field terms are recorded.
	 */
	private Query postProcess(NoLemmaWildcardQuery q) throws ParseException
	{
		Term term =	q.getTerm();
		
		if( isFilterTerm(term)) {
			parsedQuery.getFilterTerms().add(term);
		}
		
		return q;
	}

	/**
	 * Stopword removal is always off inside a negation, so the excluded content stays intact.
	 */
	private Query postProcess(NegatedQuery q, boolean lemmatize) throws ParseException
	{
		return new NegatedQuery(postProcess(q.getQuery(), false, lemmatize));
	}
	

	/**
	 * Appends one token to the phrase as a wildcard slot, a sentence break, a plain term, or, when
	 * lemmatized, the alternatives from computeTerms at a single position. Returns false for
	 * dropped stopwords and filter terms.
	 */
	private boolean postProcess(WildcardPhraseQuery phrase, ExtendedTermQuery q, boolean removeStopwords, boolean lemmatize) 
	{
		// Determine if the query is ignored
		if(isIgnored(q, removeStopwords)) {
			parsedQuery.getRemovedStopwords().add(q.getTerm());
			return false;
		}
		
		Term term = q.getTerm();
		boolean mustLemmatize = mustLemmatize(q, lemmatize);
		boolean isPunctuation = q.isPunctuation();
			
		if(q.isWildcard()) {
			phrase.addWildcard(term);
		}
		else {
		    if(q.isSentenceBreak()) {
			    phrase.addSentenceBreak();
		    }		    
		    else if( ! mustLemmatize )
		    	phrase.add(term, isPunctuation);
		    else {
		    	Term[] terms = q.computeTerms();  
		    	phrase.add(terms, isPunctuation);
		    }
		}
		
		boolean collectThisTerm = true;
		if( isFilterTerm(term)) {
			parsedQuery.getFilterTerms().add(term);
			collectThisTerm =  false;
		} 
		
		return collectThisTerm;
	}
	
	private Query postProcess(EnhancedPhraseQuery q, boolean removeStopwords,
			 boolean lemmatize) throws ParseException
	 {
		
		// Explicit quotes keep the text literal: no lemma variants and no stopword removal.
		if( ! q.isAutoQuote()) {
			// No automatic quoting intended by the user so do not lemmatize and remove stopwords		
			lemmatize = false;
			removeStopwords = false;
		}
		
		Query newQuery = null;
		
		ArrayList<ExtendedTermQuery> terms =
			q.getTerms();
		
		int numTerms = terms.size();

		// One token takes the term path. Multi-token phrases are built with stopword removal off
		// (false below), so the phrase's own stopwords stay in place.
		if(numTerms == 1)
		{
			newQuery = postProcess(terms.get(0), removeStopwords, lemmatize);
		}
		else
		{
			WildcardPhraseQuery phrase = new WildcardPhraseQuery();

			StringBuilder buffer = new StringBuilder();
			boolean prevWasNgram = false;
			String field = null;

			for(int i = 0; i < numTerms; i++)
			{
				boolean collectThisTerm = postProcess(phrase, terms.get(i), false, lemmatize);
						
				if(collectThisTerm)
				{
					ExtendedTermQuery termI  = terms.get(i);
					field = termI.getTerm().field();
				}
			}

			if(buffer.length() > 0)
			{
				parsedQuery.getTermsForQuicklinks().add(new Term(field, buffer.toString()));
			}
						
	
			// A phrase with no tokens left gives null and is dropped by the caller. Otherwise the
			// original slop is copied before rewrite.
			if ( ! phrase.isEmpty())
			{
				phrase.setSlop(q.getSlop());
				newQuery = phrase.rewrite();
			}
			else
			{
				// Phrase query has become irrelevant
				newQuery = null;
			}
		}

		// The original query's boost, including any field boost, carries over to the rebuilt
		// query.
		if(newQuery != null)
			newQuery.setBoost(q.getBoost());
		return newQuery;
	}

	/**
	 * Rebuilds a boolean query clause by clause, dropping clauses whose content post-processes to
	 * null. A query left with no clauses gives null, so the parent drops it in turn.
	 */
	private Query postProcess(BooleanQuery query, boolean removeStopwords,	boolean lemmatize) throws ParseException
	{
		BooleanQuery newQuery = new	BooleanQuery();

		BooleanClause[] clauses = query.getClauses();

		for(int i = 0; i < clauses.length; i++)
		{
			BooleanClause clause = clauses[i];
			Query clauseQuery = clause.getQuery();

			BooleanClause.Occur occur = clause.getOccur();
			boolean removeStopwords1 = removeStopwords;
			// Stopwords inside a MUST_NOT clause are never removed, so "-the" keeps excluding
			// documents.
			if(occur == BooleanClause.Occur.MUST_NOT) {
				// NOT operator negates stopwords removal
				removeStopwords1 = false;
			}
			
			if ( clause instanceof ExtendedBooleanClause) {
				if( ((ExtendedBooleanClause)clause).hasExplicitModifier() ) {
					if ( ! CFG.Preloaded.System.removeStopwordsFromBooleanQuery) {
						// Configuration explicitly prohibits stopwords removal from queries with explicit modifiers
						removeStopwords1 = false;				
					}
				}
			}

			Query newClauseQuery = postProcess(clauseQuery, removeStopwords1, lemmatize);
			if (newClauseQuery != null) {
				String underScoreTerm = null;
				if (clauseQuery instanceof EnhancedPhraseQuery){
					 underScoreTerm = ((EnhancedPhraseQuery) clauseQuery).getUnderScoreTerm(); 
				}
				 // give bonus to documents containing the underscore term
				 if (underScoreTerm !=null && underScoreTerm.length() > 0){
				     // The bonus query uses the phrase's first token field, falling back to the
				     // parser's default field.
				     String fieldName = null; 
				     ArrayList<ExtendedTermQuery> terms = ((EnhancedPhraseQuery) clauseQuery).getTerms();
				     if (terms!=null && terms.size() > 0){
				         fieldName = terms.get(0).getTerm().field();
				     }
				     if (fieldName == null || fieldName.length() == 0){
				         fieldName = field; 
				     }
				     // The clause becomes (processed clause OR underscore query) under the
				     // original occur, so matching still depends on the processed clause while
				     // documents that also contain the underscore term score higher.
				     BooleanQuery		scoredNewQuery = new BooleanQuery();
				     BooleanClause newClause = new BooleanClause(newClauseQuery, BooleanClause.Occur.SHOULD);
				     
				     scoredNewQuery.add(newClause); 
                        // Multiple words become a MultiPhraseQuery, a single word a TermQuery
                      
				     Query underScoreQuery;
				     // Example: "foo bar" becomes a MultiPhraseQuery with foo then bar at
				     // consecutive positions; "foo" becomes a TermQuery.
				     if (underScoreTerm.contains(" ")){
				        String[] words = underScoreTerm.split(" ");
				        
				        underScoreQuery = new MultiPhraseQuery();
	                    for (String word : words) {
	                            Term term = new Term(fieldName, word); 
	                            ((MultiPhraseQuery) underScoreQuery).add(term); 
	                        } 
				     }
				     else {
				         Term term  = new Term(fieldName, underScoreTerm);
				         underScoreQuery = new TermQuery(term);
				     }
				     BooleanClause underScore_Clause = new BooleanClause(underScoreQuery, BooleanClause.Occur.SHOULD);
				     
				     scoredNewQuery.add(underScore_Clause);    
				     newQuery.add(scoredNewQuery, occur); 
                         
				 }
				 else {
                         BooleanClause newClause = new BooleanClause(newClauseQuery, occur);  
				     newQuery.add(newClause);
				 }
			}
		}

		if(newQuery.getClauses().length == 0)
			return null;

		newQuery.setBoost(query.getBoost());
		return newQuery;
	}

	private Query postProcess(Query q, boolean removeStopwords,	boolean lemmatize) throws ParseException
	{
		
		// Markup queries are returned untouched, and unknown types are returned unchanged.
		if(q instanceof MarkupContainsQuery) {
			return q;
		}
		else if(q instanceof BooleanQuery)
			return postProcess((BooleanQuery)q, removeStopwords, lemmatize);
		else if(q instanceof EnhancedPhraseQuery)
			return postProcess((EnhancedPhraseQuery)q, removeStopwords, lemmatize);
		else if(q instanceof NoLemmaWildcardQuery)
			return postProcess((NoLemmaWildcardQuery)q);
		else if (q instanceof NegatedQuery)
			return postProcess((NegatedQuery)q, lemmatize);
		else
			return q;
	}

	private Query postProcess(Query q) throws ParseException
	{
		// Wrapping happens first, so sufficiency is judged on the same shape that is then
		// processed. Stopwords are removed only if the query stays sufficient; a query of only
		// stopwords keeps them.
		q = handleSingleTerm(q);
		boolean removeStopwords = hasSufficient(q);
		return postProcess(q, removeStopwords, true);
	}
	
	/*
	 * Rather conservative query analysis. Unknown query
	 * types are supposed to require hit in the term index
	 */
	
	static boolean requiresTermHit (Query q) {
		
		// A boolean query needs a term hit as soon as one of its MUST clauses does. Otherwise it
		// needs one only when every non-negated clause does. Example: SHOULD(a) with
		// SHOULD(negated b) gives false. A boolean with no clauses gives true.
		if (q instanceof BooleanQuery) {
			
			// At least one clause must require hit in the term index
			
			boolean hasProblemClause = false;

			 for (Object object : ((BooleanQuery)q).clauses()) {

				 BooleanClause clause = (BooleanClause)object;

				 if( clause.getOccur() == BooleanClause.Occur.MUST_NOT) {
					 // MUST_NOT clauses are irrelevant
					 continue;
				 }

				 if( requiresTermHit ( clause.getQuery() ) ) {
					 if( clause.getOccur() == BooleanClause.Occur.MUST) {
						 // MUST mandatory clause is sufficient to pinpoint hit in the term index
						 return true;
					 }
				 }
				 else {
					 // There is a MUST or SHOULD clause which does not require a term hit
					 hasProblemClause = true;
				 }
			 }

			 // Reached only without a qualifying MUST clause. MUST_NOT clauses were skipped, so a
			 // query of only MUST_NOT clauses gives true.
			 return ! hasProblemClause;
		}		
		else if ( q instanceof NegatedQuery) {			
			// Negated queries does not require hits but match needs to be tested against document
			return false; 
		}
		
		// assume term hit for unknown query type					
		return true;
	}
	
	/**
	 * Grammar parse, then post-processing, then constraints. Each hook writes into parsedQuery, so
	 * it must be set first, which parseAndExtract does.
	 */
	public Query parse(String query) throws ParseException
	{	
	 			Query q = null;
	 			
				try {

					q = postProcess(super.parse(query));
				} 
				catch (ParseException e) {
					// On a parse error the raw query is checked for unbalanced brackets or quotes
					// so the message can name the symbol and its position. Otherwise the original
					// exception is rethrown.
					BalancedSymbolsValidator balancedValidator = new BalancedSymbolsValidator(query);
					if (!balancedValidator.isMatching()) {

						BalancedSymbolsValidator.Error error = balancedValidator.getError();
						Message msg = null;
						if (error.isCandidate4Escaping()) {
							msg = new Message("P0048E.QUERY_CONTAINS_UNBALANCED_SYMBOLS_ESCAPE_CANDIDATE", new Object[] { query, error.getSymbol(), Integer.valueOf(error.getPosition()) });
						}
						else{
							msg = new Message("P0036E.QUERY_CONTAINS_UNBALANCED_SYMBOLS", new Object[] { query, error.getSymbol(), Integer.valueOf(error.getPosition()) });
						}

						if (error != null) {
							throw new ExtendedParseException(msg);
						}
					}

					throw e;
				}
				
				// A null result, for example when everything was removed, skips the constraints
				// and the timeout and is returned as is.
				if (q != null) {
				
					if(scalarConstraint != null || seedConstraint != null) { 
						
						// Coord is disabled in this wrapper, so the extra constraint clause does
						// not change the score factor.
						BooleanQuery boolQuery = new BooleanQuery( true );
						boolQuery.add(new BooleanClause(q, BooleanClause.Occur.MUST));
						
						// The scalar filter is not a clause; it goes to parsedQuery for the caller
						// to apply as a filter.
						if( scalarConstraint != null) {							
							parsedQuery.setScalarFilterTerms(scalarConstraint);
						}
						
						if( seedConstraint != null) {
							boolQuery.add(this.seedConstraint, BooleanClause.Occur.MUST);
						}
											
						q = boolQuery;
					}
								
					// The timeout wraps the query last, so it covers the constraint clauses too.
					// Timeouts of 0 or -1 leave the query unwrapped.
					if (earlyTerminationTimeout > 0) {
					
						q = new EarlyTerminationQuery(q, earlyTerminationTimeout, parsedQuery.getEarlyTerminationIndicator());					
					}
				}
				 
				 return q;
	}

	/**
	 * Parses a query for each given language and returns the result containing the
	 * Lucene query and query debugging information.
	 * 
	 * @param queryString the query string to parse
	 * @param qLanguage the query languages to expand the query to
	 * @param queryProps the query properties containing optional values:
	 *                   seedFilter, scalarFilter, synonymExpansion
	 *                   (turn on/off synonym expansion), earlyTerminationTimeout
	 * @return the parsed query
	 * @throws ParseException
	 */
	public ParsedQuery parseAndExtract(String queryString, String[] qLanguage, Properties queryProps) throws ParseException
	{
		    // ASCII folding of the raw query runs only when the system setting is true; a null
		    // setting leaves the query as it is.
		    Boolean enableAsciiFoldingFilter = CFG.System().getEnableAsciiFoldingFilter();
            if (enableAsciiFoldingFilter!=null && enableAsciiFoldingFilter ){
                // The output buffer is four times the input length because Lucene's foldToASCII
                // can expand one character into several, for example "æ" into "ae".
                char [] output = new char[queryString.length() *4]; 
                char [] input = queryString.toCharArray();
                String newQueryString = "";
                for (int i=0; i<input.length; i++){
                    char c = input[i];
                    // Pure ASCII strings are left unchanged. At the first character at or above
                    // 128 the whole string is folded once and cut to the returned length, for
                    // example "café" into "cafe".
                    if (c<128) {
                    }
                    else {
                      // fold the whole query once a non-ASCII character is found
                      int outputPos = ASCIIFoldingFilter.foldToASCII(input, 0, output, 0, input.length);
                      newQueryString = new String(output);
                      queryString = newQueryString.substring(0, outputPos);
                      break;
                    }
                }
            }

            BooleanQuery expansedQuery = new BooleanQuery();
     
            // Created before the language loop, so every language's hooks write into the same
            // result object.
            parsedQuery = new ParsedQuery(queryString);

            // query language expansion must be enabled for this call
           
            if (this.enableQueryLanguageExpansion) {
            
           
		    // Each language becomes (query parsed for that language AND language:<code>), and all
		    // are ORed. Example: ["en", "de"] gives (q_en +language:en) OR (q_de +language:de).
		    // Languages whose parse yields null add nothing.
		    for (int i = 0; i < qLanguage.length; i++) {
		        BooleanQuery innerQuery = new BooleanQuery();
		        Query expansedQueryClause = extract(queryString, qLanguage[i], queryProps);
		        
		        if (expansedQueryClause != null) {
		              innerQuery.add(new BooleanClause(expansedQueryClause, BooleanClause.Occur.MUST));
		              innerQuery.add(new BooleanClause(new TermQuery(
		                                    new Term("language", qLanguage[i])),
		                                    BooleanClause.Occur.MUST)); 
		              expansedQuery.add(new BooleanClause(innerQuery, BooleanClause.Occur.SHOULD));
		        }
		    }
      
            parsedQuery.setQuery(expansedQuery);
		
            return parsedQuery;
            }
            else{
            // Multi-language parsing is refused unless setEnableQueryLanguageExpansion(true) was
            // called.
            Message msg = new Message("P0055E.XML_QUERY_WRONG_STATE");
			ExtendedParseException ext = new ExtendedParseException(msg);
			throw ext;
            }
	}
	
	/**
	 * Parses a query and its properties and returns the result containing the
	 * Lucene query and query debugging information.
	 * 
	 * @param queryString the query string to parse
	 * @param qLanguage current query language
	 * @param queryProps the query properties containing optional values:
	 *                   seedFilter, scalarFilter, synonymExpansion
	 *                   (turn on/off synonym expansion), earlyTerminationTimeout
	 * @return the parsed query
	 * @throws ParseException
	 */
	public ParsedQuery parseAndExtract(String queryString, String qLanguage, Properties queryProps) throws ParseException {
			
			// This single-language path performs no ASCII folding and adds no language clause.
			parsedQuery = new ParsedQuery(queryString);
			parsedQuery.setQuery(extract(queryString, qLanguage, queryProps));

			return parsedQuery;
	}
	
	/**
	 * Stores the properties and language for the hooks, applies the properties and runs parse. A
	 * null properties object leaves the seed, scalar filter, synonym switch and timeout from the
	 * previous call in place.
	 */
	private Query extract(String queryString, String qLanguage, Properties queryProps) throws ParseException {
		
		options.setQueryProperties(queryProps);
		options.setQueryLanguage(qLanguage);
		
		// The text is normalized before parsing, while parsedQuery keeps the string it was created
		// with.
		queryString = new NormalizedStringBufferType1().append(queryString).toString();

		
		if(queryProps != null)
		{
		  	// Get seed
    		String seedFilter = queryProps.getProperty("seedFilter");
			// A missing seedFilter or scalarFilter property clears the matching constraint.
			setSeedConstraint( seedFilter );    		  
		
			// Get scalar constraint
    		String scalarFilter = queryProps.getProperty("scalarFilter");
			setScalarConstraint( scalarFilter );    		  
			  
			
			// Get the synonym expansion value to turn on/off synonym expansion
			String synonymExpansion = queryProps.getProperty("synonymExpansion");
			
			// Only an explicit property changes the synonym switch; any value other than "true"
			// (ignoring case) turns expansion off.
			if(synonymExpansion != null)
			{
				setSynonymExpansionEnabled(Boolean.valueOf(synonymExpansion));
			}
			   
    		// Get optional query timeout
			this.earlyTerminationTimeout = -1;
    	
    		// -1 is the not-set sentinel: a missing or unparsable value leads to the collection's
    		// default timeout, while an explicit "0" disables the timeout.
    		String earlyTermination = queryProps.getProperty("earlyTerminationTimeout");
    		
			if(earlyTermination != null) {
				try {
					this.earlyTerminationTimeout = Long.valueOf(earlyTermination);
				} catch (NumberFormatException e) {}
			}
			   	    	
			if(this.earlyTerminationTimeout == -1) {

				//use collection's query timeout default value.
				try {
					// If the collection setting fails validation, the timeout stays at -1 and
					// parse does not wrap the query.
					this.earlyTerminationTimeout = CFG.Collection(new File(options.getCollectionId())).getQueryTimeout().intValue();
				}catch (ValidationException ve){
					//Ignored
				}
			}
		}
		
		return parse(queryString);
	}
	
	public Options getOptions() {
		return options;
	}

	/**
	 * The default field is "_plain" when none is given, and the tokenizer pool falls back to the
	 * global runtime pool. The collection id must name a configured collection, since tokenization
	 * and synonym lookup read its configuration.
	 */
	public LinguisticQueryParser(TokenizerPool pool, 
				 SynonymIndexSearcher synonymSearcher,
				 String collectionId,
				 String fieldName )
	{
		// The default operator is set to AND below, so unmarked terms are required.
		super(fieldName != null ? fieldName : "_plain", dummyAnalyzer);

	    options.setTokenizerPool( pool!=null ? pool : GlobalSystem.getSingleInstance().getRuntimeTokenizerPool());	    
		options.setCollectionId(collectionId);	    
		// Use strict interpretation for binary connectives
		setDefaultOperator(com.ibm.es.nuvo.search.query.parser.QueryParser.Operator.AND);	    
		options.setSynonymIndexSearcher(synonymSearcher);
		fieldConfig = new QueryFieldConfiguration();
	}

	/**
	 * Changes the inherited default field, which terms without an explicit field use and which
	 * serves as the underscore bonus fallback.
	 */
	public void setFieldName(String fieldName) {
		this.field = fieldName;
	}
	
	/**
	 * Evicts a language's cached synonym searcher, so the next lookup reopens the dictionary from
	 * disk.
	 */
	public static void removeLanguageSynonyms(String language) {
		LinguisticQueryParser.languagesSynonymIndexSearchers.remove(language);
	}

   /**
      * Sets whether query language expansion should be performed 
      */
	public void setEnableQueryLanguageExpansion(Boolean enableQueryLanguageExpansion) {
		
		// The Boolean is unboxed here, so a null argument throws.
		this.enableQueryLanguageExpansion=enableQueryLanguageExpansion;
	}
	
}
