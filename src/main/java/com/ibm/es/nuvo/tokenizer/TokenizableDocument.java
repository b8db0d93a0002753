package com.ibm.es.nuvo.tokenizer;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.common.MetadataPart;
import com.ibm.es.nuvo.crawler.util.hash.HashUtil;
import com.ibm.es.nuvo.indexer.SpecialSimilarity;
import com.ibm.es.nuvo.inyo.util.InyoUtil;
import com.ibm.es.nuvo.normalizer.FieldNormalizer;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.preparation.ConcatenatedDocumentMapEntry;
import com.ibm.es.nuvo.util.StringUtils;
import com.ibm.es.nuvo.util.datetime.IndexableDate;
import com.ibm.es.nuvo.util.decimal.DateTimeDecimal;
import com.ibm.es.nuvo.util.decimal.Decimal;
import com.ibm.es.nuvo.util.decimal.NumericDecimal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;

/** 
 * {@link TokenizableDocument} produces Lucene {@link Document Documents}
 * and token vectors for sections (fields) of the net document out of an
 * accumulated (concatenated) input stream. 
 * E.g. typical document fields are "Abstract", "Title". Also the "plain text" 
 * within the body of a document represents a field for lexical search.   
 */
class TokenizableDocument
{
	static final private String copyright = "Example Confidential OCO Source Materials " +
    		"© Copyright Example Corp. 2006, 2012.  " +
    		" US Government Users Restricted Rights - Use, duplication or disclosure " +
    		"restricted by GSA ADP Schedule Contract with Example Corp.";

  private static String s_className = TokenizableDocument.class.getName();
  private static final Logger s_logger = Logger.getLogger(s_className);
  
  
  // maximum size of input token buffer
  private static final int TOKENS_FIELD_SIZE = 256 * 1024;
    
  private StringBuilder fieldText;

  // token vector that represents "plain" text, i.e. text not contained in any
  // field of a document.
  private TokenVector plainVector;
  // number of tokens in the "plain" vector
  private int curNumberOfTextTokens;
  // map of fields and their token vectors, in insertion order.
  // The initial entry is the "_plain" field
  private Map<String,TokenVector> fieldMap;
  // field maps of the finished documents
  private List<Map<String,TokenVector>> fieldMaps;
  // plain text token counts of the finished documents
  private List<Integer> textTokenCounts;
  
  // collection identifier used to acquire a tokenizer
  private String cid;
  
  // binary metadata map received from crawler
  // each metadata map entry contains the
  // predefined metadata attributes
  protected ArrayList<Metadata> metadata;
  
  // language known from metadata ("KnownLanguage")
  // ("" if unknown)
  private String knownLanguage;
  // default language from metadata ("Language")
  private String defaultLanguage;  
  // token counter for intra-document (text) internal linking
  private int linkCount;
  // Lucene document
  private Document doc;
  // List with Lucene Documents
  private List<Document> docs;
  // ZIP stream processing
  private Deflater deflater;
  // Hash input stream
  private SegmentsInputStream sis;
  
  
  //when concatenated expanded document is dealt with, this map is used for handling fields
  private ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap = null;
  private Integer currentDocumentMapEntryNumber = 0;
  
  // Enables search for date values in XML
  protected boolean enableXMLDateSearch = true;
  protected boolean enableXMLNameSpaceSearch = true;
  
  /**
   * Construct a {@link TokenizableDocument document}
   * @param config - AllCollectionProperties corresponding to the collection
   * under process.
   */
    TokenizableDocument(AllCollectionProperties config)
    {
      // reserve length for 10 field names of 25 characters each
      fieldText = new StringBuilder(256);
      fieldMap = new LinkedHashMap<String,TokenVector>();
      plainVector = new TokenVector();
      curNumberOfTextTokens = 0;
      knownLanguage=null;
      defaultLanguage=null;
      // Enable XML Date value support based on preference
      try {
        // If the configuration cannot supply these preferences, the defaults of true stay in
        // effect.
        enableXMLDateSearch = config.getEnableXMLDateSearch();
        enableXMLNameSpaceSearch = config.getEnableXMLNameSpaceSearch();
      }
      catch (Exception ex) {
      }
      
      deflater = null;
      sis = new SegmentsInputStream();
    }

  @Override
  protected void finalize() throws Throwable {
    // The deflater holds native memory, which is released only through end().
    if (deflater != null) {
      deflater.end();
    }
    super.finalize();
  }

    void setCollectionId(final String cid)
    {
      this.cid = cid;
    }

    void setMetadata(ArrayList<Metadata> metadata){
  	  
    	this.metadata = metadata;   
  		// reset the language retrieved from the metadata
  		defaultLanguage=null;
  		knownLanguage=null;
	    
  		// Only the first metadata entry supplies the languages. Both are reset to null first, so a
  		// document without metadata does not inherit the previous document's values.
  		if(metadata!=null && metadata.size()>0){	   
  			Metadata m = metadata.get(0);
	 	   
  			// get default language information
  			defaultLanguage=m.get("Language");
  			knownLanguage=m.get("KnownLanguage");
  		}
 	  
  }

