/*
 * Decodes UTF-8 into UTF-16 chars by hand over successive decode calls, writing as many chars as
 * fit and recording chars written and bytes taken in charCount and byteCount. A multi-byte
 * sequence cut off at the end of a non-final chunk is saved in pendingBytes and counted as
 * consumed. The next call lets decodePartial finish it from the new chunk. A supplementary
 * character becomes a surrogate pair, and a low surrogate with no room is held and written first
 * next time. Bad or incomplete final input becomes '?' unless BaseConverter.allowExceptions makes
 * it throw.
 */
package com.ibm.fluidquery.googlebigqueryutil;

/*+************************************************************************+*/
/** This class converts UTF-8 bytes to Java characters.
 *
 ***************************************************************************/
public class Utf8Decoder extends ByteDecoder
{

  /*----------------------------------------*/
  /*              Constants                 */
  /*----------------------------------------*/
  private final static int maxSequenceLength = 4;

  /*----------------------------------------*/
  /*            Member Variables            */
  /*----------------------------------------*/
  private byte[] pendingBytes    = new byte[maxSequenceLength];    //A partial character.
  /**
   * Number of bytes held in pendingBytes, with the lead byte at index 0; zero means none.
   */
  private int    pendingCount    = 0;
  /**
   * Second half of a surrogate pair decoded when only one output slot remained.
   */
  private char   pendingLowSurrogate;
  private boolean hasPendingLowSurrogate = false;                //True if a low surrogate is waiting to be written.

