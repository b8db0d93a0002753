package com.ibm.fluidquery.googlebigqueryutil;

/*+************************************************************************+*/
/** This class converts Java characters to a variable length
 * UTF-8 byte stream.
 *
 ***************************************************************************/
public class Utf8Encoder extends CharToByteCoder
{

  /*----------------------------------------*/
  /*              Constants                 */
  /*----------------------------------------*/
  private final static int maxSequenceLength = 4;

  /*----------------------------------------*/
  /*            Member Variables            */
  /*----------------------------------------*/
  private byte[] pendingBytes       = new byte[maxSequenceLength];        //Saved partial character.
  private int pendingCount          = 0;                                  //How many saved bytes are still to be written.
  private char pendingHighSurrogate;                                      //The high half of a surrogate pair at the end of a run that needs the low half from the next run.
  private boolean hasPendingHighSurrogate = false;                        //True if a character is partially written.

  /*---------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
  @Override
  public int encode(char[] src, int offset, int srclen, byte[] outbuff, int outbuffoff, int outbuffsize, boolean islast) throws ConversionException
  {
    //Check for empty buffers.
    if (outbuffsize == 0 || (srclen == 0 && pendingCount == 0))
    {
      if (islast)
      {
        if (pendingCount > 0 || hasPendingHighSurrogate) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      charCount = byteCount = 0;
      return 0;
    }

    //If there are pending bytes, write until either those or the buffer are empty.
    int leftOut = outbuffsize;        //Avoids lots of math and improves readability.
    int leftIn = srclen;              //Like leftOut, for input. Mutable to ensure correct counts on return.

    if (pendingCount != 0)
    {
      drainPending(src, offset, srclen, outbuff, outbuffoff, outbuffsize);
      leftIn -= charCount;
      leftOut -= byteCount;
      offset += charCount;
      outbuffoff += byteCount;
    }
    else if (hasPendingHighSurrogate)
    {
      writePendingSurrogate(src, offset, srclen, outbuff, outbuffoff, outbuffsize);
      leftIn -= charCount;
      leftOut -= byteCount;
      offset += charCount;
      outbuffoff += byteCount;
    }

    while (leftIn > 0 && leftOut > 0)
    {
      char c = src[offset];

      //One byte sequence.
      if (c >=0 && c <= 0x7F)
      {
        outbuff[outbuffoff++] = (byte) c;
        --leftOut;
        --leftIn;
        ++offset;
        continue;
      }

      //Two byte sequence.
      if (c <= 0x7FF)
      {
        outbuff[outbuffoff] = (byte) (0xC0 | (c >> 6) & 0x1F);

        if (leftOut == 1)
        {
          if (islast) throw ConversionException.create("Destination buffer too small.");
          pendingBytes[0] = (byte) (0x80 | ((c >> 0) & 0x3F));
          pendingCount = 1;
          leftOut = 0;
        }
        else
        {
          outbuff[outbuffoff + 1] = (byte) (0x80 | ((c >> 0) & 0x3F));
          leftOut -= 2;
          outbuffoff += 2;
          ++offset;
        }

        --leftIn;
        continue;
      }

      //Surrogate, combined with the following char into a 4 byte sequence.
      if ((c & 0xF800) == 0xD800)
      {
        if (leftIn == 1)                                    //The other half arrives with the next run.
        {
          if (islast) throw ConversionException.create("Missing surrogate half!");
          // Only the lead byte of the 4-byte sequence is written now; writePendingSurrogate adds
          // the three continuation bytes.
          outbuff[outbuffoff++] = (byte) (0xF0 | (((c << 10) + 0xDC00 - 0x35fdc00) >>> 18));
          --leftOut;
          pendingHighSurrogate = c;
          hasPendingHighSurrogate = true;
          leftIn = 0;
          break;
        }

        // (hi << 10) + lo - 0x35FDC00 yields the code point; 0xD83D, 0xDE00 gives 0x1F600.
        int codePoint = (c << 10) + src[offset + 1] - 0x35fdc00;

        if (leftOut >= 4)
        {
          outbuff[outbuffoff] = (byte) (0xF0 | (codePoint >>> 18));
          outbuff[outbuffoff + 1] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
          outbuff[outbuffoff + 2] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
          outbuff[outbuffoff + 3] = (byte) (0x80 | (codePoint & 0x3F));
          outbuffoff += 4;
          leftOut -= 4;
          leftIn -= 2;
          offset += 2;
          continue;
        }

        // Fewer than four bytes left at end of input would leave bytes that can never be written.
        if (islast) throw ConversionException.create("Destination buffer too small.");

        if (leftOut == 3)
        {
          outbuff[outbuffoff] = (byte) (0xF0 | (codePoint >>> 18));
          outbuff[outbuffoff + 1] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
          outbuff[outbuffoff + 2] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
          pendingBytes[0] = (byte) (0x80 | (codePoint & 0x3F));
          pendingCount = 1;
        }
        else if (leftOut == 2)
        {
          outbuff[outbuffoff] = (byte) (0xF0 | (codePoint >>> 18));
          outbuff[outbuffoff + 1] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
          pendingBytes[0] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
          pendingBytes[1] = (byte) (0x80 | (codePoint & 0x3F));
          pendingCount = 2;
        }
        else
        {
          outbuff[outbuffoff] = (byte) (0xF0 | (codePoint >>> 18));
          pendingBytes[0] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
          pendingBytes[1] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
          pendingBytes[2] = (byte) (0x80 | (codePoint & 0x3F));
          pendingCount = 3;
        }
        // The pair is consumed; its remaining bytes are drained at the start of the next call.
        leftOut = 0;
        leftIn -= 2;
        continue;
      }

      //Three byte sequence.
      outbuff[outbuffoff] = (byte) (0xE0 | (c >> 12) & 0xF);
      if (leftOut >= 3)
      {
        outbuff[outbuffoff + 1] = (byte) (0x80 | (c >> 6) & 0x3F);
        outbuff[outbuffoff + 2] = (byte) (0x80 | (c & 0x3F));
        leftOut -= 3;
        outbuffoff += 3;
        --leftIn;
        ++offset;
        continue;
      }

      if (islast) throw ConversionException.create("Destination buffer too small.");

      if (leftOut == 1)
      {
        pendingBytes[0] = (byte) (0x80 | (c >> 6) & 0x3F);
        pendingBytes[1] = (byte) (0x80 | (c & 0x3F));
        pendingCount = 2;
      }
      else
      {
        //With two bytes of space left, only the last byte is pending.
        outbuff[++outbuffoff] = ((byte) ((0x80 | (c >> 6) & 0x3F)));
        pendingBytes[0] = (byte) (0x80 | (c & 0x3F));
        pendingCount = 1;
      }

      leftOut = 0;
      --leftIn;
    }

    byteCount = outbuffsize - leftOut;
    charCount = srclen - leftIn;

    return byteCount;
  }

  /*---------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
  //Completes a surrogate pair whose high half ended the previous run.
  private void writePendingSurrogate(char[] src, int offset, int srclen, byte[] outbuff, int outbuffoff, int outbuffsize)
  {
    // The low surrogate is the first char of this run; the pending high surrogate supplies the top
    // bits.
    int codePoint = (pendingHighSurrogate << 10) + src[offset] - 0x35fdc00;

    //The lead byte was already written; the three continuation bytes follow, saving what doesn't fit.
    if (outbuffsize < 3)
    {
      if (outbuffsize == 2)
      {
        outbuff[outbuffoff] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
        outbuff[outbuffoff + 1] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
        pendingBytes[0] = (byte) (0x80 | (codePoint & 0x3F));
        pendingCount = 1;
        byteCount = 2;
      }
      else
      {
        outbuff[outbuffoff] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
        pendingBytes[0] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
        pendingBytes[1] = (byte) (0x80 | (codePoint & 0x3F));
        pendingCount = 2;
        byteCount = 1;
      }
    }
    else
    {
      outbuff[outbuffoff] = (byte) (0x80 | ((codePoint >>> 12) & 0x3F));
      outbuff[outbuffoff + 1] = (byte) (0x80 | ((codePoint >>> 6) & 0x3F));
      outbuff[outbuffoff + 2] = (byte) (0x80 | (codePoint & 0x3F));
      byteCount = 3;
    }

    charCount = 1;
    hasPendingHighSurrogate = false;
  }

  /*---------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
  private void drainPending(char src[], int offset, int srclen, byte dst[], int writeptr, int spacePadding)
  {
    // Writes as many saved bytes as fit; none of the input chars are consumed here.
    int toCopy = (pendingCount <= spacePadding) ? pendingCount : spacePadding;

    for (int c = 0; c < toCopy; ++c)
    {
      dst[c + writeptr] = pendingBytes[c];
    }

    charCount = 0;
    byteCount = toCopy;
    pendingCount -= toCopy;

    if(pendingCount > 0)
    {
      //Move any unwritten pending bytes to the front and the next run will pick them up.
      for (int c = 0; c < pendingCount; ++c)
      {
        pendingBytes[c] = pendingBytes[toCopy + c];
      }
    }
  }

  /*---------------------------------------------------------------------------------------------------------------------------------------------------------------------*/
  public boolean hasPendingState()
  {
    return pendingCount != 0 || hasPendingHighSurrogate;
  }
  
  public void reset()
  {
    pendingCount = 0;
    hasPendingHighSurrogate = false;
  }
}