  /**
   * Tokenizes the fields of a {@link FieldAggregator source document}
   * and thereby initializes the produced Lucene Document and token
   * vectors for the source document.
   * A tokenizer is acquired from the pool for the current collection and
   * the source document is delegated to it; the tokenizer output is
   * received by a {@link ResultHandler}.
   * @param pool pool the tokenizer is acquired from
   * @param fa source field aggregator holding the raw source data
   * @throws TokenizerException 
   */
  
    void tokenizeDocument(TokenizerPool pool, FieldAggregator fa)
        throws TokenizerException
    {
      // Clears the per-document state and puts the shared plain vector back as the first "_plain"
      // entry before the tokenizer emits tokens.
      reset();
      // The dest Lucene Document that result back to Indexer and construt IndexableDocument there.
      doc = new Document();
      docs = new ArrayList<Document>();
      fieldMaps = new ArrayList<Map<String,TokenVector>>();
      textTokenCounts = new ArrayList<Integer>();
      
      concatenatedDocsMap = fa.getConcatenatedDocsMap();
      
      // The tokenizer is always returned to the pool, even when processing throws.
      Tokenizer acquiredTokenizer = pool.acquire(cid);
      try {
        TokenizerProcessInput tpi = fa.getTokenizerProcessInput();
        // Languages come from the first metadata entry set in setMetadata. They are validated per
        // document, so a bad combination fails this document only.
        tpi.setDefaultLanguage(validateKnownLanguage(defaultLanguage, fa.getDocumentURI()));
        tpi.setKnownLanguage(validateKnownLanguage(knownLanguage, fa.getDocumentURI()));
        DefaultResultHandler handler = new DefaultResultHandler();
        handler.setStartOfAttributeValues(tpi.getStartOfAttributeValues());
        handler.setFields(fa.getTokenizedFields());
        acquiredTokenizer.process(handler, tpi);
      } finally {
        pool.release(acquiredTokenizer);
      }
    }

	private String validateKnownLanguage(String p_knownLanguage, String uri) throws TokenizerException
	{
		// A null or blank value is returned unchanged. "generic" and "unknown" must each stand
		// alone in the semicolon-separated list, or a TokenizerException is thrown. "unknown"
		// becomes "". Other entries are normalised with formatLanguage and joined again with ";".
		if (p_knownLanguage != null && !p_knownLanguage.trim().equals("")) {
			List<String> possibleLanguages = Arrays.asList(p_knownLanguage.split(";"));
			for (int i = 0; i < possibleLanguages.size(); i++) {
				if (possibleLanguages.get(i).toLowerCase().equals("generic")) {
					if (possibleLanguages.size() > 1) {
						Message msg = new Message("P0033E.ONLY_GENERIC_POSSIBLE_LANG_IS_ALLOWED",
								InyoUtil.base64ToString(uri, "UTF-8"));
						throw new TokenizerException(msg);
					}
					possibleLanguages.set(i, StringUtils.formatLanguage(possibleLanguages.get(i)));
				} else if (possibleLanguages.get(i).toLowerCase().equals("unknown")) {
					if (possibleLanguages.size() > 1) {
						Message msg = new Message("P0034E.ONLY_UNKNOWN_POSSIBLE_LANG_IS_ALLOWED",
								InyoUtil.base64ToString(uri, "UTF-8"));
						throw new TokenizerException(msg);
					}
					return "";
				}
				else {
					possibleLanguages.set(i, StringUtils.formatLanguage(possibleLanguages.get(i)));
				}
			}
			return StringUtils.join(possibleLanguages, ";");
		}
		else {
			return p_knownLanguage;
		}
	}
  
