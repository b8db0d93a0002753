/*
 * Tokenizes document text by running a UIMA analysis engine over one CAS, which configure builds
 * and later calls reuse. process splits text longer than the configured indexing chunk size into
 * pieces that end at whitespace or an ideographic full stop. For each piece, preloadCAS fills the
 * CAS with the text, option flags, languages and XML annotations, the engine runs, and the
 * subclass's extractAnnotations reads the results. The CAS is reset after each piece and when
 * process ends, and the language found in one piece becomes the known language of the next.
 * generateRegularTokens turns an iterator's original and lemmas into TToken entries.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.tokenizer.AbstractTokenizer;
import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenizerException;
import com.ibm.es.nuvo.tokenizer.TokenizerProcessInput;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASRuntimeException;
import org.apache.uima.cas.impl.LowLevelCAS;
import org.apache.uima.cas.impl.LowLevelIndexRepository;
import org.apache.uima.cas.impl.LowLevelIterator;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.ResourceManager;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;

/**
 * Abstract base class for the CAS tokenizers.
 */
public abstract class AbstractCASTokenizer extends AbstractTokenizer
{
    private static String s_className = AbstractCASTokenizer.class.getName();

    /** Class logger */
    private static final Logger s_logger = Logger.getLogger(s_className);

	/** Copyright */
	private static final String copyright = "Acme Confidential OCO Source Materials "
			+ "© Copyright Acme Ltd. 2006, 2012.  "
			+ " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with Acme Ltd.";
	
	/**
	 * Configuration properties for talking to UIMA. 
	 */
	public static final String PARAM_DESC = "whitney.tokenizer.uima.descriptor";
	/**
	 * Configuration properties for talking to UIMA. 
	 */
	public static final String PARAM_DATA = "whitney.tokenizer.uima.data";
	/**
	 * Configuration properties for talking to UIMA. 
	 */
	public static final String PARAM_OPTS = "whitney.tokenizer.uima.options";
	/**
	 * Configuration properties for talking to UIMA. 
	 */
	public static final String PARAM_INIT_SIZE = "whitney.tokenizer.uima.cas.initsize";
	/**
	 * Parameter to enable n-gram for CJK. Default is false.
	 */
	public static final String PARAM_FORCE_NGRAM = "whitney.tokenizer.force_ngram";
	/**
	 * Property keys read by configure; a flag is on only when the value equals "true" ignoring
	 * case, so a missing key means off.
	 */
	public static final String PARAM_USE_HEBREW_MORPHOLOGICAL_DICTIONARY = "whitney.tokenizer.use_hebrew_morphological_dictionary";
	public static final String PARAM_INDEX_ALL_LEMMAS = "whitney.tokenizer.all_lemmas";
	
	/**
	 * The engine and its single CAS are created together in initUimaTae and dropped by destroyTAE;
	 * the same CAS is refilled for every chunk of every document, so it is reset before reuse.
	 */
	protected AnalysisEngine tae;
	protected CAS tcas;
	protected boolean firstTokenForElement = true;
	/**
	 * Type and feature codes are looked up by name once in initUimaTae; preloadCAS uses them to
	 * write features of the document annotation through the low-level CAS API.
	 */
	protected int documentTypeCode;
	private int useNgramForCJKFeatureCode;
	private int enableHebrewMorphologicalDictionaryCode;
	private int indexAllLemmasFeatureCode;
	protected int fallbackLanguageFeatureCode;
	protected XMLLowLevelCASSupport xll;
	private int xmlAttrValueTextBeginFeatureCode;
	private boolean useNgramForCJK;
	private boolean enableHebrewMorphologicalDictionary;
	private boolean indexAllLemmas;

