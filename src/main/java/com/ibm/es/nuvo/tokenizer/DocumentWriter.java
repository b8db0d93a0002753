package com.ibm.es.nuvo.tokenizer;

import com.ibm.ecmts.common.config.api.AllCollectionProperties;
import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.api.CollectionOnly;
import com.ibm.ecmts.common.config.validation.ConcurrentModificationException;
import com.ibm.es.nuvo.common.Metadata;
import com.ibm.es.nuvo.indexer.SpecialSimilarity;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.ParserHandler;
import com.ibm.es.nuvo.parser.Segment;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.preparation.ConcatenatedDocumentMapEntry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * DocumentWriter is an implementation of the ParserHandler interface.
 * 
 * startDocument(...)
 * addSegment(...)
 * ...
 * endDocument();
 * 
 * The ParserHandler event methods populate a FieldAggregator with text
 * segments and field references. tokenizeDocument() hands the aggregated
 * segments to a TokenizableDocument, and finalizeDocument() assembles the
 * resulting IndexableDocuments.
 */
public class DocumentWriter implements ParserHandler {
	
    private static final String copyright = "Example Vendor Confidential OCO Source Materials " +
    "\u00A9 Copyright Example Vendor 2006, 2012. " +
    "  US Government Users Restricted Rights - Use, duplication or disclosure restricted " +
    "by GSA ADP Schedule Contract with Example Vendor.";
	
	/**
	 * Lifecycle: startDocument, addSegment/addXMLTagInfo, tokenizeDocument, finalizeDocument, then
	 * resetDocument before the next document.
	 */
	private PostTokenizeAnalyzer postAnalyzer;
	private TokenizableDocument document;
	private FieldAggregator aggregator;
	
	private String cid;
	private SpecialSimilarity similarity;
	private boolean started;
	private AllCollectionProperties config;
	
	private ArrayList<String> uri;
	private ArrayList<Metadata> originalDocumentsMetadata;
	private TokenizerPool tokenizerPool;
	

	public DocumentWriter(AllCollectionProperties config, String collectionId,
			TokenizerPool pool, PostTokenizeAnalyzer analyzer , SpecialSimilarity similarity, int initialSize) {
		this(config, collectionId, pool, analyzer, similarity, null, initialSize);
	}
	
	public DocumentWriter(AllCollectionProperties config, String collectionId,
			TokenizerPool pool, PostTokenizeAnalyzer analyzer, SpecialSimilarity similarity,
			ArrayList<ConcatenatedDocumentMapEntry> concatenatedDocsMap, int initialSize) {
		this.tokenizerPool = pool;
		this.config = config;
        this.cid=collectionId;
        this.aggregator=new FieldAggregator(cid, concatenatedDocsMap, initialSize);
        this.document = new TokenizableDocument(config);
        this.similarity = similarity;
        this.postAnalyzer = analyzer;
	}

    @Override
    public void startDocument(String docUri, Metadata metadata) throws ParserException {
        // A single document is wrapped as one-element lists so both entry points share one path.
        ArrayList<String> docUris = new ArrayList<String>(1);
        docUris.add(docUri);
        ArrayList<Metadata> originalDocsMetadata = new ArrayList<Metadata>();
        originalDocsMetadata.add(metadata);
        startDocument(docUris, originalDocsMetadata);
    }
    
    public void startDocument(ArrayList<String> uris, ArrayList<Metadata> metadatas) throws ParserException {
        document.setCollectionId(cid);
        document.setMetadata(metadatas);
        // Only the first metadata entry seeds the aggregator; the list must not be empty.
        aggregator.startDocument(metadatas.get(0));
        this.uri = uris;
        // Without this flag, tokenizeDocument and finalizeDocument do nothing and return false or
        // null.
        started = true;
    }
    
    @Override
    public void addSegment(Segment segment) throws ParserException {
        aggregator.addSegment(segment);
    }
    