    List<IndexableDocument> finalizeDocument(List<String> uri, ArrayList<Metadata> originalDocsMetadata, SpecialSimilarity similarity, FieldAggregator fa)
      throws IOException, TokenTooLongException
    {
	if (docs == null || docs.size() == 0)
		
		return null;
	  	List<IndexableDocument> indexableDocs = new ArrayList<IndexableDocument>();
	  	IndexableDocument indexableDoc = null;
	 	Metadata currentDocOriginalMetadata = null;

	  	// Each entry of docs, fieldMaps and uri is matched by index. All three must have the same
	  	// length and order.
	  	for(int ii = 0; ii < docs.size(); ii++){
	  		doc = docs.get(ii);
	  		if (originalDocsMetadata.size() > ii){
	  			//original metadata may be shorter than meta data array expanded by the crawler
	  			//in case of document expansion
	  			currentDocOriginalMetadata = originalDocsMetadata.get(ii);
	  			//an additional check for doc expansion only
	  			if(concatenatedDocsMap != null && ii > 0) {
	  				//the doc is now part of a concatenated doc, so its type is text/plain
	  				currentDocOriginalMetadata.set("doctype", "text/plain");
	  			}  			
	  		}
	  		else {
	  			currentDocOriginalMetadata = null;
	  		}
		    // add predefined fields and trailing plain field
		    addPredefinedFields(uri.get(ii),currentDocOriginalMetadata);
	
		    // add summary if it is requested
		    if (currentDocOriginalMetadata != null && summaryNeeded(currentDocOriginalMetadata)) {  
			    addSummaryField(fa, currentDocOriginalMetadata, uri.get(ii));
		    } 
		
		    // add untokenized fields
		    addUntokenizedFields(fa.getUntokenizedFields());

		    // add stored fields and untokenized_stored fields
		    addFields(fa.getStoredFields(), Field.Store.YES, Field.Index.NO);
		    addFields(fa.getUntokenizedStoredFields(), Field.Store.YES,
		              Field.Index.NOT_ANALYZED);
	
		    
		    // Concatenated documents get the known language as a stored "language" field unless
		    // such a field already exists, matched case-insensitively.
		    if(concatenatedDocsMap != null && knownLanguage != null){
		    	//the concated docs map likely does not contain a _language field, however the known language should be added
		    	if(!fieldAlreadyInDoc("language", doc.getFields())){
					doc.add(new Field("language", knownLanguage, Field.Store.YES, Field.Index.ANALYZED));
				}
		    }
		    
		    // Sweet Spot normalization
		    float plainTextBoost = ((similarity == null)?(float)1.0
		                                      :similarity.sweetSpotLengthNorm(textTokenCounts.get(ii)));
	
		    indexableDoc = new IndexableDocument(doc, fieldMaps.get(ii), linkCount);
		    String highlightingSupportedAsString = (currentDocOriginalMetadata == null) ? null : currentDocOriginalMetadata.get("highlightingSupported");
		  	  boolean highlightingSupported = (highlightingSupportedAsString!=null)?Boolean.parseBoolean(highlightingSupportedAsString):false;
		    		    
		    String numOfCharactersForHighlightingAsString = (currentDocOriginalMetadata == null) ? null : currentDocOriginalMetadata.get("numOfCharactersForHighlighting");
		    // When the metadata gives no highlighting length, 51200 characters are used. A
		    // non-numeric value throws NumberFormatException.
		    int numOfCharactersForHighlighting = (numOfCharactersForHighlightingAsString!=null)?Integer.parseInt(numOfCharactersForHighlightingAsString):
		    	51200;
		    indexableDoc.addPreTokenizedFields(plainTextBoost, highlightingSupported, numOfCharactersForHighlighting, fa, this, uri.get(ii));
		    indexableDocs.add(ii, indexableDoc);
	 	}
	  	indexableDoc.nullifyFieldsMap();
	  	return indexableDocs;
    }

  //this method determines whether the current doc to be added to the indexable doc already has been added
  private boolean fieldAlreadyInDoc(String fieldName, List<Fieldable> fields){
	  for(int ii = 0; ii < fields.size(); ii++){
		  if(fields.get(ii).name().equalsIgnoreCase(fieldName)){
			 return true; 
		  }
	  }
	  return false;
  }

    private boolean summaryNeeded(Metadata metadata)
    {
      // a summary field of configurable length ("summaryLength" metadata
      // attribute) is only added if that attribute is present
      return (metadata.get("summaryLength") != null);
    }

    private void addSummaryField(FieldAggregator fa, Metadata metadata, String uri)
    {
      List<Segment> tokenizedFields = fa.getTokenizedFields();
      if (tokenizedFields == null || tokenizedFields.size() == 0)
      {
        return;
      }
      String summaryLength = metadata.get("summaryLength");
      if (summaryLength == null || summaryLength.length() == 0)
      {
        return;
      }
      // A non-numeric or non-positive summaryLength means no summary.
      int length = 0;
      try {
        length = Integer.parseInt(summaryLength);
      } catch (NumberFormatException e) {
        // ignore 
      }
      if (length <= 0){
        return;
      }
      String documentText = null;
      String normalizedSummary = null;
      if(concatenatedDocsMap != null){
    	documentText = fa.getDocumentText().toString();
        if(documentText == null || documentText.length() == 0){
          return;
        }
        // restrict the text to the part belonging to the given document
        for(int ii = 0; ii < concatenatedDocsMap.size(); ii++){
        	ConcatenatedDocumentMapEntry entry = concatenatedDocsMap.get(ii);
        	if(entry.getUri().equals(uri)){
        		documentText = documentText.substring(entry.getStartPosition(), entry.getEndPosition());
        		break;
        	}
        }
        normalizedSummary = InyoUtil.replaceCharsWithSingleSpace(documentText, length, "\r\n");
        normalizedSummary = normalizedSummary.trim();
      }
      else{
        for (Segment segment : tokenizedFields)
        {
          if (segment.getName() == null && segment.hasText())
          {
            boolean summaryDone = false;
            // The first unnamed text segment is read in growing windows of 2x, 3x and so on up to
            // 10x the summary length. Whitespace collapsing can shrink the text, so the window
            // grows until the summary reaches the length, the segment ends, or 10x is reached. For
            // example, a length of 100 reads 200, then 300 characters.
            int multi = 2;
            while(!summaryDone)
            {
              if (segment.length() > length * multi)
              {
                documentText = segment.getText(length * multi);
              } else {
                documentText = segment.getText();
                summaryDone = true;
              }
              if(documentText == null || documentText.length() == 0)
              {
                return;
              }
              normalizedSummary = InyoUtil.replaceCharsWithSingleSpace(documentText, length, "\r\n");
              if (summaryDone || normalizedSummary.length() >= length || multi == 10)
              {
                normalizedSummary = normalizedSummary.trim();
                break;
              }
              multi++;
            }
            segment = null;
            break;
          }   
        }
      }
      // no plain text segment found
      if (normalizedSummary == null)
      {
        return;
      }
      Field field = new Field("_plain_summary", normalizedSummary, Field.Store.YES, Field.Index.ANALYZED);
      // Norms are omitted so that summary length does not affect scoring.
      field.setOmitNorms(true);
      doc.add(field);
    }
    
