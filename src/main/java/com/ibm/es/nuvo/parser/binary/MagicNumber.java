/*
 * Holds one file signature: a name, a MIME type, the byte pattern and the offset where it must
 * appear. The string setters take text read from the configuration, and the length is read from
 * the pattern array.
 */
package com.ibm.es.nuvo.parser.binary;

/**
 * Hold a magic number info 
 *
 */
public class MagicNumber 
{
	private String name = null;
	private String mimeType = null;
	private byte[] signature = null;
	private int start = 0;
	private int length = 0;
	
	public MagicNumber() {
	}

	public MagicNumber(String name, byte[] signature, int start, int length) 
	{
		this.name = name;
		this.signature = signature;
		this.start = start;
	}

	public String getName() 
	{
		return name;
	}
	
	public void setName(String name) 
	{
		this.name = name;
	}

	public void setMimeType(String mime) 
	{
		this.mimeType = mime;
	}
	
	public String getMimeType() 
	{
		return mimeType;
	}	
	
	public byte[] getSignature() 
	{
		return signature;
	}
	
	/**
	 * Each space-separated token is parsed as hex, e.g. "50 4B" gives {0x50, 0x4B}; "FF" casts to
	 * byte -1.
	 */
	public void setSignature(String signature)
	{
		String[] hexes = signature.split(" ");
		this.signature = new byte[hexes.length];
		for (int i = 0; i < hexes.length; i++)
			this.signature[i] = (byte)Integer.parseInt(hexes[i], 16); 
	}	
	
	public int getStart() 
	{
		return start;
	}
	
	public void setStart(String start) 
	{
		this.start = Integer.parseInt(start);
	}
	
	/**
	 * Reads the pattern array, so it throws NullPointerException when no signature has been set.
	 */
	public int getLength()
	{
		return signature.length;
	}
}