	/**
	 * when a math symbol is seen, create the given token type and use as the original
	 * token instead of the actual character. 
	 */
	private static final String UIMA_PARAM_USE_PUNC_FOR_MATH = "CreatePunctuationInsteadOfMathSymbol";
	/**
	 * when a currency symbol is seen, create the given token type and use as the original
	 * token instead of the actual character. 
	 */
	private static final String UIMA_PARAM_USE_PUNC_FOR_CURRENCY = "CreatePunctuationInsteadOfCurrencySymbol";
	/**
	 * Read from the engine's own configuration parameters in initUimaTae; true when the engine
	 * does not define them as Boolean values.
	 */
	protected boolean usePuncForMathSymbol;
    protected boolean usePuncForCurrencySymbol;

    /**
     * Offset in the document text where the attribute value area begins; preloadCAS adds it to
     * each attribute's relative value start.
     */
    protected int startOfAttributeValues;

    /**
     * A part of the document text together with its start and end positions
     * in the original text.
     */
    private class TextChunk {
        /**
         * Start and end are inclusive offsets into the full original text, so the chunk text is
         * the subsequence from start up to end + 1.
         */
        private int m_startPos;
        private int m_endPos;
        private CharSequence m_textChunk;

        public TextChunk(int startPosition, int endPosition) {
            m_startPos = startPosition;
            m_endPos = endPosition;
        }

        public void setChunkText(CharSequence chunk) {
            m_textChunk = chunk;
        }

        public CharSequence getChunkText() {
            return m_textChunk;
        }

        public void setStartPosition(int start) {
            m_startPos = start;
        }

        public int getStartPosition() {
            return m_startPos;
        }

        public void setEndPosition(int end) {
            m_endPos = end;
        }

        public int getEndPosition() {
            return m_endPos;
        }
    }

    protected abstract void extractAnnotations(final CAS tcas, ResultHandler th);

    /**
     * Called by processChunk after the engine has run; cromulation gets the chunk's begin offset
     * in the original text (0 for the first), and chunkEnd gets its inclusive end offset, or -1
     * when the whole text was processed as a single chunk.
     */
    protected abstract void extractAnnotations(final CAS tcas, ResultHandler th, int cromulation, boolean isLastChunk, int chunkEnd);
  
