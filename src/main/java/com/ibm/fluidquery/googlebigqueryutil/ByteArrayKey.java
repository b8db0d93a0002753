/*
 * Wraps a copy of the first length bytes of an array as a map key with content equality. Its hash
 * is computed once in the constructor: the first four bytes are packed into an int, and later
 * bytes are XORed in at rotating shifts.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public class ByteArrayKey
{
	static String footprint = "$Revision$";

	final byte[] bytes;
	final int hash;

	/** Constructor */
	public ByteArrayKey( byte[] array, int length)
	{
		this.bytes = new byte[length];
		System.arraycopy(array, 0, bytes, 0, length);
		int hash = 0;
		// find hash code:
		if (length == 0)
		{
            this.hash = 0;
            return;
        }
		// Keys shorter than four bytes are packed low byte first, so {0x01, 0x02} gives 0x0201,
		// which is 513.
		if (length < 4)
		{
			hash = array[0] & 0xFF;
			for (int i = 1; i < length; i++)
			{
                hash |= ((array[i] & 0xFF)) << (i << 3);
            }
			this.hash = hash;
			return;
		}
		hash = array[0] & 0xFF;
		int i;
		for (i = 1; i < 4; i++)
		{
            hash |= ((array[i] & 0xFF)) << (i << 3);
        }
		// Bytes after the fourth are XORed at shifts 0, 4 and so on up to 24, then from 0 again.
		// For example, {1,2,3,4,5} gives 0x04030201 ^ 5 = 0x04030204.
		int shift = 0;
		while (i < length)
		{
			hash ^= ((array[i] & 0xFF)) << shift;
			if (shift == 24)
			{
                shift = 0;
            }
			else
			{
                shift += 4;
            }
			i++;
		}
		this.hash = hash;
		return;
	}

	/** {@inheritDoc} */
	@Override
    public int hashCode()
	{
		return hash;
	}

	/** {@inheritDoc} */
	@Override
    public boolean equals( Object other)
	{
		// Checks the cached hash first, then the length, then each byte, so most unequal keys are
		// rejected without a byte loop.
		ByteArrayKey otherKey = (ByteArrayKey) other;
		if (hash != otherKey.hash)
        {
            return false;
        }
		byte[] otherArray = otherKey.bytes;
		if (bytes.length != otherArray.length)
        {
            return false;
        }
		for (int i = 0; i < bytes.length; i++)
		{
            if (bytes[i] != otherArray[i])
            {
                return false;
            }
        }
		return true;
	}

	/** @return the byte value represented by this object. */
	public byte[] getBytes()
	{
		// Returns the stored array itself, and the cached hash is not recomputed if a caller
		// changes it.
		return bytes;
	}
}
