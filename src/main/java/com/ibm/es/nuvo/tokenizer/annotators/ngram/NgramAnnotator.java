/*
 * Turns a CAS document's text into token, n-gram token, sentence and paragraph annotations through
 * the UIMA low-level API. typeSystemInit resolves the type and feature codes and builds the
 * sentence and paragraph RangeAnnotator helpers, while initialize reads the parameters into a
 * default NgramTokenizerConfig plus per-group copies keyed by trimmed lowercase language. process
 * works out from the result specification and the mode what to emit, picks a dictionary and config
 * for the document language, reuses or builds a cached NgramTokenizer, and runs it with the inner
 * Handler as callback. Handler and the RangeAnnotators write through the cas, ir and tokenNumber
 * fields that process sets before tokenizing, so process needs initialize and typeSystemInit to
 * have run first.
 */
package com.ibm.es.nuvo.tokenizer.annotators.ngram;

import com.ibm.langware.annotator.TokenProperties;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.TypeSystem;
import org.apache.uima.cas.impl.CASImpl;
import org.apache.uima.cas.impl.FSIndexRepositoryImpl;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIterator;
import org.apache.uima.resource.ResourceAccessException;
import org.apache.uima.resource.ResourceInitializationException;

public class NgramAnnotator extends AnnotatorBase implements Constants{

	private final static String copyright = "Example Systems Confidential OCO Source Materials \u00a9 Copyright Example Systems Ltd. 2006, 2012."
		+ "   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Systems Ltd.";

	protected final static Logger s_logger = Logger.getLogger(NgramAnnotator.class.getName());

	/**
	 * UNKNOWN is used when the AnnotatorMode parameter is absent or unrecognized; the other two
	 * values force token and sentence output and enable the language-based early exit in process.
	 */
	enum Mode {UNKNOWN, INDEXER, RUNTIME}

	/**
	 * Cache of dictionaries keyed by trimmed language code; being weak-keyed, an entry can
	 * disappear once its key string is no longer referenced elsewhere, and loadDictionary then
	 * fetches the resource again.
	 */
	private Map<String,Dictionary> dictionaries;
	/**
	 * Assigned at each process call and read by Handler and RangeAnnotator while the tokenizer
	 * runs.
	 */
	private CASImpl cas;
	private FSIndexRepositoryImpl ir;
	private UimaContext context;

	// ======================================================================
    // Relative Numbers
	// ======================================================================
	private boolean useRelativeTokenAndSentenceNumbers=false;

	// ======================================================================
    // Mode
	// ======================================================================
	private Mode mode;

	// ======================================================================
    // Annotation start and end
	// ======================================================================
    private int startFeatCode;
    private int endFeatCode;

	// ======================================================================
    // uima.tt.NgramTokenAnnotation
	// ======================================================================
	private int normCovTextFeatCode;

	// ======================================================================
    // uima.tcas.DocumentAnnotation
	// ======================================================================
	private int useNgramForCJKFeatureCode;
	/**
	 * Stays 0 when the optional feature is missing from the type system, the same as
	 * useNgramForCJKFeatureCode; checkWhitneyControlflowForExit then treats the flag as 0 instead
	 * of reading it from the CAS.
	 */
	private int useMorphologicalForHebrewFeatureCode;

    // ======================================================================
    // uima.tt.TokenAnnotation
	// ======================================================================
	private boolean isTokenRequired = true;
    private int tokenTypeCode;

    //uima.tt.NgramTokenAnnotation
    private int ngramTokenTypeCode;

	private boolean isTokenNumbersRequired = false;

    /**
     * 0 when the type system has no tokenNumber feature, which keeps process from ever asking for
     * token numbers.
     */
    private int tokenNumFeatCode;
    private int tokenPropsFeatCode;
    private int tokenTypeFeatCode;
    
    //uima.tt.NgramTokenAnnotation
    private int ngramTokenTypeFeatCode;

    /** running token number within the CAS (restarted per sentence when relative numbers are used) */
	private int tokenNumber;