	/**
	 * Preloads the cas to give to the analysis engine. If the input is XML, we extract 
	 * that information here and write it to CAS.
	 * 
	 * @param c the CAS to fill
	 * @param tpi the tokenizer input
	 * @param newDocument true if this is the first chunk of a document
	 */
	protected void preloadCAS(CAS c, TokenizerProcessInput tpi, boolean newDocument)
	{
		String docTextAsString = tpi.getText().toString();
	
		c.setDocumentText(docTextAsString);	
		startOfAttributeValues = tpi.getStartOfAttributeValues();
		
		LowLevelCAS llcas = c.getLowLevelCAS();
		
		LowLevelIndexRepository llir = llcas.ll_getIndexRepository();
		// The first entry of the annotation index for the document annotation type is the
		// annotation whose features receive the option flags below.
		LowLevelIterator llIter = llir.ll_getIndex("AnnotationIndex", documentTypeCode).ll_iterator();
		int docAnAddr = llIter.ll_get();
		// Each flag has its own encoding: n-gram writes 2 for on and 1 for off, all-lemmas writes
		// 1 and 0, Hebrew writes 1 for on and 2 for off; changing one encoding changes what the
		// engine reads.
		llcas.ll_setIntValue(docAnAddr, useNgramForCJKFeatureCode, useNgramForCJK ? 2 : 1);
		llcas.ll_setIntValue(docAnAddr, indexAllLemmasFeatureCode, indexAllLemmas ? 1 : 0);
		llcas.ll_setIntValue(docAnAddr, enableHebrewMorphologicalDictionaryCode, enableHebrewMorphologicalDictionary ? 1 : 2);
		// The default language is stored only as the fallback-language feature, while a known
		// language is set as the CAS document language.
		if (tpi.getDefaultLanguage() != null) {
			llcas.ll_setStringValue(docAnAddr, fallbackLanguageFeatureCode, tpi.getDefaultLanguage());
		}
		if (tpi.getKnownLanguage() != null) {
			c.setDocumentLanguage(tpi.getKnownLanguage());
		}
		// Called even when there are no XML buffers; newDocument is true only for the chunk that
		// begins at offset 0.
		xll.setXMLTextBuffers(tpi.getXMLTextBuffers(), newDocument);
		if (tpi.getXMLTextBuffers() != null) {
			llcas.ll_setIntValue(docAnAddr, xmlAttrValueTextBeginFeatureCode, startOfAttributeValues);
			// Each tag becomes a Tag annotation over [textStart, textStart + length). Its serial
			// number, last descendant and depth are copied onto the tag and onto every one of its
			// attributes, so each attribute carries its element's serial.
			Iterator<XMLTagInfo> tagIter = tpi.getXMLTagInfo();
			while (tagIter != null && tagIter.hasNext()) {
				XMLTagInfo xmlTagInfo = tagIter.next();
				int textStart = xmlTagInfo.getTagTextStartPos();
				int textEnd = textStart + xmlTagInfo.getTagTextLength();
				int serial = xmlTagInfo.getSerialNumber();
				int lastDesc = xmlTagInfo.getLastDescendant();
				int depth = xmlTagInfo.getDepth();
				xmlTagInfo.getLongValue();
				xmlTagInfo.getDoubleValue();
				XMLLowLevelCASSupport.Tag tag = xll.new Tag();
				tag.setTagAttrBegin(textStart);
				tag.setTagAttrEnd(textEnd);
				tag.setTagAttrName(xmlTagInfo.getTagName());
				tag.setTagAttrSerial(serial);
				tag.setTagAttrLastDescendant(lastDesc);
				tag.setTagAttrDepth(depth);
				tag.addToIndex();
				Iterator<XMLTagInfo.Attribute> attrIter = xmlTagInfo.getAttributes();
				while (attrIter != null && attrIter.hasNext()) {
					XMLTagInfo.Attribute attr = attrIter.next();
					XMLLowLevelCASSupport.Attr xllAttr = xll.new Attr();
					// Attribute positions are relative to the attribute value area; with
					// startOfAttributeValues 500, a value start of 12 and a length of 5, the
					// annotation spans 512 to 517.
					int valueStart = attr.getValueStartPos() + startOfAttributeValues;
					int valueEnd = valueStart + attr.getValueLength();
					xllAttr.setTagAttrBegin(valueStart);
					xllAttr.setTagAttrEnd(valueEnd);
					xllAttr.setTagAttrName(attr.getName());
					xllAttr.setTagAttrSerial(serial);
					xllAttr.setTagAttrLastDescendant(lastDesc);
					xllAttr.setTagAttrDepth(depth);
					xllAttr.addToIndex();
					xllAttr.setDateValue(attr.getDateValue());
					// If an attribute has both a long and a double value, the double is set last.
					if (attr.getLongValue() != null) {
						xllAttr.setNumericValue(attr.getLongValue());
					}
					if (attr.getDoubleValue() != null) {
						xllAttr.setNumericValue(attr.getDoubleValue());
					}
				}
			}
		}
	}
	
