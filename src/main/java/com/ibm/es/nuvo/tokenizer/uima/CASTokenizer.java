package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.es.nuvo.tokenizer.ResultHandler;
import com.ibm.es.nuvo.tokenizer.TToken;
import com.ibm.es.nuvo.tokenizer.TokenTooLongException;
import com.ibm.es.nuvo.tokenizer.TokenVector;

import java.util.Hashtable;
import java.util.logging.Logger;

import org.apache.uima.cas.CAS;

/** 
 * Default CAS implementation.
 * Passes the CAS token, sentence and XML tag/attribute annotations
 * to the <code>ResultHandler</code> implementation.
 */
public class CASTokenizer extends AbstractCASTokenizer
{
   /**
    * Sets firstTokenForElement when a tag or attribute value closes or opens at or before the
    * current token, so the next punctuation token gets a leading marker token. At end of document
    * tokenBegin is MAX_VALUE and the iterator checks are skipped.
    */
   private void updateFirstTokenForElementFlag() {
		
	   if (!tagStack.isEmpty()
	       && tagStack.peek().getTagAttrEnd() <= tokenBegin) {
		   firstTokenForElement = true;
	   }
	   else if (tokenBegin < Integer.MAX_VALUE
	            && itTags.getBegin() <= tokenBegin) {
	       firstTokenForElement = true;
	   }
	   else if (!attrStack.isEmpty()
	            && attrStack.peek().getTagAttrEnd() <= tokenBegin) {
		   firstTokenForElement = true;
	   }
       else if (tokenBegin < Integer.MAX_VALUE
	            && itAttrs.getBegin() <= tokenBegin) {
	       firstTokenForElement = true;
	   }
   }