	// ======================================================================
    // uima.tcas.DocumentAnnotation
	// ======================================================================
	private int documentTypeCode;
	private int languageFeatureCode;

	/**
	 * Base settings built in init; each configuration group starts from a copy of it, and process
	 * copies it again for languages lacking a group config or a dictionary.
	 */
	private NgramTokenizerConfig defaultConfig;

    // ======================================================================
    // uima.tt.SentenceAnnotation / ParagraphAnnotation
	// ======================================================================
	private RangeAnnotator sentence;
    private RangeAnnotator paragraph;

    // ======================================================================
    // NgramTokenizer specific variables
	// ======================================================================
	private Handler handler = new Handler();
	/**
	 * One tokenizer per config object, built on first use in process and kept until init runs
	 * again.
	 */
	private Map<NgramTokenizerConfig, NgramTokenizer> tokenizers;
	/**
	 * Keyed by trimmed lowercase language; filled from configuration groups in init and extended
	 * lazily in process.
	 */
	private Map<String, NgramTokenizerConfig> tokenizerConfig;

	// ======================================================================
	// Adding token annotation
	// ======================================================================
	private class Handler implements NgramTokenizer.Handler {

		/**
		 * Reused across callbacks and reset at the start of each, so no flag carries over from the
		 * previous token.
		 */
		private TokenProperties prop = new TokenProperties();

		public Handler() {}

		/**
		 * SENTENCE and NEWLINE close the current sentence at end, after emitting a special token
		 * when the span is non-empty (NEWLINE gets the n-gram flag, so it becomes an n-gram
		 * annotation); PARAGRAPH only closes the paragraph; every other type becomes a token, with
		 * NGRAM routed to the n-gram type and MATH_SYMBOL marked special and numeric, which
		 * tokenEntry writes as frost_TokenType 600.
		 */
		public void addToken(NgramTokenizer.Type type, int start, int end, char[] coveredText, EnumSet<NgramTokenizer.Property> properties)
		{
			prop.reset();

			if (type == NgramTokenizer.Type.SENTENCE || type == NgramTokenizer.Type.NEWLINE) {
				if (start != end) { // Make newline an actual token if not "at the end"
					prop.setSpecial(true);
					prop.setNgram(type == NgramTokenizer.Type.NEWLINE);
					tokenEntry(start, end, prop, coveredText);
				}
				// The sentence boundary is recorded even for an empty span, so a break at the very
				// end still closes the sentence.
				sentence.add(end);
			} else if (type == NgramTokenizer.Type.PARAGRAPH) {
				paragraph.add(end);
			} else {
				prop.setNgram(type == NgramTokenizer.Type.NGRAM);
				prop.setSpecial(type == NgramTokenizer.Type.PUNCTUATION || type == NgramTokenizer.Type.MATH_SYMBOL);
				prop.setNumeric(type == NgramTokenizer.Type.MATH_SYMBOL);
				tokenEntry(start, end, prop, coveredText);
			}
		}
	}

	/**
	 * Emits back-to-back range annotations: each add closes the range from the previous boundary
	 * to the given location. For example add(10), add(10), add(25) yields [0,10) numbered 1 and
	 * [10,25) numbered 2, because the second add(10) has startIndex equal to location and is
	 * skipped.
	 */
	private class RangeAnnotator {
		private boolean isRequired = true;
		private int typeCode;
		private boolean isNumbersRequired = false;
		private int numberFeatCode;
		private int startIndex;
		private int number;

	    protected RangeAnnotator(int typeCode, int numberFeatCode) {
	    	this.typeCode = typeCode;
	    	this.numberFeatCode = numberFeatCode;
	    	init();
	    }

	    /**
	     * Called by process for each document so ranges start at offset 0 and numbering at 1.
	     */
	    public void init()
	    {
	    	startIndex = 0;
	    	number = 1;
	    }

	    public void setRequired(boolean required)
	    {
	        // A typeCode of 0 means the type is missing from the type system, so the helper can
	        // never be switched on.
	        isRequired = required && (typeCode != 0);
	    }