  //this method returns the concatenated document map entry for the given document URI and normalized field name
	  public ConcatenatedDocumentMapEntry getConcatenatedDocumentMapEntry(String docUri, String fieldName){
		  if(concatenatedDocsMap != null){
			  for(int ii = 0; ii < concatenatedDocsMap.size(); ii++){
				  ConcatenatedDocumentMapEntry entry = concatenatedDocsMap.get(ii);
				  // Stored field names are normalised before comparison. The fieldName argument
				  // must already be normalised.
				  String normalizedFieldName = FieldNormalizer.normalize(entry.getFieldName());
				  if(entry.getUri().equals(docUri) && ((normalizedFieldName.equals(fieldName)))){
					  return entry;
				  }
			  }
		  }
		  return null;
	  }
	  
    private void calculateDocumentHash(FieldAggregator fa)
    {
      long dochash = 0;
      try
      {
        sis.reset();
        sis.addSegments(fa.getTokenizedFields());
        sis.addSegments(fa.getStoredFields());
        sis.addSegments(fa.getUntokenizedFields());
        sis.addSegments(fa.getUntokenizedStoredFields());
        sis.addSegments(fa.getParametricFields());
        dochash = HashUtil.hashCode64(sis, 0L);
      }
      catch (IOException ieo)
      {

      }

    }

    
    private void addUntokenizedFields(List<Segment> fields) throws TokenTooLongException
    {
      for (int ii = 0; ii < fields.size(); ++ii)
      {
        Segment segment = fields.get(ii);
        fieldText.setLength(0);
        segment.appendTo(fieldText);
        // Each untokenized field becomes a single ORIGINAL token holding the trimmed whole value.
        TokenVector tv = new TokenVector(new TokenVector.Header(3));
        tv.addToken(TToken.newToken(fieldText.toString().trim(), TToken.Type.ORIGINAL));
        fieldMap.put(segment.getName(), tv);
      }
    }

    /**
     * Add the predefined fields like <code>_binary_key</code> or 
     * <code>doctype</code> to the current Document instance.
     * @param uri
     * @param metadata metadata received from crawler (for the current
     * document).
     */
    
    private void addPredefinedFields(String uri, Metadata metadata)
    {
      // metadata can be null in case no metadata was
      // specified for a document.
      if (metadata == null) return;
      
      // add binary key
      String binkey = metadata.get("_binary_key");
      if (binkey != null) {
      		Field field = null;
      		// add binary key to document body
      		field = new Field("_binary_key", binkey, Field.Store.YES, Field.Index.ANALYZED);
      		field.setOmitNorms(true);
      		doc.add(field);
         		
      		// add binary id to document body
      		field = new Field("_binary_id", binkey, Field.Store.YES, Field.Index.NOT_ANALYZED);
      		field.setOmitNorms(true);
      		doc.add(field);

      }
  
      String doctype = metadata.get("doctype");
      if (doctype != null)
      {
        Field field = new Field("doctype", doctype, Field.Store.NO, Field.Index.NOT_ANALYZED);
        field.setOmitNorms(true);

        doc.add(field);
      }
      
      // add predefined non-tokenized metadata fields
      MetadataPart nonTokenizedPart = metadata.getMetadataPart(Metadata.Type.IndexingNonTokenizedMetadata);
      if(nonTokenizedPart != null){
	      Field field = null;
	      Iterator<Map.Entry<String, String>> it = nonTokenizedPart.entries().iterator();
	      while(it.hasNext()){
		      Map.Entry<String, String> entry = it.next();
		      // Non-tokenized metadata entries are indexed verbatim without norms and are not
		      // stored.
		      field = new Field(entry.getKey(), entry.getValue(), Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS);
		      field.setOmitNorms(true);
		      doc.add(field);
	      }
      }
    }

    private void addFields(List<Segment> fields, Field.Store store, Field.Index index)
    {
      for (int ii = 0; ii < fields.size(); ++ii)
      {
        Segment segment = fields.get(ii);
        fieldText.setLength(0);
        segment.appendTo(fieldText);
        doc.add(new Field(segment.getName(), fieldText.toString(), store, index));
      }
    }
        
    private void reset()
    {
      plainVector.clear();
      curNumberOfTextTokens = 0;
      fieldMap.clear();
      fieldMap.put("_plain", plainVector);
      // reset link count
      linkCount = 0;
      currentDocumentMapEntryNumber = 0;
    }