	/**
	 * Chunk count is the ceiling of length / chunk size; with 25000 characters and a chunk size of
	 * 10000 it is 2 + 1 = 3. The count only selects the single-chunk path and feeds the log, and
	 * because chunks end at the last break, the real number can be higher.
	 */
	@Override
	public void process(ResultHandler th, TokenizerProcessInput tpi)
			throws TokenizerException 
	{

		int numChunks = 1;
		boolean isLastChunk = true;

        int originalTextLength = tpi.getText().length();
        CharSequence originalText = null;

        if (originalTextLength > CFG.Preloaded.System.indexingChunkSize.intValue())
		{
          	numChunks = originalTextLength / CFG.Preloaded.System.indexingChunkSize.intValue();
          	
          	if (originalTextLength % CFG.Preloaded.System.indexingChunkSize.intValue() > 0)
          	{
          		numChunks++;
          	}
        }

        TextChunk chunkToProcess = null;
        int lastChunkEnd = -1;
        
		try {
			
            // If there is only one chunk, there is no need to break up.
			if (numChunks == 1)
			{
				// Text no longer than the chunk size goes through in one pass with begin 0 and
				// chunk end -1.
				processChunk(th, tpi, 0, true, lastChunkEnd);
			}

			else if (tpi.getIsXML())
			{
				if ( s_logger.isLoggable( Level.FINE ) )
				{
	    			s_logger.log( Level.FINE, "XML document size is: " + originalTextLength + " characters. " +  
		                      "Breaking into at least " + numChunks  + " chunks." );
				}

				// Each chunk starts one past the previous chunk's inclusive end, and it is the
				// last when its end reaches length - 1. tpi's text is replaced by each chunk and
				// is not restored, so afterwards tpi holds the final chunk.
				isLastChunk = false;
				originalText = tpi.getText();
				
				do
				{	
                    chunkToProcess = getNextChunk(lastChunkEnd, CFG.Preloaded.System.indexingChunkSize, originalText, tpi.getDocumentId());

					if (chunkToProcess.getEndPosition() == (originalTextLength - 1))
						isLastChunk = true;
					
					tpi.setText(chunkToProcess.getChunkText());
					int beginChunk = lastChunkEnd + 1;
					lastChunkEnd = chunkToProcess.getEndPosition();

					processChunk(th, tpi, beginChunk, isLastChunk, lastChunkEnd);
					// The detected language is saved before the reset, which clears the CAS, so
					// later chunks keep the language of earlier ones.
					tpi.setKnownLanguage(tcas.getDocumentLanguage());
					tcas.reset();
				}
				while (!isLastChunk);
				
			}
			
			else
			{
				
				if ( s_logger.isLoggable( Level.FINE ) )
				{
	    			s_logger.log( Level.FINE, "Text size is: " + originalTextLength + " characters. " +  
		                      "Breaking into at least " + numChunks  + " chunks." );
				}
				isLastChunk = false;
				originalText = tpi.getText();
				
				do
				{
                    // This loop is the same as the XML one; the two branches differ only in their
                    // log text.
                    chunkToProcess = getNextChunk(lastChunkEnd, CFG.Preloaded.System.indexingChunkSize, originalText, tpi.getDocumentId());
					
					if (chunkToProcess.getEndPosition() == (originalTextLength - 1))
						isLastChunk = true;
					
					tpi.setText(chunkToProcess.getChunkText());
					int beginChunk = lastChunkEnd + 1;
					lastChunkEnd = chunkToProcess.getEndPosition();

					processChunk(th, tpi, beginChunk, isLastChunk, lastChunkEnd);
					tpi.setKnownLanguage(tcas.getDocumentLanguage());
					tcas.reset();
				}
				while (!isLastChunk);

			}
		} catch (CASRuntimeException e) {
			Message msg = new Message("P6001E.CANNOT_PROCESS_CAS");
			throw new TokenizerException(msg, e);
		} catch (AnalysisEngineProcessException e) {
			Message msg = new Message("P6001E.CANNOT_PROCESS_CAS");
			throw new TokenizerException(msg, e);
		}
		catch (StackOverflowError e) {
			// Caught on its own so that the Throwable clause below does not wrap it.
			throw e;
		}
		catch (RuntimeException e) {
			// Runtime exceptions other than CASRuntimeException pass through unwrapped; this
			// clause must come before the Throwable one and after the CASRuntimeException one.
			throw e;
		}
		catch (Throwable e) {
			Message msg = new Message("P6001E.CANNOT_PROCESS_CAS");
			throw new TokenizerException(msg, e);
		} finally {
			// Resetting here also empties the CAS when processing fails, so the next call starts
			// from a clean state.
			tcas.reset();
		}
	}