	    public void setNumberRequired(boolean required)
	    {
	        isNumbersRequired = required && (typeCode != 0);
	    }

		public void add(int location)
		{
			CASImpl cas = NgramAnnotator.this.cas;
			// startIndex only advances when an annotation is created, so a disabled helper or a
			// repeated boundary leaves the state unchanged.
			if (isRequired && (startIndex < location)) {
				int addr = cas.ll_createFSAnnotCheck(typeCode);
				cas.ll_setIntValue(addr, startFeatCode, startIndex, false);
				cas.ll_setIntValue(addr, endFeatCode, location, false);
				if (isNumbersRequired) {
					cas.ll_setIntValue(addr, numberFeatCode, number, false);
				}
				ir.ll_addFS(addr, false);
				// The next range begins where this one ended; with relative numbering tokenNumber
				// then restarts at 1, and since both helpers share this code a paragraph boundary
				// restarts it as well as a sentence boundary.
				startIndex = location;
				number++;
				
				//Reset the token number to 1 if the relative numbers are set
		    	if(useRelativeTokenAndSentenceNumbers==true)
		    		tokenNumber=1;
			}
	    }
	}

	/**
	 * N-gram tokens become NgramTokenAnnotation with ngram_TokenType 1 when special and the
	 * normalized covered text when given; the rest become TokenAnnotation with frost_TokenType 600
	 * for numeric specials or 1 for other specials, plus the optional token number and the packed
	 * properties. Both kinds are indexed and advance tokenNumber, so n-grams use up numbers even
	 * though their annotations do not store one.
	 */
	private void tokenEntry(int start, int end, TokenProperties prop,  char[] coveredText) {
		int addr;
		if(prop.hasNgram()){
			addr = cas.ll_createFSAnnotCheck(ngramTokenTypeCode);
			cas.ll_setIntValue(addr, startFeatCode, start, false);
			if(prop.hasSpecial())
				cas.ll_setIntValue(addr,ngramTokenTypeFeatCode, 1, false);
			cas.ll_setIntValue(addr, endFeatCode, end, false);
			if(coveredText!=null)
				cas.ll_setCharBufferValue(addr, normCovTextFeatCode, coveredText, 0, coveredText.length, false);
		}else{
			addr = cas.ll_createFSAnnotCheck(tokenTypeCode);
			cas.ll_setIntValue(addr, startFeatCode, start, false);
			cas.ll_setIntValue(addr, endFeatCode, end, false);
			if(prop.hasSpecial())
				cas.ll_setIntValue(addr,tokenTypeFeatCode,prop.hasNumeric() ? 600 : 1,false);
			if (isTokenNumbersRequired) {	//Dont set the tokenNumber if its false as the default value is 0
				cas.ll_setIntValue(addr, tokenNumFeatCode, tokenNumber, false);
			}
			int tokProp=prop.getInt();
			cas.ll_setIntValue(addr, tokenPropsFeatCode, tokProp, false);
		}

		ir.ll_addFS(addr, false);
		tokenNumber++;
	}

	/**
	 * Returns null for a null language or when the ExternalDictionary resource cannot be accessed
	 * for it; a non-two-letter code is only logged. The cache key is the trimmed code without
	 * lowercasing, and a null result is not cached, so the resource is asked again on every such
	 * document.
	 */
	private final Dictionary loadDictionary(String lang) {
		if (lang == null) {
			s_logger.fine("Language is null. Will not load a dictionary.");
			return null;
		}
		lang = trimLanguage(lang);

		if (lang.length() != 2)
			s_logger.fine("Expected a two digit language code. Trimmed language is: "
			+ lang
			+ ". Check language configuration file.");

		if (dictionaries.isEmpty())
			s_logger.fine("There are no dictionaries at all.");

		Dictionary dict = dictionaries.get(lang);
		if (dict == null) {
			try {
				dict = ((DictionaryResource) context.getResourceObject("ExternalDictionary", new String[] {lang})).get();
				if (dict != null) {
					dictionaries.put(lang, dict);
				}
			} catch (ResourceAccessException e) {
				s_logger.fine("There is no dictionary for language "+lang);
			}
		}
		return dict;
	}

