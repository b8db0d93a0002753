/*
 * Adapts the inherited tee-stream document to the index Document interface: the parent stores URI
 * and stream, and getURI forwards to getUri.
 */
package com.ibm.es.nuvo.documentqueue;

import com.ibm.es.nuvo.api.index.Document;

import java.io.InputStream;

public class DocumentImpl extends TeeStreamDocument implements Document, StreamedDocument
{
	
    static private final String copyright = Messages.copyright;
	
    final static private long serialVersionUID = 5768044933529245881L;
	public DocumentImpl(String uri, InputStream stream)
	{
		super(uri, stream);
	}
	public String getURI()
	{
	   return super.getUri();
	}
}
