package com.ibm.es.nuvo.tokenizer;

import com.ibm.ecmts.common.config.api.CFG;
import com.ibm.ecmts.common.config.validation.ValidationException;
import com.ibm.es.nuvo.common.Message;
import com.ibm.es.nuvo.parser.ParserException;
import com.ibm.es.nuvo.parser.XMLTagInfo;
import com.ibm.es.nuvo.parser.XMLTextBuffers;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Top level input DTO class for Tokenizer's process() implementations
 * 
 *
 */
public class TokenizerProcessInput {
	private int maxTermsAllowed;
	
	
  /** Known Language for this document  */
  private String knownLanguage;

  /** Default language for this document */
  private String defaultLanguage;
  
  /** The text to process */
  private CharSequence text;
  
  /** Start of attribute values in text to process */
  private int startOfAttributeValues;
  
  /** XMLTagInfo */
  private ArrayList<XMLTagInfo> xmlTagInfoList;
  
  /** XMLTextBuffers */
  private XMLTextBuffers xmlTextBuffers;

  public TokenizerProcessInput(){
	try {
	    // Limit = max XML text size in whole MB times tags allowed per MB; for example
	    // 10485760/1024/1024 = 10 MB, times 100 = 1000 tags. A size under 1 MB truncates to 0 MB,
	    // so any untracked tag exceeds the limit.
	    maxTermsAllowed = CFG.System().getMaxXmlTextSize().intValue()/1024/1024*CFG.System().getMaxXmlTagsPerMB().intValue();
	  } catch (ValidationException e) {
	    // not possible
	  }
  }
  
  /**
   * Constructor
   * @param textToBeTokenized
   * @param knownLanguage
   * @param defaultLanguage
   */
  public TokenizerProcessInput(CharSequence textToBeTokenized, String knownLanguage, String defaultLanguage){
	  // maxTermsAllowed is set from the configuration by the no-argument constructor.
	  this();
	  this.text = textToBeTokenized;
	  this.knownLanguage = knownLanguage;
	  this.defaultLanguage = defaultLanguage;
  }

  /**
   * Adds the new XMLTagInfo
   * @param newTagInfo
   * @throws ParserException 
   */
  public void addXMLTagInfo(XMLTagInfo newTagInfo) throws ParserException {
	// A null tag is ignored rather than rejected.
	if( newTagInfo == null)	{
		return;
	}
	// Either add to the buffers or keep the object around
    XMLTextBuffers b = newTagInfo.getTextBuffers();
	// Tags with buffers only replace xmlTextBuffers and are not counted; only tags without buffers
	// go into the list and count toward the limit.
	if( b == null ) {
		if( xmlTagInfoList == null ) {
			xmlTagInfoList = new ArrayList<XMLTagInfo>();
		}
		xmlTagInfoList.add(newTagInfo);
		if( xmlTagInfoList.size() > maxTermsAllowed) {
			// The exception is thrown inside the try, and only ValidationException is caught, so
			// ParserException propagates to the caller; the tag has already been added.
			try {
				throw new ParserException( new Message("P0063E.TOO_MANY_XML_TAGS_IN_DOCUMENT", CFG.System().getMaxXmlTagsPerMB(), CFG.System().getMaxXmlTextSize(), maxTermsAllowed));
			} catch (ValidationException e) {
	  	    	// not possible
			}
		}
	} else {
		xmlTextBuffers = b;
	}
	
  }
  
  /**
   * Access start of the attribute values within the text.
   * @return start of the attribute values within the text
   */
  public int getStartOfAttributeValues(){
	  return this.startOfAttributeValues;
  }

  /**
   * Get the defaultLanguage.
   * @return the defaultLanguage
   */
  public String getDefaultLanguage()
  {
    return defaultLanguage;
  }

  /**
   * Get the knownLanguage.
   * @return the knownLanguage
   */
  public String getKnownLanguage()
  {
    return knownLanguage;
  }

  /**
   * Get the text to be tokenized.
   * @return The text to be tokenized
   */
  public CharSequence getText() {
	  return text;
  }
  

  /**
   * @return the xmlTextBuffers
   */
  public XMLTextBuffers getXMLTextBuffers() {
	  return xmlTextBuffers;
  }
  
  /**
   * @return the xmlTagInfoList
   */
  public Iterator<XMLTagInfo> getXMLTagInfo() {
	  // Null rather than an empty iterator when no tags were kept.
	  return xmlTagInfoList == null ? null : xmlTagInfoList.iterator();
  }
  
  /**
   * @param newDefaultLanguage the defaultLanguage to set
   */
  public void setDefaultLanguage( String newDefaultLanguage)
  {
    this.defaultLanguage = newDefaultLanguage;
  }

  /**
   * @param newKnownLanguage the knownLanguage to set
   */
  public void setKnownLanguage( String newKnownLanguage)
  {
    this.knownLanguage = newKnownLanguage;
  }

  /**
   * Set Start of the attribute values within the text.
   * @param newStart - start of the attribute values within the text
   */
  public void setStartOfAttributeValues( int newStart ){
	  this.startOfAttributeValues = newStart;
  }

  
  /**
   * @param newText the text to set
   */
  public void setText( CharSequence newText )
  {
    this.text = newText;
  }
  
  /**
   * @return isXML
   */
  public boolean getIsXML() {
    return isXML;
  }

  /**
   * @param value the isXML to set
   */
  public void setIsXML(boolean value) {
    this.isXML = value;
  }

  /**
   * @return the documentId
   */
  public String getDocumentId() {
    return m_documentId;
  }

  /**
   * @param value the documentId to set
   */
  public void setDocumentId(String value) {
    this.m_documentId = value;
  }
  
  private boolean isXML = false;
  private String m_documentId;  
}