	/**
	 * Returns true when process should skip the document: never in UNKNOWN mode, and otherwise for
	 * Japanese, Chinese or Korean unless useNgramForCJK is non-zero, and for Hebrew unless the
	 * morphological flag is non-zero. For example "zh-CN" with useNgramForCJK 0 reduces to "zh"
	 * and returns true.
	 */
	private boolean checkWhitneyControlflowForExit(CAS cas){
		if(mode == Mode.UNKNOWN){ 
			return false;
		}
		LowLevelCAS llcas = cas.getLowLevelCAS();

		// Get the one and only DocumentAnnotation from the CAS
		LowLevelIterator llIter = llcas.ll_getIndexRepository().ll_getIndex("AnnotationIndex", documentTypeCode).ll_iterator();
		int docAnAddr = llIter.ll_get(); // Has only one DocumentAnotation so first one is all we need

		String existingLanguage = llcas.ll_getStringValue(docAnAddr, languageFeatureCode);
		// A missing language or one shorter than two characters gives no basis for the checks
		// below, so the document is processed.
		if (existingLanguage == null || existingLanguage.length() < 2) {
			return false;
		}
		String twoLetterLanguage = existingLanguage.substring(0,2).toLowerCase();

		if (twoLetterLanguage.equals("ja") ||
			twoLetterLanguage.equals("zh") ||
			twoLetterLanguage.equals("ko")) {

			int useNgramForCJK = useNgramForCJKFeatureCode == 0 ? 0 : llcas.ll_getIntValue(docAnAddr, useNgramForCJKFeatureCode);

			if (useNgramForCJK == 0) return true;
		}

		if (twoLetterLanguage.equals("he")) {
			int useMorphologicalForHebrew = useMorphologicalForHebrewFeatureCode == 0 ? 0 : llcas.ll_getIntValue(docAnAddr, useMorphologicalForHebrewFeatureCode);
			return useMorphologicalForHebrew == 0;
		}

		return false;
	}