   @Override
   protected void extractAnnotations(CAS tcas, ResultHandler handler)
   {
   	// Whole document in one call: chunk starts at 0 and is the last one; the end position is
   	// unused when isLastChunk is true.
   	extractAnnotations(tcas, handler, 0, true, -1);
   }
   
   
   @Override
   protected void extractAnnotations(CAS tcas,
                                     ResultHandler handler,
                                     int chunkBeginPosition,
                                     boolean isLastChunk,
                                     int chunkEndPosition)
   {
   	try {
   		// State persists across chunks of one document; only the first chunk resets it, so chunks
   		// must arrive in order starting at 0.
   		if (chunkBeginPosition == 0) {
   			resultHandler = handler;
   			
   			tokenCount = 0;
   			tokenCountAtStartOfAttributeValues = -1;
   			tokenEnd = 0;
   			tokenBegin = 0;
   			tagStack = new java.util.Stack<XMLLowLevelCASSupport.Tag>();
   			attrStack = new java.util.Stack<XMLLowLevelCASSupport.Attr>();
   			xmlTokenNumber = 0;
   			
   			lastAttrEndSentence = 0;
   			sentenceBreakRequired = false;
   			lastTokenManagingTagsEndPos = 0;
   		}

   	    //set up token iterators for regular terms and ngrams, plus make an aggregator combining them
   	    RegularTokenIterator it1 = new RegularTokenIterator(tcas, false, usePuncForMathSymbol, usePuncForCurrencySymbol);
   	    NgramTokenIterator it2 = new NgramTokenIterator(tcas, false);
  		TokenIteratorAggregator it = new TokenIteratorAggregator(it1, it2);

   		
   		//set up sentence iterator
   		SentenceIterator itSentences = new SentenceIterator(tcas);

   		// The first next() both positions the iterator and tests for any sentence at all; a null
   		// iterator disables all sentence-break logic below.
   		if (itSentences.next() == false) {
   			//no sentences found, we just treat it as if there are no sentences at all
   			itSentences = null;
   		}
   		
   		//set up iterator for attribute values:
   		//find the first attribute value starting at or after the
   		//beginning of the current chunk minus one (to catch ATTRIBUTE in left overlap area)
   		itAttrs = new XMLAttrIterator(xll);
   		// Iterators must be advanced once before getBegin() is read.
   		itAttrs.next();
   		while(itAttrs.getBegin() < chunkBeginPosition-1) itAttrs.next();

   		//set up tag iterator, skipping tags before the end of the last processed token
   		itTags = new XMLTagIterator(xll);
   		itTags.next();
   		
   		while(itTags.getBegin() < lastTokenManagingTagsEndPos) itTags.next();
   		
   		// Reused buffer that generateRegularTokens fills for each regular token.
   		java.util.List<TToken> tokens = new java.util.ArrayList<TToken>();
   		boolean firstToken = true;
   		boolean sentenceBreakJustDone = false;
   		
   		while (it.next()){
   			
   			// Iterator offsets are chunk-relative; adding chunkBeginPosition makes them document
   			// offsets, e.g. 5 in a chunk starting at 1000 becomes 1005.
   			tokenBegin = it.getBegin()+chunkBeginPosition;
   			tokenEnd = it.getEnd()+chunkBeginPosition;
   			
   			
   			//has a sentence break been passed?
   			if ((itSentences != null) && ((itSentences.getEnd()+chunkBeginPosition) <= tokenBegin)) {
   				
   				// Avoids emitting a second break right after a carried-over break at the start of
   				// a chunk.
   				if (!firstToken || !sentenceBreakJustDone) {
   					int sb = itSentences.getBegin()+chunkBeginPosition;
   					int se = itSentences.getEnd()+chunkBeginPosition;
   					
   					handler.addToken(TToken.newSentenceBreak(), sb, se);
   					lastAttrEndSentence = se;
   					// A sentence break advances the token count by 10, leaving a gap in token
   					// numbers between sentences.
   					tokenCount +=TokenVector.SENTENCE_GAP;
   				}
   				
   				//advance to next sentence
   				if (itSentences.next() == false) {
   					//no more sentences, we just treat it as if there are no sentences at all
   					itSentences = null;
   				}
   				
   				sentenceBreakRequired = false;
   				sentenceBreakJustDone = true;
   			}//sentence break passed
   			else if (firstToken && !sentenceBreakJustDone && (sentenceBreakRequired
   					 || (itSentences!=null && itSentences.getEnd()!=0
   							 && startOfAttributeValues < chunkBeginPosition
   							 && tokenBegin >= itAttrs.getBegin()))) {
   				
   				// Break carried over from the previous chunk, spanning from the last break end to
   				// this chunk's start.
   				int sb = lastAttrEndSentence;
   				int se = chunkBeginPosition;
   				lastAttrEndSentence = se;
   				handler.addToken(TToken.newSentenceBreak(), sb, se);
   				tokenCount +=TokenVector.SENTENCE_GAP;
   				
   				sentenceBreakRequired = false;
   				sentenceBreakJustDone = true;
   			}
   			
   			
   			// Token number that tags and attributes starting at this token will receive.
   			xmlTokenNumber = tokenCount + 1;
   			
   			
   			// Update tokenCountAtStartOfAttributeValues.
   			if (tokenCountAtStartOfAttributeValues == -1
   					&& startOfAttributeValues >= 0
   					&& tokenBegin >= startOfAttributeValues
   			) {
   				// Recorded once, the first time a token reaches the attribute values area; later
   				// numbers for attributes are taken relative to it.
   				tokenCountAtStartOfAttributeValues = xmlTokenNumber - 1;
   			}

   			
   		    switch (it.getTokenType())
   		    {  	
	   			case WHITESPACE:
	   				handler.addToken(TToken.newWhitespace(), tokenBegin, tokenEnd);
	   				// Whitespace adds no token number and skips tag/attribute bookkeeping and the
	   				// lastTokenManagingTagsEndPos update.
	   				continue;
	   			case PUNCTUATION:
	   				updateFirstTokenForElementFlag();
	   				if (tokenCount == 0 || firstTokenForElement) {
	   					// A blank placeholder token is counted first so that a tag or attribute
	   					// starting at punctuation has a token number to point to.
	   					handler.addToken(TToken.newToken(" ",TToken.Type.ORIGINAL), tokenBegin, tokenEnd);
	   					tokenCount++;
	   					lastRegularXMLTokenNumber++;
	   				}
	   				CharSequence tokStr = it.getOriginal();
	   				// loop over punctuation sequence to separate character by character
	   				for (int i = 0; i < tokStr.length(); i++) {
	   					// Each character is sent separately with the chunk-relative offsets of the
	   					// whole sequence, and none of them increments tokenCount.
	   					handler.addToken(TToken.newToken(tokStr.subSequence(i, i+1),TToken.Type.PUNCTUATION), 
	   							         it.getBegin(), it.getEnd());
	   				}
	   				// Only punctuation that opened an element goes on to the XML update; other
	   				// punctuation skips it.
	   				if (firstTokenForElement) {
	   					firstTokenForElement = false;
	   					break;
	   				}
	   				continue;
	   			case NGRAM:           			
	   				handler.addToken(TToken.newToken(it.getOriginal(),TToken.Type.NGRAM), tokenBegin, tokenEnd);
	   				tokenCount++;
	   				lastRegularXMLTokenNumber++;
	   				firstTokenForElement = false;
	   				firstToken = false;
	   				sentenceBreakJustDone = false;
	   				break;
	   			case REGULAR:			
	   				generateRegularTokens(tokens, it, false);
	   				// The count advances only if at least one variant was accepted; tokens all
	   				// rejected as too long leave numbering unchanged.
	   				int addedTokens = 0;
	   				for (TToken token: tokens) {
	   					try {
	   						handler.addToken(token, tokenBegin, tokenEnd);
	   						addedTokens++;
	   					}
	   					catch(TokenTooLongException tokex) {
	   						// drop a token that is too long
	   						s_logger.warning("Removing very long token from document");
	   					}
	   				}
	   				if (addedTokens > 0) {
	   					tokenCount++;
	   					lastRegularXMLTokenNumber++;
	   					firstTokenForElement = false;
	   					firstToken = false;
	   					sentenceBreakJustDone = false;
	   				}
	   				
	   				break;
	   			default:	
	   				break;
	   		}	//switch
   		    
	   		// Must follow the count update so tags and attributes get xmlTokenNumber computed
	   		// before this token.
	   		updateXMLAnnotations(xmlTokenNumber, chunkBeginPosition);
	   		
	   		// Next chunk skips tags beginning before this position, so they are not begun twice.
	   		lastTokenManagingTagsEndPos = tokenEnd;
   		}	//while (it.next())...  		
   		
   		//token number for the remaining Xml tags
   		xmlTokenNumber = tokenCount + 1;
  		
   		// MAX_VALUE as token begin closes every open tag and attribute and stops new ones from
   		// starting.
   		if (isLastChunk) {
   			// this chunk completes the document
   			
   			tokenBegin = java.lang.Integer.MAX_VALUE;
   			tokenCount++;
   			lastRegularXMLTokenNumber++;
   			updateXMLAnnotations(xmlTokenNumber, chunkBeginPosition);
   			sendXMLAnnotations();
   		}
   		else {
   			// this chunk does not complete the document
   			
   			if (itSentences != null && (itSentences.getEnd()+chunkBeginPosition) > tokenEnd
   					&& (itSentences.getEnd()+chunkBeginPosition) <= chunkEndPosition) {
   				// current sentence extends beyond end of current token but is not beyond end
   				// of current chunk
   				
   				sentenceBreakRequired = true;
   			}	//current sentence extends beyond end of current token
   		}	//this chunk does not complete the document
   		
   		// Language is added once per document, on the first chunk.
   		if (chunkBeginPosition == 0 && saveLanguage) {
   			// Save the document language (if one has been found).
   			String language = tcas.getDocumentLanguage();
   			if (language != null) {
   				handler.addField("language", language);
   			}
   		}
   	}
   	
   	
   	catch (java.lang.Exception e){
   		// Failures are logged and not rethrown; the finally block still finalizes the document on
   		// the last chunk.
   		s_logger.severe("Exception in CASTokenizer: " +  com.ibm.es.nuvo.common.ExtendedException.getFormattedText(e));
   	}
   	finally {
   		// Per-document state is released only on the last chunk; earlier chunks keep it for the
   		// next call.
   		if (isLastChunk) {
   			resultHandler = null;
   			tagStack = null;
   			attrStack = null;
   			itAttrs = null;
   			itTags = null;
   			attrBeginEndToken.clear();
   			tagBeginEndToken.clear();
   			handler.finalizeCurrentDocument();
   		}
   	}

    }	//extractAnnotations
                
/*=================================================================      
 * PROCESSES XMLTAGS AND ATTRIBUTES TO HANDLE OVERLAPS	  
 *=================================================================
*/  	
 	private void updateXMLAnnotations(int xmlTokenNumber, int chunkBeginPosition) {

		
		//XMLTAGS
 		
 		//process tags ending at or before the current token begin position
 		while (!(tagStack.isEmpty())
 		    && tagStack.peek().getTagAttrEnd() <= tokenBegin) {
 			// Tags on the stack close in nested order: the innermost open tag ends first.
 			XMLLowLevelCASSupport.Tag tag = tagStack.pop();
 			tag.setTagAttrTokenEnd(xmlTokenNumber);
 			
 			TokenPositionsPair tp = tagBeginEndToken.get(tag.getAddress());
 			if(tp != null) tp.endToken = xmlTokenNumber;
 		}
  		
   		/* At the end of the document (tokenBegin == MAX_VALUE) only the
   		   open tags are closed; no new tags are begun. */
		
		if(tokenBegin<java.lang.Integer.MAX_VALUE) {
			/* Process tags beginning at or before this token's beginning position.
			*    Push tags extending beyond this token onto the stack.
			*    Set the whole-tag tokens for simple tags, ie. those ending before the next token
			*/
			while(itTags.getBegin() <= tokenBegin) {
				XMLLowLevelCASSupport.Tag tag = itTags.getTag();
				tag.setTagAttrTokenBegin(xmlTokenNumber);
				// Tags extending past this token stay open with end 0 until a later token or the
				// document end closes them.
				if (tag.getTagAttrEnd() > tokenBegin) {
					tagStack.push(tag);
					tagBeginEndToken.put(tag.getAddress(),new TokenPositionsPair(xmlTokenNumber,0));	
				} else {
					tag.setTagAttrTokenEnd(xmlTokenNumber);
					tagBeginEndToken.put(tag.getAddress(),new TokenPositionsPair(xmlTokenNumber,xmlTokenNumber));	
				}
			  itTags.next();
			}	//while
		}	//if (tokenBegin<java.lang.Integer.MAX_VALUE)
		
		//ATTRIBUTES
		
		//process attr values ending at or before the current token begin position.
   		while (!(attrStack.isEmpty())
 		    && attrStack.peek().getTagAttrEnd() <= tokenBegin) {
 			XMLLowLevelCASSupport.Attr attr = attrStack.pop();
 			// Attributes are numbered with lastRegularXMLTokenNumber, not xmlTokenNumber, so their
 			// numbers exclude tokens before the attribute values.
 			attr.setTagAttrTokenEnd(lastRegularXMLTokenNumber);
 			
			TokenPositionsPair tp = attrBeginEndToken.get(attr.getAddress());
			if(tp != null) tp.endToken = lastRegularXMLTokenNumber;
 		}
 		
		/* Process attr values beginning at or before this token's beginning position.
		*    Push attr values extending beyond this token onto the stack.
		*    Set the whole-attr tokens for simple attrs, ie. those ending before the next token
		*/ 
   		if(tokenBegin<java.lang.Integer.MAX_VALUE) {
   			while(itAttrs.getBegin()<=tokenBegin) {
  			  XMLLowLevelCASSupport.Attr attr = itAttrs.getAttr();
  			  //start with the normalised (minus xmlTokens) token number
  			  //of the tag begin position, which excludes xml tag tokens
  			  lastRegularXMLTokenNumber= xmlTokenNumber-tokenCountAtStartOfAttributeValues;
  			  attr.setTagAttrTokenBegin(lastRegularXMLTokenNumber);
  			 if (attr.getTagAttrEnd() > tokenBegin) {
  				  attrStack.push(attr);
  				  attrBeginEndToken.put(attr.getAddress(),new TokenPositionsPair(lastRegularXMLTokenNumber,0));	
 				} else {
 					attr.setTagAttrTokenEnd(lastRegularXMLTokenNumber);
 					attrBeginEndToken.put(attr.getAddress(),new TokenPositionsPair(lastRegularXMLTokenNumber,lastRegularXMLTokenNumber));	
 				}
				itAttrs.next();
	   		}	//while
	    }	//if (tokenBegin<java.lang.Integer.MAX_VALUE)
	 	
 	}	//updateXMLAnnotations 	
   		

