/*
 * Decodes big-endian UTF-16 bytes into chars one code unit at a time, with no surrogate checks. An
 * odd trailing byte is carried to the next call, which supplies its low byte. charCount and
 * byteCount record how much of each buffer the call used.
 */
package com.ibm.fluidquery.googlebigqueryutil;

public class Utf16BeDecoder extends ByteDecoder
{
	private byte pendingHighByte = 0;
	private boolean hasPendingByte = false;

	public int decode (byte[] src, int inpos, int inpend,
	char[] dst, int outpos, int outend, boolean endOfInputAvailable) throws ConversionException
	{
		// Empty input or output consumes nothing. At end of input, a leftover byte raises an error
		// when exceptions are allowed, and is otherwise dropped by reset.
		if (inpend == 0 || outend == 0)
		{
			if (endOfInputAvailable == true)
			{
				if (hasPendingByte == true && BaseConverter.allowExceptions == true)
					throw ConversionException.fromMessage ("Destination buffer too small or partial character encountered!");
				else
					reset ();
			}
			charCount = 0;
			byteCount = 0;
			return 0;
		}
		int left = inpend;
		int outr = outend;
		if (hasPendingByte == true)
		{
			// The saved high byte pairs with this call's first byte. For example, pending 0x00
			// with input 0x41 gives 'A'.
			dst[outpos++] = (char) ((((int)pendingHighByte & 0xFF) << 8) | ((int)src[inpos++] & 0xFF));
			left--;
			outr--;
			hasPendingByte = false;
		}
		while (left > 0 && outr > 0)
		{
			if (left == 1)
			{
				if (endOfInputAvailable == true)
				{
					if (BaseConverter.allowExceptions == true)
						throw ConversionException.fromMessage ("Incomplete character encountered.");
					else
					{
						// Without exceptions, a final unpaired byte at end of input becomes a
						// single '?' and counts as consumed.
						dst[outpos++] = '?';
						left--;
						outr--;
						hasPendingByte = false;
					}
				}
				else
				{
					// The odd trailing byte is kept for the next call and counted as consumed, so
					// byteCount includes it.
					pendingHighByte = src[inpos];
					hasPendingByte = true;
					left = 0;
				}
				break;
			} else {
				int hi = src[inpos++]&0xFF;
				int lo = src[inpos++]&0xFF;
				dst[outpos++] = (char) ((hi << 8) | lo);
				outr--;
				left -= 2;
			}
		}
		charCount = outend - outr;
		byteCount = inpend - left;
		return charCount;
	}

	public boolean hasPendingState()
	{
		return hasPendingByte;
	}

	public void reset()
	{
		hasPendingByte = false;
	}
}