    @Override
    public void process(CAS aCas) throws AnalysisEngineProcessException
    {
		if (checkWhitneyControlflowForExit(aCas)) return;

        ResultSpecification resultSpec = getResultSpecification();

		// In INDEXER or RUNTIME mode tokens are produced even when the result specification does
		// not list them.
		isTokenRequired = resultSpec.containsType("uima.tt.TokenAnnotation") || mode != Mode.UNKNOWN;
        if (tokenNumFeatCode != 0 && resultSpec.containsFeature("uima.tt.TokenAnnotation:tokenNumber"))
        	isTokenNumbersRequired=true;

        // Sentences are likewise always produced outside UNKNOWN mode, numbered only when the
        // specification asks for sentenceNumber.
        boolean isSentenceRequired = mode != Mode.UNKNOWN;
        boolean isSentenceNumbersRequired=false;
        if (resultSpec.containsType("uima.tt.SentenceAnnotation"))
        {
        	isSentenceRequired=true;
        	if(resultSpec.containsFeature("uima.tt.SentenceAnnotation:sentenceNumber"))
        		isSentenceNumbersRequired=true;
        }
        // Reset per document; setRequired is applied after init so a disabled helper creates
        // nothing for this document.
        sentence.init();
        sentence.setRequired(isSentenceRequired);
        sentence.setNumberRequired(isSentenceNumbersRequired);

    	boolean isParagraphRequired = false;
    	boolean isParagraphNumbersRequired=false;
        if (resultSpec.containsType("uima.tt.ParagraphAnnotation"))
        {
        	isParagraphRequired = true;
        	if (resultSpec.containsFeature("uima.tt.ParagraphAnnotation:paragraphNumber"))
        		isParagraphNumbersRequired=true;
        }
        paragraph.init();
        paragraph.setRequired(isParagraphRequired);
        paragraph.setNumberRequired(isParagraphNumbersRequired);
        // Must be assigned before the tokenizer runs because the Handler callbacks write through
        // cas and ir.
        cas = (CASImpl)aCas;

        ir = (FSIndexRepositoryImpl)aCas.getIndexRepository();

        // Nothing was requested, so the text is not tokenized at all.
        if(!isTokenRequired && !isSentenceRequired && !isParagraphRequired)
        	return;

        String docLanguage;
        docLanguage = aCas.getDocumentLanguage();
        // The UIMA default language value is mapped to English so a dictionary and config can
        // still be found.
        if (docLanguage.equals("x-unspecified"))
        {
        	docLanguage="en";
        	s_logger.fine("Changed language to en");
        }

        // loadDictionary trims the raw language itself; the trimmed, lowercased form is used only
        // for the config lookup that follows.
        Dictionary dic = loadDictionary(docLanguage);
        docLanguage = trimLanguage(docLanguage).toLowerCase();
    	// Token numbering restarts at 1 for each document.
    	tokenNumber = 1;

    	// With no group config or no dictionary, a fresh copy of the default is stored under the
    	// language, so the next document in that language gets the same object back and hits the
    	// tokenizer cache.
    	NgramTokenizerConfig config = tokenizerConfig.get(docLanguage);
    	if(config == null || dic == null){
    		// For languages which doesn't have dictionary we set default configuration of NGram.
    		config = new NgramTokenizerConfig(defaultConfig);
    		s_logger.fine("Created default NgramTokenizerConfig");
    		tokenizerConfig.put(docLanguage, config);
    	}

		NgramTokenizer tokenizer = tokenizers.get(config);
		if(tokenizer == null){
			tokenizer = new NgramTokenizer(config);
			tokenizers.put(config, tokenizer);
			s_logger.fine("Tokenizer created. There are "+tokenizers.size()+" tokenizers.");
		}

		String text = aCas.getDocumentText();
		try{
			// Any exception from the tokenizer is logged and swallowed; annotations already added
			// stay in the CAS and the final boundaries below are still closed.
			tokenizer.process(text.toCharArray(), handler, dic);
		}catch(Exception ex){
			s_logger.warning("Exception while processing tokens: " + ex);
		}

		// Closes the last sentence and paragraph at the end of the text; if a boundary already
		// sits there, RangeAnnotator skips it and no empty range is created.
		int lastChar = text.length();
		sentence.add(lastChar);
		paragraph.add(lastChar);

        s_logger.exiting("NgramAnnotator", "process");
    }

    @Override
    public void initialize(UimaContext ctx)
            throws ResourceInitializationException
    {
        context = ctx;
        init();
    }

