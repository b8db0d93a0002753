package com.ibm.es.nuvo.ilel.markup;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;

/**
 * Build a document from a set of Fields
 * 
 *
 */
public class StandardBuilder implements DocumentBuilder
{
   private static final String copyright = "Example Corp Confidential Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
		
	private Iterable<Field> fields;
	
	/**
	 * Construct a StandardBuilder from a set of Fields, which are added to the Lucene Document
	 * 
	 * @param fields - a list of Lucene Fields
	 */
	public StandardBuilder (Iterable<Field> fields)
	{
		set (fields);
	}

	/**
	 * Set the Fields to be added to the Document
	 * @param fields
	 */
	public void set (Iterable<Field> fields)
	{
		this.fields = fields;
	}
	
	@Override
	/**
	 * Iterate through the fields and add them to the Lucene Document
	 */
	public Document build (Document doc)
	{
		// A null fields set fails here; the same Field instances are added to every document
		// built.
		for (Field field: fields)
			doc.add (field);
		return doc;
	}
}
