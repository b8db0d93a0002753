/*
 * A SAXResult whose content handler is always its own XmlStreamWriterHandler. setHandler is
 * ignored, and getInputStream reads back the XML that the handler has written.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.InputStream;

import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;

public class SaxResultBuffer extends SAXResult
{
	public static String footprint = "$Revision$";

	boolean initialized = false;
	XmlStreamWriterHandler handler;

	SaxResultBuffer()
	{
		handler = new XmlStreamWriterHandler();
		super.setHandler(handler);
	}

	@Override
	public void setHandler(ContentHandler handler)
	{
		// ignore this
	}

	InputStream getInputStream()
	{
		return handler.getInputStream();
	}
}