  public int decode(byte[] src, int offset, int srclen, char[] outbuff, int outbuffoff, int outbuffsize, boolean islast) throws ConversionException
  {
    final int limit = offset + srclen;                                     //Constant value that is where the src buffer ends.
    int outputPosition = outbuffoff;

    //Check for empty buffers.
    if ((srclen == 0 && !hasPendingLowSurrogate) || outbuffsize == 0)
    {
      // Also reached with no input while bytes are held. They stay held unless this is the last
      // chunk, where they throw or are dropped by reset.
      if (islast)
      {
        if ((pendingCount != 0 || hasPendingLowSurrogate) && BaseConverter.allowExceptions) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      byteCount = 0;
      charCount = 0;
      return byteCount;
    }

    int leftOut = outbuffsize;                                      //Local copy of max allowable output length.

    if (hasPendingLowSurrogate)
    {
      // The held low surrogate goes out before anything else so the pair stays adjacent in the
      // output.
      outbuff[outputPosition++] = pendingLowSurrogate;
      hasPendingLowSurrogate = false;
      --leftOut;
    }
    else if (pendingCount != 0)
    {
      // decodePartial reports through charCount and byteCount, which are read here to advance both
      // positions before the end of decode overwrites them.
      decodePartial(src, offset, srclen, outbuff, outputPosition, leftOut);
      leftOut -= charCount;
      outputPosition += charCount;
      offset += byteCount;
    }

    while (offset < limit && leftOut > 0)
    {
      byte inputCharacter = src[offset];

      //ASCII characters are on a 1:1 basis.
      if ((inputCharacter & 0x80) == 0)
      {
        outbuff[outputPosition++] = (char) inputCharacter;
        ++offset;
        --leftOut;
        continue;
      }

      //Two byte sequence: 110xxxxx 10xxxxxx.
      if ((inputCharacter & 0xE0) == 0xC0)
      {
        // Both bytes are present. Continuation bytes are used only for their low six bits, so C3
        // A9 gives (0x03<<6)|0x29 = 0xE9.
        if (limit - offset != 1)
        {
          outbuff[outputPosition++] = (char) ((inputCharacter & 0x1F) << 6
                                             | (src[offset + 1] & 0x3F));
          offset += 2;
          leftOut -= 1;
        }
        else
        {
          // A lone lead byte ends the chunk. The final chunk turns it into '?'; otherwise it is
          // saved, and offset jumps to limit so byteCount counts it as taken.
          if (islast)
          {
            if (BaseConverter.allowExceptions) throw ConversionException.create("Incomplete character encountered.");
            outbuff[outputPosition++] = '?';
            ++offset;
            --leftOut;
          }
          else
          {
            pendingBytes[0] = inputCharacter;
            pendingCount = 1;
            offset = limit;
          }
        }
        continue;
      }

      //Three byte sequence: 1110xxxx 10xxxxxx 10xxxxxx.
      if ((inputCharacter & 0xF0) == 0xE0)
      {
        if (limit - offset >= 3)
        {
          outbuff[outputPosition++] = (char) ((inputCharacter & 0x0F) << 12
                                             | (src[offset + 1] & 0x3F) << 6
                                             | (src[offset + 2] & 0x3F));
          offset += 3;
          leftOut -= 1;
        }
        else
        {
          if (islast)
          {
            if (BaseConverter.allowExceptions) throw ConversionException.create("Incomplete character encountered.");
            outbuff[outputPosition++] = '?';
            offset += (limit - offset);
            leftOut -= 1;
          }
          else
          {
            pendingBytes[0] = inputCharacter;
            // Only one or two bytes remain; all of them are copied so decodePartial can finish the
            // sequence from the next chunk.
            int pendingNeeded = limit - offset;
            pendingCount = pendingNeeded;
            for (int c = 1; c < pendingNeeded; ++c)
            {
              pendingBytes[c] = src[++offset];
            }
            offset = limit;
          }
        }
        continue;
      }

      //Four byte sequence, written as a surrogate pair.
      if ((inputCharacter & 0xF8) == 0xF0)
      {
        if (limit - offset >= 4)
        {
          int codePoint = ((inputCharacter & 0x0F) << 18
                          | (src[offset + 1] & 0x3F) << 12
                          | (src[offset + 2] & 0x3F) << 6
                          | (src[offset + 3] & 0x3F));

          // Adding 0xD7C0 to the top bits equals subtracting 0x10000 and adding 0xD800. For
          // example, F0 9F 98 80 is code point 0x1F600, giving high 0xD83D and low 0xDE00.
          outbuff[outputPosition++] = (char) ((codePoint >> 10) + 0xD7C0);

          // Only the high half fits. In the final chunk it is overwritten with '?' and the four
          // bytes are skipped; otherwise the low half is held and leftOut reaches 0, ending the
          // loop.
          if (leftOut == 1)
          {
            if (islast)
            {
              if (BaseConverter.allowExceptions)  throw ConversionException.create("Insufficient buffer space for surrogate character.");
              outbuff[outputPosition - 1] = '?';
              offset += 4;
              --leftOut;
              break;
            }

            pendingLowSurrogate = (char) ((codePoint & 0x03FF) | 0xDC00);
            hasPendingLowSurrogate = true;
            --leftOut;
          }
          else
          {
            outbuff[outputPosition++] = (char) ((codePoint & 0x03FF) | 0xDC00);
            leftOut -= 2;
          }

          offset += 4;
          continue;
        }

        // Fewer than four bytes remain, so they are handled like an incomplete three-byte
        // sequence, saving up to three bytes.
        if (islast)
        {
          if (BaseConverter.allowExceptions) throw ConversionException.create("Incomplete character encountered.");
          outbuff[outputPosition++] = '?';
          offset += (limit - offset);
          --leftOut;
        }
        else
        {
          pendingBytes[0] = inputCharacter;
          int pendingNeeded = limit - offset;
          pendingCount = pendingNeeded;
          for (int c = 1; c < pendingNeeded; ++c)
          {
            pendingBytes[c] = src[++offset];
          }
          offset = limit;
        }
        continue;
      }

      //Illegal byte sequence.
      if (BaseConverter.allowExceptions) throw ConversionException.create("Invalid byte sequence encountered.");
      // Reached for stray continuation bytes (10xxxxxx) and lead bytes from 0xF8 up; each yields
      // one '?' and consumes one byte.
      outbuff[outputPosition++] = '?';
      ++offset;
      --leftOut;
    }

    // Because saved tail bytes moved offset to limit, byteCount equals srclen once every byte has
    // been decoded or saved.
    charCount = outbuffsize - leftOut;
    byteCount = srclen - (limit - offset);

    return charCount;
  }

  /*---------------------------------------------------------------------------------------------------------*/
  // Completes a character whose first bytes were saved by an earlier call.
  // len is the number of input bytes available, offsetLimit the space left in dst.

  private void decodePartial(byte[] src, int srcoff, int len, char dst[], int dstoff, int offsetLimit) throws ConversionException
  {
    // Every saved sequence starts with a lead byte, so its high bits again select the sequence
    // length.
    byte inputCharacter = pendingBytes[0];

    int firstByte = 0;
    int secondByte = 0;
    int thirdByte = 0;

    // Two byte sequences need only one more byte.
    if ((inputCharacter & 0xE0) == 0xC0)
    {
      // One more byte suffices, and len is at least one because decode returns early on empty
      // input before calling here.
      dst[dstoff] = (char) ((inputCharacter & 0x1F) << 6
                           | (src[srcoff] & 0x3F));
      byteCount = 1;
      charCount = 1;
      pendingCount = 0;
      return;
    }

    if ((inputCharacter & 0xF0) == 0xE0)
    {
      // One held byte needs two more. If this chunk offers only one, it joins the store and
      // nothing is decoded yet.
      if (pendingCount == 1)
      {
        if(len == 1)
        {
          pendingBytes[1] = src[srcoff];
          pendingCount = 2;
          byteCount = 1;
          charCount = 0;
          return;
        }

        byteCount = 2;
        firstByte = src[srcoff];
        secondByte = src[srcoff + 1];
      }
      else
      {
        byteCount = 1;
        firstByte = pendingBytes[1];
        secondByte = src[srcoff];
      }
      dst[dstoff] = (char) ((inputCharacter & 0x0F) << 12
                            | (firstByte & 0x3F) << 6
                            | (secondByte & 0x3F));
      pendingCount = 0;
      charCount = 1;
      return;
    }

    if ((inputCharacter & 0xF8) == 0xF0)
    {
      // Held count plus len picks the case. While they still total under four, the new bytes join
      // pendingBytes and byteCount reports them as taken with no chars written.
      if (pendingCount == 1)
      {
        if (len == 1)
        {
          pendingBytes[1] = src[srcoff];
          pendingCount = 2;
          byteCount = 1;
          charCount = 0;
          return;
        }

        if (len == 2)
        {
          pendingBytes[1] = src[srcoff];
          pendingBytes[2] = src[srcoff + 1];
          pendingCount = 3;
          byteCount = 2;
          charCount = 0;
          return;
        }

        byteCount = 3;
        firstByte = src[srcoff];
        secondByte = src[srcoff + 1];
        thirdByte = src[srcoff + 2];
      }
      else if (pendingCount == 2)
      {
        if (len == 1)
        {
          pendingBytes[2] = src[srcoff];
          pendingCount = 3;
          byteCount = 1;
          charCount = 0;
          return;
        }

        byteCount = 2;
        firstByte = pendingBytes[1];
        secondByte = src[srcoff];
        thirdByte = src[srcoff + 1];
      }
      else if (pendingCount == 3)
      {
        byteCount = 1;
        firstByte = pendingBytes[1];
        secondByte = pendingBytes[2];
        thirdByte = src[srcoff];
      }
      else
      {
        byteCount = 0;
        firstByte = pendingBytes[1];
        secondByte = pendingBytes[2];
        thirdByte = pendingBytes[3];
      }

      // Same bit layout as the four-byte path in decode; firstByte to thirdByte are the three
      // continuation bytes, whether they were held or new.
      final int masked = (inputCharacter & 0x0F) << 18
                         | (firstByte & 0x3F) << 12
                         | (secondByte & 0x3F) << 6
                         | (thirdByte & 0x3F);

      dst[dstoff] = (char) ((masked >> 10) + 0xD7C0);

      // With one output slot left, the low half waits in pendingLowSurrogate. decode then sees
      // leftOut reach 0 and stops.
      if (offsetLimit == 1)
      {
        pendingLowSurrogate = (char) ((masked & 0x3FF) | 0xDC00);
        hasPendingLowSurrogate = true;
        pendingCount = 0;
        charCount = 1;
        return;
      }

      dst[dstoff + 1] = (char) ((masked & 0x3FF) | 0xDC00);
      pendingCount = 0;
      charCount = 2;
      return;
    }

    if (BaseConverter.allowExceptions) throw ConversionException.create("Invalid byte sequence encountered.");
    dst[dstoff++] = '?';
    pendingCount = 0;
    charCount = 1;
  }


  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * Returns true if the decoder is holding a byte that is part of an aggregate character type.
   *
   * @return True if the decoder has partial character state, otherwise false.
   ***************************************************************************/
  public boolean hasPendingState()
  {
    // True while a cut-off sequence or an unwritten low surrogate would leave the output
    // incomplete if the stream ended now.
    return pendingCount != 0 || hasPendingLowSurrogate;
  }
  
  public void reset()
  {
    pendingCount = 0;
    hasPendingLowSurrogate = false;
  }

}
