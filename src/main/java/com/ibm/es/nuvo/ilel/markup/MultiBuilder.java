package com.ibm.es.nuvo.ilel.markup;

import org.apache.lucene.document.Document;

/**
 * Combine a list of individual document builders
 * 
 *
 */
public class MultiBuilder implements DocumentBuilder
{
   private static final String copyright = "Example Corp Confidential Source Materials \u00a9 Copyright Example Corp. 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp.";
		
	private static final DocumentBuilder[] EMPTY_ARR = new DocumentBuilder[0];
	private DocumentBuilder[] builders;
	
	/**
	 * Construct a MultiBuilder from a list of individual builders
	 * 
	 * @param builders
	 */
	public MultiBuilder (DocumentBuilder... builders)
	{
		set (builders);
	}

	/**
	 * Set the individual builders
	 * @param builders
	 */
	public void set (DocumentBuilder... builders)
	{
		// A null array becomes an empty one, so build never needs a null check on it.
		this.builders = (builders == null) ? EMPTY_ARR : builders;
	}
	
	@Override
	/**
	 * Iterate through the individual builders, allowing each one to populate the Lucene Document
	 */
	public Document build (Document doc) throws DocumentBuilderException
	{
		// Each builder receives the document returned by the previous one, so order matters and a
		// builder may replace the document.
		for (DocumentBuilder builder: builders)
		{
			if (builder != null)
				doc = builder.build (doc);
		}
		return doc;
	}
	
	/**
	 * Convenient access to build Lucene documents.
	 * 
	 * @param builders
	 * @return A new lucene document
	 * @throws DocumentBuilderException
	 */
	public static Document newDocument (DocumentBuilder... builders) throws DocumentBuilderException
	{
		Document doc = new Document ();
		// Unlike build, the value each builder returns is ignored here; builders must add to the
		// document they are given.
		if (builders != null)
		{
			for (DocumentBuilder builder : builders)
			{
				if (builder != null)
					builder.build (doc);
			}
		}
		return doc;
	}
}
