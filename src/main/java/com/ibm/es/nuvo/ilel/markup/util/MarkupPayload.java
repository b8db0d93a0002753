package com.ibm.es.nuvo.ilel.markup.util;

import java.io.IOException;

import org.apache.lucene.index.TermPositions;

import com.ibm.es.nuvo.util.Vint8;

/**
 * Reads and writes payloads with variable information about a tag occurrence. The pieces of information include
 * <ul>
 * <li>Tag serial number</li>
 * <li>Number of descendants</li>
 * <li>Number of tokens spanned</li>
 * <li>Tag depth</li>
 * </ul>
 * Of these four, the depth and the number of descendants are optional.  The Vint8 encoding is used to efficiently 
 * represent variable values into a byte array.
 */
public class MarkupPayload
{
	// Public methods

    /**
     * Read a payload from a TermPositions, deserializing the payload
     * 
     * @param termPositions
     * @throws IOException
     */
    public void loadFromTermPositions (final TermPositions termPositions) throws IOException
    {
        // The buffer is allocated lazily once and reused for later reads. Its 20 bytes fit four
        // values of up to 5 bytes each, which is the largest payload newPayload can produce.
        if (payloadBytes == null)
        {
            payloadBytes = new byte[MP_MAX_BYTES_NEEDED];
        }
        termPositions.getPayload(payloadBytes, 0);
        // Passing null makes the decode use the reused buffer that getPayload just filled.
        loadFromByteArray(null, termPositions.getPayloadLength());
    }
    
    /**
     * Load from byte[] already in memory
     * @param payload
     * @param payloadLength
     * @throws IOException
     */
    public void loadFromByteArray (final byte payload[], final int payloadLength) throws IOException
    {
        // A payload passed in here replaces the internal buffer, so a later loadFromTermPositions
        // writes into the caller's array.
        if (payload!=null)
        {
            payloadBytes = payload;
        }
        Vint8.Position pos = new Vint8.Position();
        tagSerialNumber = Vint8.decode(payloadBytes, pos);
        tokenLength     = Vint8.decode(payloadBytes, pos);
        // Depth and descendants are optional trailing fields, and their presence is inferred from
        // the bytes left. For example, a 2-byte payload holding serial 5 and 3 tokens ends at pos
        // 2, so depth becomes MP_NOT_VALID and descendants becomes 0.
        if (payloadLength > pos.pos)
        {
            depth           = Vint8.decode(payloadBytes, pos);
        }
        else
        {
            depth = MP_NOT_VALID;
        }
        if (payloadLength > pos.pos)
        {
            numDescendants  = Vint8.decode(payloadBytes, pos);
        }
        else
        {
            numDescendants  = 0;
        }
    }
    
    /**
     * Produces a payload that contains a tag serial number and # tokens spanned
     * @param tagSerial
     * @param numTokens
     * @return
     */
    public static byte[] newPayload (final int tagSerial, final int numTokens)
    {
        final int numBytesNeeded = Vint8.bytesNeeded(tagSerial) + Vint8.bytesNeeded(numTokens);
        byte [] payload = new byte[numBytesNeeded];
        int startPlace = Vint8.encode(tagSerial, payload, 0);
        Vint8.encode(numTokens, payload, startPlace);
        return payload;
    }
    
    /**
     * Produces a payload that contains a tag serial number, # tokens spanned, and depth
     * @param tagSerial
     * @param numTokens
     * @param depth
     * @return
     */
    public static byte[] newPayload (final int tagSerial, final int numTokens, final int depth)
    {
        final int numBytesNeeded = Vint8.bytesNeeded(tagSerial) + 
                        Vint8.bytesNeeded(numTokens) +
                        Vint8.bytesNeeded(depth);
        byte [] payload = new byte[numBytesNeeded];
        int startPlace = Vint8.encode(tagSerial, payload, 0);
        // Each encode returns its byte count, so the offsets add up; newPayload with two arguments
        // can ignore the second return because nothing follows it.
        startPlace += Vint8.encode(numTokens, payload, startPlace);
        Vint8.encode(depth, payload, startPlace);
        return payload;
    }
    
    /**
     * Produces a payload that contains a tag serial number, # tokens spanned, depth, and # descendants
     * (the latter only if positive)
     * @param tagSerial
     * @param numTokens
     * @param depth
     * @param numDescendants
     * @return
     */
    public static byte[] newPayload (final int tagSerial, final int numTokens, final int depth, final int numDescendants)
    {
        int numBytesNeeded = Vint8.bytesNeeded(tagSerial) + 
                        Vint8.bytesNeeded(numTokens) +
                        Vint8.bytesNeeded(depth);
        // Descendants are written only when positive, and the reader returns 0 when they are
        // absent, so 0 and negative counts both come back as 0.
        if (numDescendants > 0)
        {
            numBytesNeeded += Vint8.bytesNeeded(numDescendants);
        }
        byte [] payload = new byte[numBytesNeeded];
        int startPlace = Vint8.encode(tagSerial, payload, 0);
        startPlace += Vint8.encode(numTokens, payload, startPlace);
        startPlace += Vint8.encode(depth, payload, startPlace);
        if (numDescendants > 0)
        {
            Vint8.encode(numDescendants, payload, startPlace);
        }
        return payload;
    }

	public int getTagSerialNumber () 
	{
		return tagSerialNumber;
	}
	
    public int getNumberOfDescendants () 
    {
        return numDescendants;
    }
    
    public int getNumberOfTokensSpanned () 
    {
        return tokenLength;
    }
    
    public int getTagDepth ()
    {
        return depth;
    }
    
	// Members
	private int tagSerialNumber;
	private int tokenLength;
	/**
	 * Holds MP_NOT_VALID until a payload with a depth has been loaded.
	 */
	private int depth = MP_NOT_VALID;
	private int numDescendants;
	private byte[] payloadBytes;

    /** If depth is set to this value, then the payload did not contain a depth for the term.  */
    public static final int MP_NOT_VALID = -1;
	
	private static final int MP_MAX_BYTES_NEEDED = 20;	
		
	private static final String COPYRIGHT = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";
	
}