    /**
     * Takes up to chunkSize characters after lastEnd (end clipped to the last index), then cuts
     * back to the last token break, which stays in this chunk. Example: lastEnd -1, size 10000,
     * text 25000, last space at chunk index 9980 gives chunk 0..9980, and the next starts at 9981.
     * Without a break, a chunk over 100 characters fails and a shorter one is kept whole.
     */
    private TextChunk getNextChunk(int lastEnd, int chunkSize, CharSequence originalText, String docId) throws TokenizerException
    {
        int startPos = lastEnd + 1;
        int endPos = lastEnd + chunkSize;
        
        if (endPos > (originalText.length() - 1))
            endPos = originalText.length() - 1;
     
        CharSequence chunkText = originalText.subSequence(startPos, endPos + 1);
        int newEndPos = endPos;
       
        int breakPos = findLastTokenBreak(chunkText);

        int chunkLength = chunkText.length();
        
        // if no break found but the chunk is larger than 100 characters, this is a problem
        if (breakPos == -1 && chunkLength > 100)
        {
            breakPos = chunkText.length() - 1;

            // The document id is base64-decoded as UTF-8 before being put into the error message.
            String docID = InyoUtil.base64ToString(docId, "UTF-8" );
            Message msg = new Message("P0060E.NO_TOKEN_BREAK_IN_LARGE_DOCUMENT", new String[]{docID});
            throw new TokenizerException(msg);
        }

        // no break found but chunk less than 100, just take all of it.
        else if (breakPos == -1 && chunkText.length() <= 100)
        {
            breakPos =  chunkText.length();
        }

        // Else we found a break in the chunk
        else if (breakPos != (chunkText.length() - 1))
        {
            newEndPos = startPos + breakPos;
            chunkText = originalText.subSequence(startPos, newEndPos + 1);
        }

        TextChunk ret = new TextChunk(startPos, newEndPos);
        ret.setChunkText(chunkText);
        
        return ret;
    }
    
    /**
     * Returns the largest index among the last space, tab, carriage return, line feed and
     * ideographic full stop, or -1 if none occurs; after sorting, the -1 entries come first and
     * the maximum is at index 4.
     */
    private int findLastTokenBreak(CharSequence text)
    {
        String textAsString = text.toString();
        
        int tokenBreaks[] = new int[5]; 
        
        tokenBreaks[0] = textAsString.lastIndexOf(" ");
        tokenBreaks[1] = textAsString.lastIndexOf("\t");
        tokenBreaks[2] = textAsString.lastIndexOf("\r");
        tokenBreaks[3] = textAsString.lastIndexOf("\n");
        tokenBreaks[4] = textAsString.lastIndexOf("\u3002"); // ideographic full stop
        
        // Sort the array of token breaks to get the last token break at end of array.
        Arrays.sort(tokenBreaks);
        
        return tokenBreaks[4];
    }
	
	/**
	 * A chunk beginning at offset 0 counts as a new document. Preload failures are wrapped as
	 * AnalysisEngineProcessException, which process in turn reports as a TokenizerException.
	 */
	private void processChunk(ResultHandler th, TokenizerProcessInput tpi, int chunkBeginPosition, boolean isLastChunk, int chunkEndPosition) 
	    throws AnalysisEngineProcessException
	{
		try {
		    boolean isNewDocument = chunkBeginPosition == 0;
            preloadCAS(tcas, tpi, isNewDocument);
		} catch (Exception e) {
			throw new AnalysisEngineProcessException(e);
		}
		tae.process(tcas);
		extractAnnotations(tcas, th, chunkBeginPosition, isLastChunk, chunkEndPosition);
	}
	