 	/**
 	 * Replays all tags and attributes from the start, applying token positions recorded in the
 	 * hashtables by address, then sends them.
 	 */
 	private void sendXMLAnnotations() throws TokenTooLongException 
 	{
 		
 		//SEND XMLTAGS
 		int previousTokenBegin = 0;
 		itTags = new XMLTagIterator(xll);
 		while (itTags.next()) {
 			XMLLowLevelCASSupport.Tag tag = itTags.getTag();
 			TokenPositionsPair tp = tagBeginEndToken.get(tag.getAddress());
 			if(tp != null) {
 				tag.setTagAttrTokenBegin(tp.beginToken);
 				tag.setTagAttrTokenEnd(tp.endToken);
 			}
 			// Zero is the begin token of the previous tag, so each tag carries its predecessor's
 			// position.
 			tag.setTagAttrTokenZero(previousTokenBegin);
 			previousTokenBegin = tag.getTagAttrTokenBegin();
 			// With namespace search on, each item is sent twice: once with its prefixed name, then
 			// with the prefix stripped.
 			if (resultHandler.getXMLNameSpaceSearchEnabled()){
 				resultHandler.addXMLToken(tag);
 				tag.setTagAttrTokenZero(previousTokenBegin);
 			}
 			String name = tag.getTagAttrName();
 			name = removeNamespacePrefix(name);
 			tag.setTagAttrName(name);
 			resultHandler.addXMLToken(tag);
 		}	//while
 		
 		//SEND XML ATTRIBUTES
 		previousTokenBegin = 0;
 		itAttrs = new XMLAttrIterator(xll);
 		while (itAttrs.next()) {
 			XMLLowLevelCASSupport.Attr attr = itAttrs.getAttr();
 			//ensure that the zero points to the previous token coordinate
 			attr.setTagAttrTokenZero(previousTokenBegin);
 			
 			TokenPositionsPair tp = attrBeginEndToken.get(attr.getAddress());
 			if(tp != null) {
 				attr.setTagAttrTokenBegin(tp.beginToken);
 				attr.setTagAttrTokenEnd(tp.endToken);
 			}

 			previousTokenBegin = attr.getTagAttrTokenBegin();
 			if (resultHandler.getXMLNameSpaceSearchEnabled()){
 				resultHandler.addXMLToken(attr);
 				attr.setTagAttrTokenZero(previousTokenBegin);
 			}
 			String name = attr.getTagAttrName();
 			name = removeNamespacePrefix(name);
 			attr.setTagAttrName(name);
 			resultHandler.addXMLToken(attr);

 		}	//while		
 	}	//sendXMLAnnotations
 	