    @Override
    public void addXMLTagInfo(XMLTagInfo xti) throws ParserException{
        aggregator.addXMLTagInfo(xti);
    }
    
    @Override
    public void endDocument() throws ParserException {
    }
    
    /**
     * Returns false if no document was started; endDocument on the aggregator must precede
     * tokenizing.
     */
    public boolean tokenizeDocument() throws TokenizerException {
    	//tell to the field aggregator that the document is finished.
    	if(started){
    		aggregator.endDocument();
    		document.tokenizeDocument(this.tokenizerPool, this.aggregator);
    		return true;
    	}else{
    		return false;
    	}
    }
    
	/**
	 * Finishes the started document and returns its indexable documents,
	 * or null if no document was started or none could be built.
	 * A newly seen known language is recorded in the collection configuration.
	 */
	public List<IndexableDocument> finalizeDocument() throws IOException, TokenTooLongException {
		if(started){
			// originalDocumentsMetadata is whatever setOriginalDocumentsMetadata last set;
			// startDocument does not fill it.
			List<IndexableDocument> indexableDocuments = document.finalizeDocument(uri, originalDocumentsMetadata, similarity, aggregator);
            if (indexableDocuments == null) return null;
			String knowLanguage = document.getKnownLanguage();
		    //check to see if the collection has not this language, add it, otherwise does nothing.
			if(knowLanguage!=null && !knowLanguage.equals("")){
				// The collection configuration is looked up by the collection id.
				CollectionOnly collection = CFG.CollectionOnly(new File(cid));
				if(!collection.languageExists(knowLanguage)){
					collection.addExistingLanguage(knowLanguage);
					try{
						// A concurrent modification is ignored, so the language may not be
						// recorded this time.
						collection.serialize();
					}catch(ConcurrentModificationException cme){
						//it does not matter
					}
				}
			}
            return indexableDocuments;
		}else{
			return null;
		}
	}
	
	/**
	 * Marks the document as not started. A new FieldAggregator and
	 * TokenizableDocument are created only if text was collected.
	 */
	public void resetDocument() {
		started = false;
		
		// When no text was collected, the existing aggregator and document are kept for reuse.
		if(aggregator.getTextBuffer().length()!=0){ //finish the document only if is not empty.
			// The concatenated-documents map and initial size from the constructor are not carried
			// into the new aggregator.
			aggregator = new FieldAggregator(cid, null, 0); //do not use the concatenatedDocumentsMap for resetting
			document = new TokenizableDocument(config);
		}
	}
	
	public PostTokenizeAnalyzer getAnalyzer() {
		return postAnalyzer;
	}
	
	/**
	 * Forces the FieldAggregator to flush its document text
	 */
	public void forceDocumentTextFlush()
	{
		this.aggregator.forceFlush();
	}
	
	/**
	 * Returns the unnormalized document text.
	 */
	public StringBuilder getDocumentText()
	{
		return this.aggregator.getUnnormalizedText();
	}
	
	/**
	 * This is exposed to let indexers use this memory
	 * also to work on it.
	 */
	public StringBuilder getDocumentTextBuffer(){
		// The caller gets the live buffer; changing it changes the aggregator text.
		return this.aggregator.getTextBuffer();
	}

    public void rollBackSubDocument() {
        aggregator.rollBackSubDocument();
    }

    public void startSubDocument() {
        aggregator.startSubDocument();
     }

    public String getDocumentKnowLanguage() {
        return document.getKnownLanguage();
    }

    public void endSubDocument() {
        aggregator.endSubDocument();
    }

	public void setUriList(ArrayList<String> uriList) {
		this.uri = uriList;
	}

    public void setOriginalDocumentsMetadata(ArrayList<Metadata> originalDocumentsMetadata) {
        this.originalDocumentsMetadata = originalDocumentsMetadata;
    }
    
    public void dispose() {
    }

}