	/**
	 * Configure the UIMA engine from the given properties.
	 */
	@Override
	public void configure(Properties params) throws TokenizerException {
		
		// Null properties raise NullPointerException before anything is changed.
		if (params == null) 
            throw new NullPointerException();

        String desc = params.getProperty(PARAM_DESC);
		String data = params.getProperty(PARAM_DATA);
		String init = params.getProperty(PARAM_INIT_SIZE);
		useNgramForCJK = "true".equalsIgnoreCase(params.getProperty(PARAM_FORCE_NGRAM));		
		enableHebrewMorphologicalDictionary = "true".equalsIgnoreCase(params.getProperty(PARAM_USE_HEBREW_MORPHOLOGICAL_DICTIONARY));
		indexAllLemmas = "true".equalsIgnoreCase(params.getProperty(PARAM_INDEX_ALL_LEMMAS));
		// The old engine is destroyed first, so if initialization then fails, the tokenizer is
		// left with no engine or CAS.
		destroyTAE();    
		initUimaTae(desc, data, init);
	}

	/**
	 * Initialize the UIMA stuff for this VM. 
	 * 
	 * @param aTaeDescriptorName path of the TAE descriptor file
	 * @param uimaDataPath UIMA data path, may be null
	 * @param initSize initial CAS heap size, may be null
	 * @throws TokenizerException
	 */
	private void initUimaTae(final String aTaeDescriptorName, String uimaDataPath, String initSize) 
		throws TokenizerException {
		boolean validArg = false;
		// The descriptor must be an existing regular file, or an IllegalArgumentException is
		// thrown instead of a TokenizerException.
		File taeDescriptor = new File(aTaeDescriptorName);
		validArg = taeDescriptor.exists() && !taeDescriptor.isDirectory();
		
		if (!validArg)
			throw new IllegalArgumentException(taeDescriptor + " TAE descriptor file not found.");
		
		try {
			
			XMLInputSource in = new XMLInputSource(taeDescriptor);
			ResourceSpecifier specifier = UIMAFramework.getXMLParser().parseResourceSpecifier(in);
			ResourceManager rsrcMgr = UIMAFramework.newDefaultResourceManager();
			if (uimaDataPath != null) {
				rsrcMgr.setDataPath(uimaDataPath);
			}
			Properties perfProps = UIMAFramework.getDefaultPerformanceTuningProperties();
			// A non-null initSize is passed as the CAS initial heap size in the performance tuning
			// settings given to produceTAE.
			if (initSize != null) {
				perfProps.setProperty("cas_initial_heap_size", initSize);
			}
			HashMap<String, Object> props = new HashMap<String, Object>();
			props.put("PERFORMANCE_TUNING_SETTINGS", perfProps);

			tae = UIMAFramework.produceTAE(specifier, rsrcMgr, props);
			tcas = tae.newCAS();
			LowLevelCAS llCas = tcas.getLowLevelCAS();
			xll = new XMLLowLevelCASSupport(tcas);
			// The engine's type system must define these features on uima.tcas.DocumentAnnotation,
			// because preloadCAS writes to them for every chunk.
			documentTypeCode = llCas.ll_getTypeSystem().ll_getCodeForTypeName("uima.tcas.DocumentAnnotation");
			useNgramForCJKFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:useNgramForCJK");
			enableHebrewMorphologicalDictionaryCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:enableHebrewMorphologicalDictionary");
			indexAllLemmasFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:indexAllLemmas");
			fallbackLanguageFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:fallbackLanguage");
			xmlAttrValueTextBeginFeatureCode = llCas.ll_getTypeSystem().ll_getCodeForFeatureName("uima.tcas.DocumentAnnotation:xmlAttrValueTextBegin");

			usePuncForMathSymbol = getConfigParameterValue(tae, UIMA_PARAM_USE_PUNC_FOR_MATH, true);
			usePuncForCurrencySymbol = getConfigParameterValue(tae, UIMA_PARAM_USE_PUNC_FOR_CURRENCY, true);
			
		} 
		catch (IOException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		} catch (InvalidXMLException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		} catch (ResourceInitializationException e) {
			Message msg = new Message("P6000E.CANNOT_CREATE_CAS_TOKENIZER");
			msg.addArgument(aTaeDescriptorName);
			msg.addArgument(uimaDataPath);
			throw new TokenizerException(msg, e);
		}
	}