	/**
	 * Creates fresh caches, then reads mode, relative numbering and the default n-gram settings
	 * (NgramCount falls back to 2). Each configuration group gets a copy of the default overridden
	 * only by the parameters that group sets, stored under its trimmed lowercase name; a
	 * ResourceAccessException is rethrown as ResourceInitializationException.
	 */
	public void init() throws ResourceInitializationException{
		try{
			tokenizers = new HashMap<NgramTokenizerConfig, NgramTokenizer>();
			tokenizerConfig = new HashMap<String, NgramTokenizerConfig>();

			dictionaries = new WeakHashMap<String, Dictionary>();
			String annotatorMode = safeGetConfigParameterValue(context, "AnnotatorMode", (String)null);
			if ("indexer".equalsIgnoreCase(annotatorMode))
				mode = Mode.INDEXER;
			else if ("runtime".equalsIgnoreCase(annotatorMode))
				mode = Mode.RUNTIME;
			else mode = Mode.UNKNOWN;


			useRelativeTokenAndSentenceNumbers=safeGetConfigParameterValue(context, "UseRelativeTokenAndSentenceNumbers", false);

			final int defaultNgramCount = safeGetConfigParameterValue(context, "NgramCount",2);
            final String[] defaultNgramChars = safeGetConfigParameterValue(context, "NgramCharacters",DEFAULT_NGRAM_CHARS);
            final String[] defaultIgnoreWhitespace = safeGetConfigParameterValue(context, "IgnoreWhitespace",DEFAULT_IGNORE_WHITESPACE);

			defaultConfig=new NgramTokenizerConfig();
			defaultConfig.setIgnoreWhitespaceCategories(getCategories(defaultIgnoreWhitespace));
			defaultConfig.setGram(defaultNgramCount);
			defaultConfig.setNgramCategories(getCategories(defaultNgramChars));
			defaultConfig.setIgnorePunctuation(safeGetConfigParameterValue(context, "IgnorePunctuationTokens", false));
			defaultConfig.setIgnoreSentenceBreakers(safeGetConfigParameterValue(context, "IgnoreSentenceBreakers", false));
			// Set on defaultConfig before the group copies below are made from it.
			if(this.mode == Mode.RUNTIME){
				defaultConfig.setRuntimeConfig(new NgramTokenizerConfig.RuntimeConfig());
			}

			String[] groups = context.getConfigurationGroupNames();
			for (String group : groups) {
				NgramTokenizerConfig config = new NgramTokenizerConfig(defaultConfig);
				String lang = trimLanguage(group).toLowerCase();

				Integer count = ((Integer)context.getConfigParameterValue(group, "NgramCount"));
				if(count != null){
					config.setGram(count);
				}

				String[] ignoreWhitespace = (String[])context.getConfigParameterValue(group, "IgnoreWhitespace");
				if(ignoreWhitespace != null){
					config.setIgnoreWhitespaceCategories(getCategories(ignoreWhitespace));
				}

				// This local named mode holds the NgramCharacters values and shadows the mode
				// field inside the loop.
				String[] mode = (String[])context.getConfigParameterValue(group, "NgramCharacters");
				if(mode != null){
					config.setNgramCategories(getCategories(mode));
				}

				Boolean ignorePunctuation = (Boolean)context.getConfigParameterValue(group, "IgnorePunctuationTokens");
				if(ignorePunctuation != null){
					config.setIgnorePunctuation(ignorePunctuation);
				}

				Boolean ignoreSentence = (Boolean)context.getConfigParameterValue(group, "IgnoreSentenceBreakers");
				if(ignoreSentence != null){
					config.setIgnoreSentenceBreakers(ignoreSentence);
				}

				tokenizerConfig.put(lang, config);
			}
		}catch(ResourceAccessException e){
			throw new ResourceInitializationException(e);
		}
	}

