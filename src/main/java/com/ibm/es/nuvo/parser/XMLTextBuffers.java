/*
 * Collects parsed XML character data into two lazily created buffers, one for tag text and one for
 * attribute values, picked by the BufferType indexes. Appends go through buffer(), which creates a
 * buffer on first use, and length and CharSequence reads return it. getNumberOfCharsUsed adds both
 * buffer lengths to the name-character count.
 */
package com.ibm.es.nuvo.parser;

import com.ibm.es.nuvo.normalizer.NormalizedStringBufferType1;

import java.io.IOException;
import java.nio.CharBuffer;

public final class XMLTextBuffers 
{
	private int xmlTagValuesTextBufferSize 				= -1;
	private final static int INITIAL_BUFFER_SIZE 		= 1024;

	
	/**
	 * Records the text length, then drops the buffer: lengthOfXMLBuffer then gives 0 and
	 * getXMLBuffer null for it, so the text leaves getNumberOfCharsUsed. The size stays -1 if no
	 * text was appended.
	 */
	public void computeSizeOfTextBufferAndNullify()
	{
		if(buffers[BufferType.TEXT_BUFFER] != null)
		{
			xmlTagValuesTextBufferSize = ((CharSequence) buffers[BufferType.TEXT_BUFFER]).length();
			buffers[BufferType.TEXT_BUFFER] = null;
		}
	}
	public int getXmlTagValuesTextBufferSize()
	{
		return xmlTagValuesTextBufferSize;
	}
	

	public synchronized void appendToXMLBuffer(int which, String text) 
		throws IOException
	{
		buffer(which).append(text);
	}
	
	public synchronized void appendToXMLBuffer(int which, char[] ca) 
		throws IOException
	{
		buffer(which).append(CharBuffer.wrap(ca));
	}

	public synchronized void appendToXMLBuffer(int which, char[] ca, 
			int start, int length) 
		throws IOException
	{
		// Appendable takes an end index, so start 2 and length 3 copy chars 2 to 4.
		buffer(which).append(CharBuffer.wrap(ca),start,start + length);
	}

	public int lengthOfXMLBuffer(int which) 
	{
		return (buffers[which] == null) ? 0 : ((CharSequence) buffers[which]).length();
	}

	public CharSequence getXMLBuffer(int which) 
	{
		return (CharSequence) buffers[which];
	}

	public void addToCharsUsedInNames(long additionalCount)
	{
		numberOfCharsInNames += additionalCount;
	}
	
	/**
	 * Gets total number of characters used by this tag and its children including element names and attribute names
	 */
	public long getNumberOfCharsUsed()
	{
		long count = 0;
		count += lengthOfXMLBuffer(BufferType.TEXT_BUFFER);	
		count += lengthOfXMLBuffer(BufferType.ATTRVALUE_BUFFER);
		count += numberOfCharsInNames;
		return count;
	}

	
	public long getTruncaterRemainingChars() 
	{
		return truncaterRemainingChars;
	}
	public void setTruncaterRemainingChars(long newValue) 
	{
		// A negative value clamps to 0. The field starts at Long.MAX_VALUE.
		truncaterRemainingChars = (newValue < 0) ? 0 : newValue;
	}
	
	private Appendable buffer(int which)
	{
		if(buffers[which] == null)
		{
			buffers[which]	= new NormalizedStringBufferType1(INITIAL_BUFFER_SIZE);
		}
			
		return buffers[which];
	}

	private Appendable [] buffers					= new Appendable[]{null,null};
	
	private long numberOfCharsInNames;

	private long truncaterRemainingChars			= Long.MAX_VALUE;

	
	public static interface BufferType
	{
		public static final int TEXT_BUFFER			= 0;
		public static final int ATTRVALUE_BUFFER	= 1;
	}
}