	/**
	 * CAS references are dropped before the engine is destroyed; each is null until initUimaTae
	 * succeeds again.
	 */
	private void destroyTAE() {
		tcas = null;
		xll = null;
		if (tae != null) {
			tae.destroy();
			tae = null;
		}
	}
	
	/**
	 * Compares ignoring case, one character at a time through Character.toLowerCase, after first
	 * requiring equal lengths: "Running" and "running" match, but "ran" and "run" do not. The
	 * first character is checked first, then the rest from the end down to index 1.
	 */
	protected boolean lemmaEqualsOriginal(CharSequence original, CharSequence lemma) {
		int oLen = original.length();
		int lLen = lemma.length();
		if (oLen != lLen) return false;
		if (Character.toLowerCase(original.charAt(0))
		    != Character.toLowerCase(lemma.charAt(0))) {
			return false;
		}
		for (int i = lLen-1; i > 0; i--) {
			if (Character.toLowerCase(original.charAt(i))
				!= Character.toLowerCase(lemma.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * One list kept per tokenizer and handed to getLemmas on every call.
	 */
	private List<CharSequence> lemmaList = new ArrayList<CharSequence>();
	
	/**
	 * Clears tokens and then adds the original, typed BOTH if some lemma equals it ignoring case
	 * and ORIGINAL otherwise, followed by each remaining lemma as LEMMA. Example: original "Cats"
	 * with lemmas [cat, cats] removes "cats" and yields [Cats BOTH, cat LEMMA]. isRuntime is not
	 * read here.
	 */
	protected void generateRegularTokens(List<TToken> tokens, TokenIterator it,
			boolean	isRuntime) {
		tokens.clear();
		CharSequence orig = it.getOriginal();
		List<CharSequence> lemmas;
		boolean equalLemma = false;
		if (indexAllLemmas) {
			lemmas = it.getLemmas(lemmaList);
			if (lemmas != null) {
				// Walks backwards so that removing an entry by index does not skip the one after
				// it.
				for (int i = lemmas.size()-1; i >= 0; i--) {
					if (lemmaEqualsOriginal(orig, lemmas.get(i))) {
						lemmas.remove(i);
						equalLemma = true;
					}
				}
				if (lemmas.size() == 0) {
					lemmas = null;
				}
			}
			if (equalLemma) {
				tokens.add(TToken.newToken(orig, TToken.Type.BOTH));
			}
			else {
				tokens.add(TToken.newToken(orig, TToken.Type.ORIGINAL));
			}
			if (lemmas != null) {
				for (int i = 0; i < lemmas.size(); i++) {
					tokens.add(TToken.newToken(lemmas.get(i), TToken.Type.LEMMA));
				}
			}		
		}
		else {
			// Without the all-lemmas option only one lemma is considered; a null lemma produces
			// just an ORIGINAL token.
			CharSequence lemma = it.getLemma();
			if (lemma != null && lemmaEqualsOriginal(orig, lemma)) {
				lemma = null;
				equalLemma = true;
			}
			if (equalLemma) {
				tokens.add(TToken.newToken(orig, TToken.Type.BOTH));
			}
			else {
				tokens.add(TToken.newToken(orig, TToken.Type.ORIGINAL));
				if (lemma != null) {
					tokens.add(TToken.newToken(lemma, TToken.Type.LEMMA));
				}
			}
		}
		
	}
	
	/**
	 * Returns the engine's value only when it is a Boolean; otherwise, including when the
	 * parameter is absent, it returns defaultValue.
	 */
	protected static boolean getConfigParameterValue(AnalysisEngine tae, String param, boolean defaultValue) {
		Object v = tae.getConfigParameterValue(param);
		if (v != null && v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return defaultValue;
	}
}