 	/**
 	 * Returns an attribute/tag name stripped of its namespace prefixes, i.e. of everything up to the last colon.
 	 * Names wrapped in a qibmts_tag_value comment keep the wrapper.
 	 */
 	private String removeNamespacePrefix(String originalName) {
 		String unprefixedName = originalName;
 		// The wrapper is kept and only the name inside it is stripped, e.g.
 		// "<!--qibmts_tag_value_a:b-->" becomes "<!--qibmts_tag_value_b-->".
 		if (unprefixedName.startsWith("<!--qibmts_tag_value_") && unprefixedName.endsWith("-->")) {
 			int start = "<!--qibmts_tag_value_".length();
 			int end = unprefixedName.length() - "-->".length();
 			String tagname = unprefixedName.substring(start, end);
 			int lastcolon = tagname.lastIndexOf(':');
 			if (lastcolon >= 0) {
 				tagname = tagname.substring(lastcolon + 1);
 			}
 			return "<!--qibmts_tag_value_" + tagname + "-->";
 		} else {
 			int lastColonIndex = unprefixedName.lastIndexOf(':');
 			if (lastColonIndex >= 0) unprefixedName = unprefixedName.substring(lastColonIndex + 1);
 			return unprefixedName;
 		}
 	}

	@Override
	public String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) {
		// This tokenizer does no language identification.
		return null;
	}
	
	/**
	 * Begin and end token numbers of a tag or attribute; end 0 means still open.
	 */
	public class TokenPositionsPair {
		public int beginToken;
		public int endToken;
		public TokenPositionsPair(int begin, int end) {
			beginToken = begin;
			endToken = end;
		}
	}
    
	private int tokenBegin = 0;
	private int tokenEnd = 0;
	private int xmlTokenNumber = 0;

	private int tokenCount;
	//the token count when the attribute values begin, -1 until then
	private int tokenCountAtStartOfAttributeValues;
	//the number of normalised tokens, excluding xml tag marker tokens, and after the start of the attibute values
	private int lastRegularXMLTokenNumber;
	private ResultHandler resultHandler;
	private XMLTagIterator itTags;
	private java.util.Stack<XMLLowLevelCASSupport.Tag> tagStack;
	private XMLAttrIterator itAttrs;
	private java.util.Stack<XMLLowLevelCASSupport.Attr> attrStack;
	/**
	 * Keyed by CAS address; cleared at the end of each document.
	 */
	private Hashtable<Integer,TokenPositionsPair> tagBeginEndToken = new Hashtable<Integer,TokenPositionsPair>();
	private Hashtable<Integer,TokenPositionsPair> attrBeginEndToken = new Hashtable<Integer,TokenPositionsPair>();
	/**
	 * Indicates the end of the last sentence break added. Initialized to 0.
	 * This field is used to place sentence breaks at appropriate locations.
	 */
	private int lastAttrEndSentence;
	/**
	 * Indicates that a sentence break is required.
	 * <p>
	 * This field is used to signal that a sentence break is required. Sentence breaks are placed just before the
	 * next regular token.
	 */
	private boolean sentenceBreakRequired;
	/**
	 * Marks the position up to which tags and attributes have been processed, i.e. have been added to
	 * a hashtable or sent to the result handler.
	 */
	private int lastTokenManagingTagsEndPos;

	private static final Logger s_logger         = Logger.getLogger(CASTokenizer.class.getName());
	private boolean saveLanguage = true;
}