    /** Implements the translation of the input token stream into fields
     * and tokens. The input sequence is broken into Lucene fields corresponding
     * to the aggregated fields coming from the source data.
     * The remaining portion of text not assigned to any field is 
     * tokenized into the "_plain" field (contained in the text body). 
     */
    private class DefaultResultHandler implements ResultHandler
    {
        // contains field descriptor (type and range) describing a field
        // within a given AttributedText segment
        private Segment currentField;
        // index of the current field producing output token stream.
        // Only the next one will need to be triggered once the 
        // receiver (tokenizer) processes tokens.
        private int currentFieldIndex;
        // offset of the current field ("position of 1st character"
        // within original document text)
        private int currentFieldBegin;
        // offset at the end of the current field + 1 ("position of last character + 1")
        // within the original document text.
        // = currentFieldBegin + field length
        private int currentFieldEnd;
        // true if the current field has to go into the summary 
        private boolean currentInSummary;
        // true if lemmatization is disabled for the current field
        private boolean currentFieldNoLemmatize;
        // the token vector of the "_plain" field of the current Lucene document
        private TokenVector activePlainVector;
        // the active lexical fields are collected into this token vector
        private TokenVector activeFieldVector;
        
        private boolean ignoreSentenceBreak;
        
        private int lastNumericTokenBegin;
        
        private List<Segment> fields;
        
        private int startOfAttributeValues;
        private boolean ignoreNextSentenceBreak = false;
        
		void setFields(List<Segment> fields)
        {
        	this.fields = fields;
        }
        
        void setStartOfAttributeValues(int value)
        {
        	startOfAttributeValues = value; 
        }
        
        private DefaultResultHandler()
        {
          currentField = null;
          currentFieldIndex = 0;
          currentFieldBegin = Integer.MAX_VALUE;
          currentFieldEnd = -1;
          activePlainVector = null;
          activeFieldVector = null;
          currentInSummary = true;
          ignoreSentenceBreak = false;
          startOfAttributeValues = -1;
          lastNumericTokenBegin = 0;
        }
        
      /**
       * Adds a field with the given name and value to the current Lucene
       * document. The <code>language</code> field also sets the known language.
       * @param name
       * @param value
       */
      
        public void addField(String name, String value)
        {
          // do not index fields with empty value string
          if ((null == name) || (null == value) ||
              (0 == name.length()) || (0 == value.length()))
            return;
  
          if (doc != null)
          {
    	    Field field = null;
    	    
    	    // A "language" field coming from the tokenizer also replaces knownLanguage. That value
    	    // is used later for concatenated documents.
    	    if (name.equals("language"))
    	    {
    	    	field = new Field(name, value, Field.Store.YES, Field.Index.ANALYZED);
    	    	knownLanguage = value;
    	    }
    	    else
    	    {
    	    	field = new Field(name, value, Field.Store.YES, Field.Index.ANALYZED);
    	    }
    	    field.setOmitNorms(true);
            doc.add(field);
          }
        }
      
        /**
         * Implements the transformation of the tokenizer output token stream 
         * into fields and their respective token vectors.
         * This method selects the actual indexable text fields 
         * depending on the position (= offset within document) of a given 
         * token. The fieldIndex is maintained according to the termination of the
         * already passed segments. The assumption is that the fields pass
         * through this method in ascending order of their offsets.
         * @see com.ibm.es.nuvo.tokenizer.ResultHandler#addToken(com.ibm.es.nuvo.tokenizer.TToken, int, int)
         */
      
        public void addToken(TToken token, int begin, int end) throws TokenTooLongException
            
        {
          if(concatenatedDocsMap != null){
        	  addConcatenatedDocToken(token, begin, end);
        	  return;
        	 }
        	  
          switchFieldIfNecessary(begin, end);
          TToken.Type type = token.getType();
          if (ignoreSentenceBreak && TToken.Type.SENTENCE == type && currentFieldEnd > end) {
        	  return;
          }
          if (activePlainVector != null) {
            activePlainVector.addToken(token, currentInSummary, begin, end);
            // only summary relevant tokens are counted
            if ( currentInSummary && (
                TToken.Type.ORIGINAL == type ||
                TToken.Type.BOTH == type || TToken.Type.NGRAM == type) )
              ++curNumberOfTextTokens;
          }
          // Field tokens are accepted only from the field's first offset onward. When the field is
          // unlemmatized, BOTH tokens are kept as ORIGINAL and LEMMA tokens are dropped.
          if (activeFieldVector != null && currentFieldBegin <= begin) {
            // for fields without lemmatization lemma-only tokens are filtered
            // from the token vector
            if (currentFieldNoLemmatize) {
              if (TToken.Type.BOTH == type)
                token = TToken.newToken(token, TToken.Type.ORIGINAL);
              else
              if (TToken.Type.LEMMA == type) {
                return;
              }
            }
            
            activeFieldVector.addToken(token, true, begin, end);
          }
        }
        
        /**
       * Implements the transformation of the tokenizer output token stream
       * of a concatenated document into fields and their respective token vectors. 
       * Switches to a new Lucene document whenever the document URI of the
       * concatenated document map entry changes.
       */
        
        public void addConcatenatedDocToken(TToken token, int begin, int end) throws TokenTooLongException
            
