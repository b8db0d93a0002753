package com.ibm.es.nuvo.tokenizer;

/**
 * CharSequence implementation over UTF-16 stream in byte array.
 * 
 */
final class UTF16CharacterStream
implements CharSequence
{
	static final private String copyright =
		"Example Corp Confidential " +
		"OCO Source Materials " +
		"\u00a9 Copyright Example Corp. 2006, 2012.  " +
		" US Government Users Restricted Rights" +
		" - Use, duplication or disclosure restricted" +
		" by GSA ADP Schedule Contract with Example Corp."
	;
	
	/** UTF-16 (big endian) bytes */
	private byte[] text;

	/** Begin byte offset */
	private int begin;

	/** Length in characters */
	private int length;
	
	/** Mutable character sequence buffer */
	private StringBuilder buffer;

	
	/**
	 * Construct an empty sequence.
	 */
	UTF16CharacterStream()
	{
		// empty
		length = 0;
		begin = 0;
	}

	
	/**
	 * Construct from <code>begin</code> and <code>end</code>.
	 * @param text byte array
	 * @param begin begin offset of sequence in <code>text</code>, inclusive
	 * @param end end offset of sequence in <code>text</code>, exclusive
	 */
	private UTF16CharacterStream(byte[] text, int begin, int end)
	{
		this.reset(text, begin, end);
	}

	
	/**
	 * Reset to <code>text</code> and <code>begin</code> and <code>end</code>.
	 * @param text byte array
	 * @param begin begin offset of sequence in <code>text</code>, inclusive
	 * @param end end offset of sequence in <code>text</code>, exclusive
	 */
	void reset(byte[] text, int begin, int end)
	{
		// Validate
		if(null == text)
			throw new NullPointerException();
		
		// Only end is checked against the array; begin is trusted to be non-negative and
		// even-aligned relative to the encoding.
		if(end < begin  ||  text.length < end)
			throw new IndexOutOfBoundsException();
		
		// Remember
		this.text = text;
		this.begin = begin;
		// An odd byte count drops its trailing byte, so 7 bytes give 3 characters.
		this.length = (end - begin) / 2;
	}
	
	
	@Override
	public int length()
	{
		return this.length;
	}

	
	@Override
	public char charAt(int index)
	{
		int offset = this.begin + index * 2;
		// The high byte is sign-extended by the shift, but the cast to char keeps only the low 16
		// bits, so only the low byte needs masking.
		return (char)((this.text[offset] << 8) | (0xff & this.text[offset+1]));
	}


	@Override
	public CharSequence subSequence(int start, int end)
	{
		// Shares the same array without copying; start and end are character indexes converted to
		// byte offsets.
		return new UTF16CharacterStream(this.text,
			this.begin + start * 2,
			this.begin + end * 2
		);
	}


	@Override
	public String toString()
	{
		if(0 < this.length)
		{
			int end = this.begin + this.length * 2;

			if(null == this.buffer)
			{
				this.buffer = new StringBuilder(this.length);
			}
			else
			{
				// The builder is reused across calls, so repeated toString calls on a reset stream
				// avoid reallocating.
				this.buffer.setLength(0);	// reset positions but don't clear array
			}
			
			// Steps two bytes per character: the loop increment and the ix++ inside the append
			// each advance by one.
			for(int ix = this.begin; ix < end; ++ix)
			{
				this.buffer.append((char)((this.text[ix++] << 8) | (0xff & this.text[ix])));
			}
			
			return buffer.toString();
		}
		else
		{
			return "";	// empty
		}
	}
}