    /**
     * Required types and features are looked up with true; optional ones with false, and their
     * codes stay 0 when absent, which disables the matching output elsewhere. The helpers are
     * built last because they need the sentence and paragraph codes found here.
     */
    public void typeSystemInit(TypeSystem ts)
            throws AnalysisEngineProcessException
	{
        Type tokenType = initType("uima.tt.TokenAnnotation", ts, true);
        tokenTypeCode = getTypeCode(tokenType);

        Feature tokenPropsFeat = initFeature("uima.tt.TokenAnnotation:tokenProperties", ts, true);
        tokenPropsFeatCode = getFeatCode(tokenPropsFeat);
        
        Feature tokenTypeFeat = initFeature("uima.tt.TokenLikeAnnotation:frost_TokenType", ts, true);
        tokenTypeFeatCode = getFeatCode(tokenTypeFeat);
        
        Feature ngramTokenTypeFeat = initFeature("uima.tt.NgramTokenAnnotation:ngram_TokenType", ts, true);
        ngramTokenTypeFeatCode = getFeatCode(ngramTokenTypeFeat);
        
        Feature startFeat = initFeature("uima.tcas.Annotation:begin", ts, true);
        startFeatCode = getFeatCode(startFeat);
        Feature endFeat = initFeature("uima.tcas.Annotation:end", ts, true);
        endFeatCode = getFeatCode(endFeat);

		Type ngramTokenType = initType("uima.tt.NgramTokenAnnotation", ts, true);
		ngramTokenTypeCode = getTypeCode(ngramTokenType);
		Feature normCovTextFeat = initFeature("uima.tt.NgramTokenAnnotation:normalizedCoveredText", ts, true);
		normCovTextFeatCode = getFeatCode(normCovTextFeat);

        // The sentence type is optional; without it sentenceTypeCode stays 0 and the sentence
        // helper can never be enabled.
        Type sentenceType = initType("uima.tt.SentenceAnnotation", ts, false);
        int sentenceTypeCode = 0;
        int sentenceNumFeatCode = 0;
        if (sentenceType!=null) {
        	sentenceTypeCode=getTypeCode(sentenceType);
        	Feature sentenceNumFeat = initFeature("uima.tt.SentenceAnnotation:sentenceNumber", ts, false);
        	if (sentenceNumFeat!=null) {
        		sentenceNumFeatCode = getFeatCode(sentenceNumFeat);
        	}
        }

        int paraTypeCode = 0;
        int paraNumFeatCode = 0;
        Type paraType = initType("uima.tt.ParagraphAnnotation", ts, false);
        if (paraType!=null) {
        	paraTypeCode=getTypeCode(paraType);
        	Feature paraNumFeat = initFeature("uima.tt.ParagraphAnnotation:paragraphNumber", ts, false);
        	if (paraNumFeat!=null) {
        		paraNumFeatCode = getFeatCode(paraNumFeat);
        	}
        }

        Feature tokenNumFeat = initFeature("uima.tt.TokenAnnotation:tokenNumber", ts, false);
        tokenNumFeatCode = 0;
        if (tokenNumFeat!=null) {
        	tokenNumFeatCode = getFeatCode(tokenNumFeat);
        }

        Type documentType = initType("uima.tcas.DocumentAnnotation", ts, true);
        documentTypeCode = getTypeCode(documentType);
        
        Feature doclangFeature = initFeature("uima.tcas.DocumentAnnotation:language", ts, true);
        languageFeatureCode = getFeatCode(doclangFeature);        

        Feature useNgramforCJKFeature = initFeature("uima.tcas.DocumentAnnotation:useNgramForCJK", ts, false);
        if (useNgramforCJKFeature == null) {
        	useNgramForCJKFeatureCode = 0;
        } else {
	        useNgramForCJKFeatureCode = getFeatCode(useNgramforCJKFeature);
        }

        Feature useMorphologicalForHebrewFeature = initFeature("uima.tcas.DocumentAnnotation:enableHebrewMorphologicalDictionary", ts, false);
        if (useMorphologicalForHebrewFeature == null) {
        	useMorphologicalForHebrewFeatureCode = 0;
        } else {
        	useMorphologicalForHebrewFeatureCode = getFeatCode(useMorphologicalForHebrewFeature);
        }

        // Allocate the helpers
        sentence = new RangeAnnotator(sentenceTypeCode, sentenceNumFeatCode);
        paragraph = new RangeAnnotator(paraTypeCode, paraNumFeatCode);
    }

	/**
	 * destroy does nothing, so this amounts to init: caches and configs are rebuilt, dropping
	 * every cached tokenizer and dictionary.
	 */
	public void reconfigure() throws ResourceInitializationException {
		destroy();
		init();
	}

	public void destroy() {
	}

	/**
	 * Matches each entry case-insensitively against alphabet, number and other, ignoring anything
	 * else; null or empty input gives an empty set. For example {"Alphabet", "digits"} yields just
	 * ALPHABET.
	 */
	private static EnumSet<NgramTokenizerConfig.CharCategory> getCategories(String[] chars){
		EnumSet<NgramTokenizerConfig.CharCategory> categories = EnumSet.noneOf(NgramTokenizerConfig.CharCategory.class);
		if(chars != null)
		for(int i=0;i<chars.length;i++){
			if("alphabet".equalsIgnoreCase(chars[i])){
				categories.add(NgramTokenizerConfig.CharCategory.ALPHABET);
			}else if("number".equalsIgnoreCase(chars[i])){
				categories.add(NgramTokenizerConfig.CharCategory.NUMBER);
			}else if("other".equalsIgnoreCase(chars[i])){
				categories.add(NgramTokenizerConfig.CharCategory.OTHER);
			}
		}
		return categories;
	}
}
