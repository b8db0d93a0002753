package com.ibm.fluidquery.googlebigqueryutil;

/***********************************************************************/ /**
 * This class converts a Java character array to UTF-16 Big-Endian bytes using
 * manual code rather than the Java encoder functions.
 ***************************************************************************/
public class Utf16BeEncoder extends CharToByteCoder
{

  /*----------------------------------------*/
  /*            Member Variables            */
  /*----------------------------------------*/
  private byte    pendingByte    = 0;            //A partial character.
  private boolean hasPendingByte = false;        //If true, the second byte of a character is written at the start of the next block.

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * Converts a Java character stream to a UTF-16 Big-Endian byte stream.
   *
   * <p><b>If the output buffer is too small for an entire character to be written,
   * the remaining byte is saved for the next invocation!</b>  The hasPendingState method tells
   * whether the converter holds such a byte, and the reset method clears it.
   *
   * @see #hasPendingState
   *
   * @param chars The Java character source.
   * @param charOffset Offset at which to start reading the Java characters.
   * @param charLength The number of characters available to read.
   * @param bytes The UTF-16 byte stream destination.
   * @param byteOffset Offset in the destination buffer to start writing.
   * @param byteSpace The upper limit of how much can be written to the bytes array.
   * @param endOfInput True if the chars buffer represents the end of the stream, false if more
   * characters are coming.
   *
   * @return The number of bytes written in the current run (not the cumulative count).
   *
   * @throws com.ibm.fluidquery.googlebigqueryutil.ConversionException If the destination is too small at the end
   * of input, or a partial character is still pending at the end of input.
   ***************************************************************************/
  public int encode(char chars[], int charOffset, int charLength, byte bytes[], int byteOffset, int byteSpace, boolean endOfInput) throws ConversionException
  {
    // left counts bytes still free in the destination; it can reach 0 mid-character, never below.
    int left = byteSpace;        //Avoids lots of math and improves readability.

    //Check for empty buffers.
    if (byteSpace == 0 || (charLength == 0 && !hasPendingByte))
    {
      if (endOfInput)
      {
        // At end of input a saved low byte can never be written, so it is reported rather than
        // dropped.
        if (hasPendingByte) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      // Callers read charCount and byteCount after every call, so they must be zeroed even on the
      // early exit.
      charCount = byteCount = 0;
      return 0;
    }

    int leftIn = charLength;

    //Use the pending byte.
    if (hasPendingByte)
    {
      // The saved byte goes first so the byte stream stays in order across calls.
      bytes[byteOffset++] = pendingByte;
      --left;
      hasPendingByte = false;
    }

    //Loop until either buffers are exhausted...
    while (left > 0 && leftIn > 0)
    {
      char c = chars[charOffset++];

      // The high byte is written before checking space because at least one byte is always free
      // inside the loop.
      bytes[byteOffset++] = (byte) (c >>> 8);

      // With one byte left, the character is split: for 0x20AC, 0x20 is written now and 0xAC is
      // kept for the next call.
      if (left == 1)
      {
        if (endOfInput) throw ConversionException.create("Destination buffer too small.");
        pendingByte = (byte) (c & 0xFF);
        hasPendingByte = true;
        left = 0;
      }
      else
      {
        bytes[byteOffset++] = (byte) (c & 0xFF);
        left -= 2;
      }

      // A split character still counts as consumed, since its remaining byte is held in
      // pendingByte.
      --leftIn;
    }

    //Update the counters.
    charCount = charLength - leftIn;
    // For byteSpace 5 and three characters, left ends at 0 and byteCount is 5, one byte being
    // pending.
    byteCount = byteSpace - left;

    return byteCount;
  }

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * @see com.ibm.fluidquery.googlebigqueryutil.CharToByteCoder#hasPendingState
   *
   * @return True if the coder has pending state, otherwise false.
   ***************************************************************************/
  public boolean hasPendingState()
  {
    return hasPendingByte;
  }

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * @see com.ibm.fluidquery.googlebigqueryutil.CharToByteCoder#reset
   ***************************************************************************/
  public void reset()
  {
    hasPendingByte = false;
  }


}
