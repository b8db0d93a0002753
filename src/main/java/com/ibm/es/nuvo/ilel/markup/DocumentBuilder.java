package com.ibm.es.nuvo.ilel.markup;

import org.apache.lucene.document.Document;

/**
 * A builder of a document
 * 
 *
 */
public interface DocumentBuilder
{
	/**
	 * Initialize a new document or built additional fields on existing
	 * 
	 * @param doc existing document
	 * @return new or augmented document
	 * @throws DocumentBuilderException
	 */
	Document build (Document doc) throws DocumentBuilderException;
}