        {          
        	boolean firstTokenInDoc = false;
        	//if there is a sentence break token AND the previous token is to be ignored do NOT
        	 //process the sentence break token.
        	if(token.getType() == TToken.Type.SENTENCE && ignoreNextSentenceBreak){
        		//Reset the ignore next sentence break flag and return/exit
        		ignoreNextSentenceBreak = false;
        		return;
        	}
        	ignoreNextSentenceBreak = false;
        	
        	//current entry is retrieved from the concatenated Docs Map
        	ConcatenatedDocumentMapEntry currentDocMapEntry = concatenatedDocsMap.get(currentDocumentMapEntryNumber);
        	String currentDocUri = currentDocMapEntry.getUri();
        	
        	//a whitespace token exactly at the end of an entry (e.g. a double space between two documents)
        	//must not be added to the doc
        	if(begin == currentDocMapEntry.getEndPosition() && token.getType() == TToken.Type.WHITESPACE){
        		return;
        	}
        	
            // A token starting past the end of the current map entry moves to the next entry.
            // Entries are expected in ascending position order and each token advances at most one
            // entry, so a gap spanning two entries lands on the first of them.
            if(begin > currentDocMapEntry.getEndPosition()) {
            	currentDocumentMapEntryNumber++;
            	if (s_logger.isLoggable(Level.FINER)){
            			s_logger.finer("Switch fields... Finished with entry: " + currentDocMapEntry.getFieldName());
            	}
            	
            	if(concatenatedDocsMap.size() <= currentDocumentMapEntryNumber){
            			s_logger.info("Warning: Passed end of concatenatedDocsMap...");
            			currentDocumentMapEntryNumber--;
            			return;
            	}
	            currentDocMapEntry = concatenatedDocsMap.get(currentDocumentMapEntryNumber);
	            s_logger.finer("New Map entry info... " + currentDocMapEntry.toString());
	            // A new document starts only when the URI changes. Consecutive entries with the
	            // same URI are fields of one document and share its Document and field map.
	            if(!currentDocMapEntry.getUri().equals(currentDocUri)){
	                if (s_logger.isLoggable(Level.FINER)){
	            			s_logger.finer("New URI - Switch documents... ");
	                }
	            	//we need to switch docs, finalize the current doc and start a new one
		            finalizeCurrentDocument();
		            startNewCurrentDoc();
		            firstTokenInDoc = true;
	            }
            }
            //if the first token in the NEW concatenated doc is punctuation, a space token is inserted
            //before it and the following sentence break is ignored
            if(firstTokenInDoc){
            if(token.getType() == TToken.Type.PUNCTUATION){
            	try {
					addToken(TToken.newToken(" ", TToken.Type.ORIGINAL), begin, end);
				} catch (TokenTooLongException e) {
					//this is a little white space, this should never happen
					s_logger.warning("Caught an unexpected TokenTooLongException: " + e.getFormattedText(true));
				}
            	ignoreNextSentenceBreak = true;
            }
            }
            switchFieldIfNecessary_Concatenated(begin, end, currentDocMapEntry);
          
          TToken.Type type = token.getType();
          if (ignoreSentenceBreak && TToken.Type.SENTENCE == type && currentFieldEnd > end) {
        	  return;
          }
          if (activePlainVector != null) {
            activePlainVector.addToken(token, currentInSummary, begin, end);
            // only summary relevant tokens are counted
            if ( currentInSummary && (
                TToken.Type.ORIGINAL == type ||
                TToken.Type.BOTH == type || TToken.Type.NGRAM == type) )
              ++curNumberOfTextTokens;
          }
          if (activeFieldVector != null && currentFieldBegin <= begin) {
            // for fields without lemmatization lemma-only tokens are filtered
            // from the token vector
            if (currentFieldNoLemmatize) {
              if (TToken.Type.BOTH == type)
                token = TToken.newToken(token, TToken.Type.ORIGINAL);
              else
              if (TToken.Type.LEMMA == type) {
                return;
              }
            }
            
            activeFieldVector.addToken(token, true, begin, end);
          }
        }  
        
        //adds the current document and its field map to the finished documents
	    public void finalizeCurrentDocument(){       
	    	s_logger.finer("Finalizing current document with " + fieldMap.size() + " fields in fieldmap. \nfields.size() = " + fields.size());
	    	// fields must have been set via setFields before this point, or the log call fails.
	    	docs.add(doc);
	    	fieldMaps.add(fieldMap);
	    	textTokenCounts.add(curNumberOfTextTokens);
	    }
        
        //starts a new document of a concatenated expanded doc
	    public void startNewCurrentDoc(){
	    	doc = new Document();
	    	fieldMap = new LinkedHashMap<String,TokenVector>();
	    	// keep only the first segment
			for (int i = fields.size() - 1; i > 0; i--) {
				fields.remove(i);
			}
	    	currentField = null;
	    	currentFieldIndex = 0;
	    	currentFieldBegin = Integer.MAX_VALUE;
	    	activePlainVector = null;
	    	activeFieldVector = null;
	    	// This method creates a fresh plain vector instead of clearing the old one. The
	    	// finished document's field map still refers to the old vector.
	    	plainVector = new TokenVector();
	    	fieldMap.put("_plain", plainVector);
	    	currentInSummary = true;
	    	curNumberOfTextTokens = 0;
	    	ignoreSentenceBreak = false;
	    	lastNumericTokenBegin = 0;
	    } 
      
      /**
       * Adds an XML tag or attribute token to the "_xmltags" or "_xmlatts"
       * vector; numeric values (and date values, if enabled) are also
       * added to the "_numvals" vector.
       */
        
