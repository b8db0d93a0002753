/*
 * Serializes one collection's status as nested XML through an XMLTagger: its document counts, byte
 * size, state, and per-crawler crawlspace states. Setters fill the counters, and writeTo walks the
 * fields and the crawler list in a fixed order to emit elements, so callers set values first and
 * then call writeTo. A static helper turns an exception's stack trace into a string.
 */
package com.ibm.es.nuvo.status;

import com.ibm.es.nuvo.util.XMLTagger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class CollectionStatus {
	
	private static final String copyright 
	= "IBM Confidential OCO Source Materials"
		+" \u00A9 Copyright IBM Corp. 2006, 2012.  "
		+ " US Government Users Restricted Rights - Use, duplication" +
		" or disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";	
			
	/**
	 * Both name constants map to "name", which stays unambiguous because one is nested inside
	 * crawler and the other inside crawlspace.
	 */
	private static final String CollectionsElement = "collections";
	private static final String CollectionElement = "collection";		
	private static final String IdElement = "id";
	private static final String NumDocsElement = "num_docs";
	private static final String NumDeletedDocsElement = "num_deleted_docs";
	private static final String NumErrorDocsElement = "num_error_docs";
	private static final String ByteSizeElement = "byte_size";
	private static final String CollectionStateElement = "state";		
	private static final String CrawlersElement = "crawlers";	
	private static final String CrawlerElement = "crawler";		
	private static final String CrawlerNameElement = "name";		
	private static final String CrawlerTypeElement = "type";		
	private static final String CrawlSpaceElement = "crawlspace";
	private static final String CrawlSpacesElement = "crawlspaces";	
	private static final String CrawlSpaceNameElement = "name";		
	private static final String CrawlSpaceStateElement = "state";		
	
	private String id = null;

	/**
	 * Written in list order by writeTo; when the list is empty, no crawlers element is emitted at
	 * all.
	 */
	private Vector<CrawlerInfo> crawlersInfo = new Vector<CrawlerInfo>();

	/**
	 * Written as-is into the state element, so "N/A" appears unless something replaces it before
	 * writeTo runs.
	 */
	private String state = "N/A";
	private long numDocs = 0;
	private long numDeletedDocs = 0;
	/**
	 * A negative value marks the count as unknown: writeTo writes num_error_docs only when it is
	 * zero or more, so with the default of -1 the element is left out.
	 */
	private long numErrorDocs = -1;
	private long byteSize = 0;
				 
	public void setId(String id) {
		this.id = id;
	}
	
	public void setByteSize(long byteSize) {
		this.byteSize=byteSize;		
	}
		
	public void setNumDocs(long numDocs) {
		this.numDocs = numDocs;		
	}
	
	public void setNumDeletedDocs(long numDeletedDocs) {
		this.numDeletedDocs = numDeletedDocs;		
	}

	/**
	 * Emits id, num_docs, num_deleted_docs, the optional num_error_docs, byte_size, state, then
	 * crawlers, always in that order; every startElement has a matching endElement, so the nesting
	 * stays balanced for the caller's enclosing elements.
	 */
	public void writeTo(XMLTagger tagger)
	{
		tagger.startElement(CollectionElement);
		{
			tagger.startElement(IdElement); tagger.writeText(this.id); tagger.endElement(IdElement);

			tagger.startElement(NumDocsElement); tagger.writeText(Long.toString(this.numDocs)); tagger.endElement(NumDocsElement);
			tagger.startElement(NumDeletedDocsElement); tagger.writeText(Long.toString(this.numDeletedDocs)); tagger.endElement(NumDeletedDocsElement);
			// For example, a numErrorDocs of 3 writes num_error_docs with the text 3, while -1
			// skips the element entirely.
			if (numErrorDocs>=0) {
				tagger.startElement(NumErrorDocsElement); tagger.writeText(Long.toString(this.numErrorDocs)); tagger.endElement(NumErrorDocsElement);				
			}
			tagger.startElement(ByteSizeElement); tagger.writeText(Long.toString(this.byteSize)); tagger.endElement(ByteSizeElement);

			tagger.startElement(CollectionStateElement); tagger.writeText(this.state); tagger.endElement(CollectionStateElement);
		
			//write the crawlers
			if (this.crawlersInfo.size() > 0)
			{
				tagger.startElement(CrawlersElement);
				{
					// The Vector is read by index, so crawlers come out in the order they were
					// added.
					for (int i=0; i<this.crawlersInfo.size(); i++)
					{
						CollectionStatus.CrawlerInfo crawlerInfo = this.crawlersInfo.get(i);
						tagger.startElement(CrawlerElement);
						{
							tagger.startElement(CrawlerNameElement); tagger.writeText(crawlerInfo.name); tagger.endElement(CrawlerNameElement);
							tagger.startElement(CrawlerTypeElement); tagger.writeText(crawlerInfo.type); tagger.endElement(CrawlerTypeElement);
							
							// A crawler with no crawlspaces gets only its name and type, with no
							// empty crawlspaces wrapper.
							if (crawlerInfo.crawlspaceToState.size() > 0)
							{
								tagger.startElement(CrawlSpacesElement);
								{
									// HashMap iteration order is unspecified, so the crawlspaces
									// may appear in any order from one call to the next.
									Set<Map.Entry<String, String>> s = crawlerInfo.crawlspaceToState.entrySet();
									Iterator<Map.Entry<String, String>> iter = s.iterator();
									while (iter.hasNext())
									{
										Map.Entry<String, String> entry = iter.next();
										tagger.startElement(CrawlSpaceElement);
										{
											tagger.startElement(CrawlSpaceNameElement); tagger.writeText(entry.getKey()); tagger.endElement(CrawlSpaceNameElement);
											tagger.startElement(CrawlSpaceStateElement); tagger.writeText(entry.getValue()); tagger.endElement(CrawlSpaceStateElement);
										}
										tagger.endElement(CrawlSpaceElement);
									}		
								}
								tagger.endElement(CrawlSpacesElement);
							}
						}
						tagger.endElement(CrawlerElement);
					}		
				}
				tagger.endElement(CrawlersElement);
			}									
		}
		tagger.endElement(CollectionElement);
	}
	
	/**
	 * Prints the stack trace into an in-memory UTF-8 PrintStream and decodes the bytes back with
	 * the same charset; the class-name prefix is returned only when the decoding throws.
	 */
	private static String getExceptionAsString(Exception e)
	{		
		String strTrace = e.getClass().getName() + " at ";
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintStream pw = null;
		try
		{
			pw = new PrintStream (bos, false, "UTF-8");
		}
		catch (UnsupportedEncodingException e1) {
		}
		e.printStackTrace(pw);
		pw.close();
		try {
			bos.close();
			strTrace = new String(bos.toByteArray(),"UTF-8");
		} catch (IOException e1) {
		}		
		
		return strTrace;										
	}

	
	/**
	 * Holds a crawler's name and type plus a map from crawlspace name to its state; writeTo reads
	 * these directly through the public fields.
	 */
	public static class CrawlerInfo {
		public String name="";
		public String type="";
		public HashMap<String,String> crawlspaceToState = new HashMap<String, String>();
		
		/** CTOR */
		public CrawlerInfo(String name, String type) {
			this.name = name;
			this.type = type;
		}
	}

}
