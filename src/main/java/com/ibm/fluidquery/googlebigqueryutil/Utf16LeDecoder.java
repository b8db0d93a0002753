package com.ibm.fluidquery.googlebigqueryutil;

/***********************************************************************/ /**
 * This class converts UTF-16LE byte streams to a Java character array using manual
 * code rather than the Java decoder functions.
 *
 ***************************************************************************/
public class Utf16LeDecoder extends ByteDecoder
{

  /*----------------------------------------*/
  /*            Member Variables            */
  /*----------------------------------------*/
  private byte    pendingByte    = 0;            //A partial character.
  private boolean hasPendingByte = false;        //If true, we need the second byte of a character at the start of the next block.

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * Stateful decoder.  A byte that ends in the middle of a character is saved for the next call.
   *
   * @param bytes The little-endian byte sequence to convert.
   * @param offset Offset into the bytes array at which conversion is to begin.
   * @param byteLength The number of bytes to be converted.
   * @param chars The converted character array.
   * @param charOffset Offset into the chars array where conversion should start.
   * @param charSpace Limit of how much can be written to the char array.
   * @param endOfInput True if the converter should assume it's end of the stream (no more bytes).
   *
   * @return The number of characters written to the chars array.
   *
   * @throws ConversionException If exceptions are allowed and a partial character remains at the end of input.
   ***************************************************************************/
  public int decode(byte bytes[], int offset, int byteLength, char chars[], int charOffset, int charSpace, boolean endOfInput) throws ConversionException
  {
    // left counts chars still free; leftIn counts input bytes not yet consumed.
    int left = charSpace;               //Avoids unnecessary math and improves readability.
    int leftIn = byteLength;            //Like left, for input.

    //Check for empty buffers.
    if (charSpace == 0 || byteLength == 0)
    {
      if (endOfInput)
      {
        // A leftover byte is only an error when exceptions are allowed; otherwise it is dropped
        // silently.
        if (hasPendingByte && BaseConverter.allowExceptions) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      charCount = byteCount = 0;
      return 0;
    }

    //Use the pending byte.
    if (hasPendingByte)
    {
      // The saved byte is the low half; the first new byte is the high half, e.g. saved 0xAC then
      // 0x20 gives 0x20AC.
      chars[charOffset++] = (char) ((bytes[offset++] & 0xFF) << 8 | (pendingByte & 0xFF));
      --leftIn;
      --left;
      hasPendingByte = false;
    }

    //Walk the input bytes.
    while (leftIn > 0 && left > 0)
    {
      // A lone final byte cannot form a character on its own.
      if (leftIn == 1)
      {
        if (endOfInput)
        {
          if(BaseConverter.allowExceptions) throw ConversionException.create("Incomplete character encountered.");
          // Without exceptions a dangling byte at end of input becomes '?' so output stays one
          // char per character.
          chars[charOffset++] = '?';
          --leftIn;
          --left;
          hasPendingByte = false;
        }
        else
        {
          pendingByte = bytes[offset];
          hasPendingByte = true;
          // Setting leftIn to 0 marks the saved byte as consumed in byteCount.
          leftIn = 0;
        }
        break;
      }

      //Read in a character (2 bytes) and increment all the counters.
      chars[charOffset++] = (char) ((bytes[offset + 1] & 0xFF) << 8 | (bytes[offset] & 0xFF));
      offset += 2;
      --left;
      leftIn -= 2;
    }

    //Update the counters.
    charCount = charSpace - left;
    // byteCount includes a byte kept in pendingByte, so callers must not resend it.
    byteCount = byteLength - leftIn;

    return charCount;
  }

  /*--------------------------------------------------------------------------------------------------------*/
  /**
   * @see com.ibm.fluidquery.googlebigqueryutil.ByteDecoder#hasPendingState
   ***************************************************************************/
  public boolean hasPendingState()
  {
    return hasPendingByte;
  }

  /*--------------------------------------------------------------------------------------------------------*/
  public void reset()
  {
    hasPendingByte = false;
  }


}