        public void addXMLToken(XMLToken xmlToken) throws TokenTooLongException
            
        {
            String fieldName = xmlToken.isAttr() ? "_xmlatts" : "_xmltags"; 
            TokenVector tv = fieldMap.get(fieldName);
            if (tv == null) {
              tv = new TokenVector();
              fieldMap.put(fieldName, tv);
            }
            tv.addToken(xmlToken);
            
            // date values are only indexed if XML date search is enabled
            Object numericValue = xmlToken.getNumericValue();
            if(numericValue != null) {               
                TToken numericToken = TToken.newToken(xmlToken.getTagAttrName(), TToken.Type.GENERIC);
                // The position increment is the distance between this and the previous numeric
                // tag/attribute begin. lastNumericTokenBegin is reset to 0 per document. For
                // example, begins 10 then 25 give increments 10 and 15.
                numericToken.setPositionIncrement(xmlToken.getTagAttrTokenBegin() - lastNumericTokenBegin);
                lastNumericTokenBegin = xmlToken.getTagAttrTokenBegin();
                // A numeric value is either a Long or a Double. It is stored as a NumericDecimal
                // byte payload on a GENERIC token named after the tag or attribute.
                Decimal decimal = (numericValue instanceof Long) ? new NumericDecimal(((Long)numericValue).longValue()) :
                                                                   new NumericDecimal(((Double)numericValue).doubleValue());
                numericToken.setPayload(decimal.toByteArray());
          
                TokenVector tvn = fieldMap.get("_numvals");
                if (tvn == null) {
                  tvn = new TokenVector();
                  fieldMap.put("_numvals", tvn);
                }
                tvn.addToken(numericToken);
              } else if (enableXMLDateSearch) {
                  IndexableDate dateValue = xmlToken.getDateValue();
                  if(dateValue != null) {               
                      TToken numericToken = TToken.newToken(xmlToken.getTagAttrName(), TToken.Type.GENERIC);
                      numericToken.setPositionIncrement(xmlToken.getTagAttrTokenBegin() - lastNumericTokenBegin);
                      lastNumericTokenBegin = xmlToken.getTagAttrTokenBegin();
                      Decimal decimal = new DateTimeDecimal(dateValue);
                      numericToken.setPayload(decimal.toByteArray());
                
                      TokenVector tvn = fieldMap.get("_numvals");
                      if (tvn == null) {
                        tvn = new TokenVector();
                        fieldMap.put("_numvals", tvn);
                      } 
                      tvn.addToken(numericToken);
                    }
              }
          
        }
        
      /** called by addToken() to apply the following strategy for
       * transforming the token stream into fields and the
       * automatically detected plain text:
       * When the token lies beyond the current field, the next field whose
       * range contains the token becomes the current field. If that field is
       * a plain field, tokens are appended to the "_plain" vector according to
       * its summary status ("currentInSummary"). If it is a text-and-field
       * field, tokens are also appended to the field's own token vector.
       * If there is no such field, no vector is active.
       */
        private void switchFieldIfNecessary(int begin, int end)
        {
          // A field switch happens only once the token begins at or after the current field's end.
          // The initial currentFieldEnd of -1 forces a lookup on the first token.
          if ( currentFieldEnd <= begin ) {
            // find the following field in the list
            // whose character range contains the given token
            Segment nextField;
            // Segments are consumed strictly in list order and never revisited. The list must be
            // sorted by offset, and a token that falls between fields leaves no active vector.
            while ( currentFieldEnd <= begin ) {
              // do we still have lexical fields pending
              if (fields == null || currentFieldIndex >= fields.size()) {
                activePlainVector = null;
                activeFieldVector = null;
                return;
              }
              nextField = fields.get(currentFieldIndex);
              if ( nextField.offset() > begin ) {
                // token lies before the start of the next field
                activePlainVector = null;
                activeFieldVector = null;
                return;
              }
              currentField = nextField;
              ++currentFieldIndex;
              currentFieldBegin = currentField.offset();
              currentFieldEnd = currentField.offset() + currentField.length();
            } // while token offset > field range
            if (currentFieldEnd < end) {
              // token ends behind the end of the field; tolerated
            }
            // Inside a "url" field, sentence breaks are dropped unless they lie at the very end of
            // the field (see the currentFieldEnd > end test in addToken).
            ignoreSentenceBreak = "url".equals(currentField.getName());
            // Bit 1 of the segment flags routes text to the plain vector, bit 2 to a vector named
            // after the field, and bit 4 disables lemmatization. Bit 2048 puts named fields into
            // the summary.
            if (currentField.test(1)) {
              activePlainVector = plainVector;
              // XML attribute values are collected in a dedicated "_xmlvals" vector
              if (startOfAttributeValues >= 0 && "_xmlvals".equals(currentField.getName()))
              {
                  // create or use special field
                TokenVector vector = fieldMap.get("_xmlvals");
                if (vector == null)
                {
                  vector = new TokenVector();
                  fieldMap.put("_xmlvals", vector);
                }
                activePlainVector = vector;
              }
              // Unnamed segments are always summary text. Named ones count only when flag 2048 is
              // set.
              currentInSummary = ((currentField.getName() == null)
                                  || currentField.test(2048));
            } else {
              activePlainVector = null;
              currentInSummary = false;
            }
            if (currentField.test(2)) {
              TokenVector vector = fieldMap.get(currentField.getName());
              if (vector == null) {
                vector = new TokenVector();
                fieldMap.put(currentField.getName(), vector);
              }
              activeFieldVector = vector;
              currentFieldNoLemmatize = currentField.test(4);
            } else {
              activeFieldVector = null;
            }
          }
        }

