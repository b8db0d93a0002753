package com.ibm.ecmts.constructor;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.common.IMessage;
import com.ibm.ecmts.common.Metadata;

import java.io.InputStream;
import java.util.Locale;

/**
 * IConstructedDocument is a super interface for all constructed documents object implementations.
 * Each IConstructor gets a set of IConstructedDocument objects, processes the documents data and builds 
 * the new document content, adds the required meta data to the document and sets a content type in the document.
 * 
 */

public interface IConstructedDocument {
	/**
	 * 
	 * @return document ID
	 */
	byte[] getDocId();
	/**
	 * 
	 * @return collection ID of this document
	 */
	String getCollectionId();

	/**
	 * Set new document content.
	 * @param is new content data
	 */
	void setDocumentContent(InputStream is);
	
	/**
	 * This method will initialize an InputStream to the document content.
	 * @return InputStream object contains document's content
	 */
	InputStream getDocumentContent();

	/**
	 * This method will provide Constructor developer with the data of the constructed document.
	 * @return the constructed content data
	 */
	byte[] getConstructedDocumentData();

	/**
	 * This method will enable Constructor to add messages to document.
	 * @param message
	 */
	void addConstructorMessage(IMessage message);
	
	/**
	 * In this interface you will be able to update the content type of the document.
	 */
	void setContentType(ContentTypes.ContentType contentType);
	/**
	 * Returns the content type of the document.
	 */
	ContentTypes.ContentType getContentType();

	/**
	 * This method is called by Constructor to add the required meta data to the document.
	 * @param metaData
	 */
	void addMetaData(Metadata metaData);

	/**
	 * This method sets the language in which the
	 * content should be extracted.
	 */
	void setKnownLanguage(String lang);
	/**
	 * The method will return local that can be used to translate the Constructor
	 * messages.
	 * @return Locale or null
	 */
	Locale getLocaleForMessages();
	/**
	 * This method sets the document content's default language
	 * @param defaultLanguage
	 */
	void setDefaultLanguage(java.lang.String defaultLanguage);
	/**
	 * This method returns the task ID while the document was fetched.
	 * @return int
	 */
	public int getDocumentTaskId();
	
	
	/**
	 * This method return possible languages for the document content. 
	 * @return list of possible languages
	 */
	public String[] getPossibleLanguages();
	
	/**
	 * This method sets possible languages for the document content.
	 * @param possibleLanguages
	 */
	void setPossibleLanguages(java.lang.String[] possibleLanguages);
	
	/**
	 * This method sets a default fallback language in order to try to extract the document content in that language in case 
	 * the first invocation of the content extraction service has extracted an empty content.
	 * @param fallbackLanguage
	 */
	void setFallbackLanguage(java.lang.String fallbackLanguage);	
	/**
	 * Returns the value of the fallbackLanguage property
	 * @return String
	 */
	String getFallbackLanguage();
	


}
