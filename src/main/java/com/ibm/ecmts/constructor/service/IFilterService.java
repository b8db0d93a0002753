package com.ibm.ecmts.constructor.service;

import com.ibm.ecmts.common.ContentTypes;
import com.ibm.ecmts.constructor.exceptions.FilterServiceException;

import java.io.InputStream;

/**
 * The service handed to a Constructor in IConstructor.populateDocuments: it extracts the text out
 * of the raw data of a document, identifies its language and tells the limits the server applies.
 */
public interface IFilterService {

	/**
	 * The properties of a document passed to the service in a FilterServiceMetaData.
	 */
	public enum FilterProperty {
		NAME, CONTENT_TYPE, ENCODING, MIME_TYPE, EXTENSION, LOCALE
	}

	/**
	 * The maximum size of the text extracted from one document of the given content type.
	 */
	long getMaxExtractedDocumentSize(ContentTypes.ContentType type);

	/**
	 * Extracts the text of a document.
	 * @param in the raw data of the document
	 * @param filterMetadata the document properties, may be null
	 * @return the extracted text
	 * @throws FilterServiceException if the text cannot be extracted
	 */
	InputStream extractText(InputStream in, FilterServiceMetaData filterMetadata) throws FilterServiceException;

	/**
	 * Extracts the text of a document and of the documents it contains (e.g. the entries of an
	 * archive), each with its own messages.
	 */
	FilterServiceResult extractExtendedText(InputStream in, FilterServiceMetaData filterMetadata) throws FilterServiceException;

	/**
	 * A directory where the Constructor may write temporary files.
	 */
	String getTempDirectory();

	/**
	 * Identifies the language of a text among the possible languages.
	 * @return the language code, or fallbackLanguage when none is recognised
	 */
	String identifyLanguage(String text, String[] possibleLanguages, String fallbackLanguage) throws FilterServiceException;
}