      private void switchFieldIfNecessary_Concatenated(int begin, int end, ConcatenatedDocumentMapEntry currentDocMapEntry)
      {
        // In concatenated mode a field's range comes from the map entry, not from the segment. A
        // segment with a matching name is appended if it is missing; "_plain" maps to an unnamed
        // segment. Flags 2049 are 1 (plain text) plus 2048 (in summary). Flags 3 are 1 plus 2 (own
        // field vector).
        if ( currentFieldEnd <= begin ) {
          if(currentDocMapEntry.getFieldName().equalsIgnoreCase("_plain")){
        	  if(!fieldIsInFieldList(currentDocMapEntry.getFieldName(), fields)){
        		  Segment newField = Segment.newSegment(null, 2049); //Create a new field (in-memory only)	     
    			  fields.add(newField);
    		  }
    	  }
    	  else{
    		  if(!fieldIsInFieldList(currentDocMapEntry.getFieldName(), fields)){
    			  Segment newField = Segment.newSegment(currentDocMapEntry.getFieldName(), 3); //Create a new field (in-memory only)
    			  fields.add(newField);
    		  }
    	  }
          // find the following field in the list; its range is taken
          // from the current concatenated document map entry
          Segment nextField;
          while ( currentFieldEnd <= begin ) {
            // do we still have lexical fields pending
            if (fields == null || currentFieldIndex >= fields.size()) {
            	activePlainVector = null;
            	activeFieldVector = null;
              return;
            }
            nextField = fields.get(currentFieldIndex);
            if ( nextField.offset() > begin ) {
              // token lies before the start of the next field
            	s_logger.finer("TokenizableDocument - switchFieldIfNecessary_Concatenated - nextField.offset() > begin");
              activePlainVector = null;
              activeFieldVector = null;
              return;
            }
            currentField = nextField;
            ++currentFieldIndex;
            // The begin and end are taken from the map entry, whichever segment is picked. So a
            // reused segment still covers the current entry's range.
            currentFieldBegin = currentDocMapEntry.getStartPosition();
            currentFieldEnd = currentDocMapEntry.getEndPosition();
          } // while token offset > field range
          if (currentFieldEnd < end) {
              // token ends behind the end of the field; tolerated
          }
          ignoreSentenceBreak = "url".equals(currentField.getName());
          if (currentField.test(1)) {
            activePlainVector = plainVector;
            // XML attribute values are collected in a dedicated "_xmlvals" vector
            if (startOfAttributeValues >= 0 && "_xmlvals".equals(currentField.getName()))
            {
                // create or use special field
              TokenVector vector = fieldMap.get("_xmlvals");
              if (vector == null)
              {
                vector = new TokenVector();
                fieldMap.put("_xmlvals", vector);
              }
              activePlainVector = vector;
            }
            currentInSummary = ((currentField.getName() == null)
                                || currentField.test(2048));
          } else {
            activePlainVector = null;
            currentInSummary = false;
          }
          //plain text without a field name always goes to the "_plain" vector
          if(currentField.getName() == null && activePlainVector == null){
        	  activePlainVector = plainVector;
          }
          if (currentField.test(2)) {
            TokenVector vector = fieldMap.get(currentField.getName());
            if (vector == null) {
              vector = new TokenVector();
              fieldMap.put(currentField.getName(), vector);
            }
            activeFieldVector = vector;
            currentFieldNoLemmatize = currentField.test(4);
          } else {
            activeFieldVector = null;
          }
        }
      }
    
    private boolean fieldIsInFieldList(String fieldName, List<Segment> fields){
    	for(int ii = 0; ii < fields.size(); ii++){
    		Segment field = fields.get(ii);
    		// An unnamed segment stands for "_plain". Names are compared case-insensitively.
    		if(field.getName() == null){
    			if(fieldName.equalsIgnoreCase("_plain")){
    				return true;
    			}
    		}
    		else if(field.getName().equalsIgnoreCase(fieldName)){
    			return true;
    		}
    	}
    	return false;
    }

        public void close()
        {
        }

        public void reset()
        {
        }

        public void pullBackToken()
        {
        }

        public boolean isPunctuationSearchEnabled()
        {
          return false;
        }

        public boolean getXMLNameSpaceSearchEnabled()
        {
          return enableXMLNameSpaceSearch;
        }
    }

    /**
     * Returns the language expected for tokenization of the 
     * current document as provided by metadata.
     * @return language code
     */
      public String getKnownLanguage()
      {
        return knownLanguage;
      }
      
      /**
       * Returns the default language ("Language") as provided by metadata.
       * @return language code
       */
        public String getDefaultLanguage()
        {
          return defaultLanguage;
        }

}
