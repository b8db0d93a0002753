package com.ibm.fluidquery.googlebigqueryutil;

/*+************************************************************************+*/
/** This class converts Java characters to UTF-16 Little-Endian bytes.
 ***************************************************************************/
public class Utf16LeEncoder extends CharToByteCoder
{

  /*----------------------------------------*/
  /*            Member Variables            */
  /*----------------------------------------*/
  private byte pendingByte = 0;                                        //Saved partial character.
  private boolean hasPendingByte = false;                              //True if a character is partially written.

  /*--------------------------------------------------------------------------------------------------------*/
  @Override public int encode(char[] src, int offset, int srclen, byte[] outbuff, int outbuffoff, int outbuffsize, boolean islast) throws ConversionException
  {
    int left = outbuffsize;        //Avoids lots of math and improves readability.

    //Check for empty buffers.
    if (outbuffsize == 0 || (srclen == 0 && !hasPendingByte))
    {
      if (islast)
      {
        if (hasPendingByte) throw ConversionException.create("Destination buffer too small or partial character encountered!");
        reset();
      }
      byteCount = charCount = 0;
      return 0;
    }

    int leftIn = srclen;

    //Use the pending byte.
    if (hasPendingByte)
    {
      outbuff[outbuffoff++] = pendingByte;
      --left;
      hasPendingByte = false;
    }

    //Loop until either buffers are exhausted...
    while (left > 0 && leftIn > 0)
    {
      char c = src[offset++];

      // Little-endian writes the low byte first; with one byte of room the high byte is kept for
      // the next call.
      outbuff[outbuffoff++] = (byte) (c & 0xFF);

      if (left == 1)
      {
        // At end of input there is no later call to write the kept byte, so it fails here.
        if (islast) throw ConversionException.create("Destination buffer too small.");
        pendingByte = (byte) (c >>> 8);
        hasPendingByte = true;
        left = 0;
      }
      else
      {
        outbuff[outbuffoff++] = (byte) (c >>> 8);
        left -= 2;
      }

      --leftIn;
    }

    //Update the counters.
    charCount = srclen - leftIn;
    // This count includes the saved byte's partner that was already written, not the pending one.
    byteCount = outbuffsize - left;

    return byteCount;
  }

  /*--------------------------------------------------------------------------------------------------------*/
  @Override public boolean hasPendingState()
  {
    return hasPendingByte;
  }
  
  public void reset()
  {
    hasPendingByte = false;
  }


}
