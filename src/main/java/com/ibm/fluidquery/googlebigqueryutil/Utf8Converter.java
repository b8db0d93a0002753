/*
 * Converts between UTF-8 bytes and Java's UTF-16 chars, mapping surrogate pairs to four-byte
 * sequences and back. The encoders share one bit-packing scheme per char range and write either
 * into the inherited byteBuffer (encodeString, encodeChars, encodeStringToBytes) or into a
 * caller's array. The byte-array decoders all go through decodeUtf8, writing into the inherited
 * charBuffer or a caller's array. Malformed input either throws or becomes 0x3f, the ASCII '?',
 * depending on the static BaseConverter.allowExceptions flag. The stream methods re-encode through
 * OutputStreamWriter in chunks of bufferSize, and newSwappedStream exposes UTF-8 input as
 * big-endian UTF-16 bytes.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * This class implements conversion between UTF8 and Unicode, including supplementary characters.
 */

public class Utf8Converter extends BaseConverter {
  @SuppressWarnings("unused")
  private static String footprint = "$Revision$";

  /**
   * Charset name given to OutputStreamWriter and InputStreamReader; "UTF8" is a name the Java
   * platform accepts for UTF-8.
   */
  private String encoding = "UTF8";

  /**
   * One-element out-parameter for encodeStringToBytes. It is allocated on the first encodeString
   * call and reused afterwards.
   */
  private int[] outLength;

  private int pendingChar = 0;
  /**
   * Passes the source stream from newSwappedStream to the anonymous stream built there, which
   * copies it into its own field when it is constructed.
   */
  private InputStream _in;

  public Utf8Converter() {
    // Sets up the inherited buffers through initBuffers before any conversion uses them.
    initBuffers();
  }

  @Override
  public boolean isSingleByte() {
    return false;
  }

  @Override
  public int getMaxBytesPerChar() {
    // A surrogate pair, which is two chars, becomes four bytes; a single char outside a pair never
    // takes more than three.
    return 4;
  }

  @Override
  public int getMaxCharsPerByte() {
    // Every byte read yields at most one char, because a four-byte sequence gives only two chars.
    return 1;
  }

  @Override
  public byte[] encodeString(String a) throws ConversionException {
    // Encodes into the shared byteBuffer through encodeStringToBytes, which reports the real
    // length in outLength[0]. Only those bytes are then copied out, so the caller gets an
    // exact-size array of its own.
    byte[] b;
    if (outLength == null) {
      outLength = new int[1];
    }
    b = encodeStringToBytes(a, outLength);
    int len = outLength[0];
    byte[] returnBuf = new byte[len];
    System.arraycopy(b, 0, returnBuf, 0, len);
    return returnBuf;
  }

  @Override
  public byte[] encodeChars(char[] ch, int chPos, int chLen) throws ConversionException {
    // Sizes the inherited byteBuffer from chLen before writing. The loop consumes one char per
    // step, or two when it meets a surrogate.
    ensureCapacity(chLen);
    int bytePos = 0;
    char c;
    for (int i = 0; i < chLen; i++) {
      c = ch[chPos + i];
      // Picks the UTF-8 length by value: 0–127 gives one byte, 128–2047 gives two (U+00E9 becomes
      // C3 A9), 2048 and up gives three (U+20AC becomes E2 82 AC), and a surrogate pair gives
      // four.
      if (c >= 0 && c <= 127) {
        byteBuffer[bytePos++] = (byte) c; // Only 7 rightmost bits will be used!!
        // ignore bits 8-15
      } else {
        if (c > 2047) {
          // The mask matches any char in 0xD800–0xDFFF. The next char is then taken as its partner
          // and skipped by the extra i++, so the pair counts as one step.
          if ((c & 0xf800) == 0xd800) { // Supplementary character
            char c1 = ch[chPos + i + 1];
            i++;
            // Folds the pair into one code point; subtracting 0xd800*1024 and 0xdc00 removes the
            // two surrogate bases. For D83D DE00 this gives 0xF400 + 0x200 + 0x10000 = 0x1F600,
            // which the next four lines write as F0 9F 98 80.
            int cc = 0x10000 + (c << 10) + c1 - 0xd800 * 1024 - 0xdc00;
            // :nls.hexc [Supplementary Characters.]
            // 0000 0001 1111 1111 1111 1111 1111
            // 0000000xxxxx xxxxxxxxxxxx xxxxxxxx
            byteBuffer[bytePos++] = (byte) (cc >>> 18 | 0xf0);
            byteBuffer[bytePos++] = (byte) ((cc >>> 12) & 0x3f | 0x80);
            byteBuffer[bytePos++] = (byte) ((cc >>> 6) & 0x3f | 0x80);
            byteBuffer[bytePos++] = (byte) (cc & 0x3f | 0x80);
          } else {
            // :nls.bit [Byte 1 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
            // :nls.bit [Byte 2 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            // :nls.bit [Byte 3 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
          }
        } else {
          // Character range 0000 0000 1000 0000 to 0000 0111 1111 1111
          // this is interpreted as 2 bytes
          // yyy yyxx xxxx
          // 110yyyyy 10xxxxxx
          // :nls.bit [Byte 1 (2+ bytes)]
          byteBuffer[bytePos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
          // :nls.bit [Byte 2 (2+ bytes)]
          byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
        }
      }
    }
    // Trims the result to the bytes actually written, so the returned array is separate from
    // byteBuffer.
    return java.util.Arrays.copyOf(byteBuffer, bytePos);
  }

  @Override
  public int encodeCharsInto(char[] ch, int chPos, int chLen, byte[] dst, int dstPos) throws ConversionException {
    // Uses the same packing as encodeChars but writes into the caller's dst starting at dstPos.
    // The caller must leave room for up to three bytes per char, and the return value is a byte
    // count, not an end index.
    int bytePos = 0;
    char c;
    for (int i = 0; i < chLen; i++) {
      c = ch[chPos + i];
      if (c >= 0 && c <= 127) {
        dst[dstPos + bytePos++] = (byte) c; // Only 7 rightmost bits will be used!!
        // ignore bits 8-15
      } else {
        if (c > 2047) {
          if ((c & 0xf800) == 0xd800) { // Supplementary character
            char c1 = ch[chPos + i + 1];
            i++;
            int cc = 0x10000 + (c << 10) + c1 - 0xd800 * 1024 - 0xdc00;
            // :nls.hexc [Supplementary Characters.]
            // 0000 0001 1111 1111 1111 1111 1111
            // 0000000xxxxx xxxxxxxxxxxx xxxxxxxx
            dst[dstPos + bytePos++] = (byte) (cc >>> 18 | 0xf0);
            dst[dstPos + bytePos++] = (byte) ((cc >>> 12) & 0x3f | 0x80);
            dst[dstPos + bytePos++] = (byte) ((cc >>> 6) & 0x3f | 0x80);
            dst[dstPos + bytePos++] = (byte) (cc & 0x3f | 0x80);
          } else {
            // :nls.bit [Byte 1 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
            // :nls.bit [Byte 2 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            // :nls.bit [Byte 3 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
          }
        } else {
          // Character range 0000 0000 1000 0000 to 0000 0111 1111 1111
          // this is interpreted as 2 bytes
          // yyy yyxx xxxx
          // 110yyyyy 10xxxxxx
          // :nls.bit [Byte 1 (2+ bytes)]
          dst[dstPos + bytePos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
          // :nls.bit [Byte 2 (2+ bytes)]
          dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
        }
      }
    }
    return bytePos;
  }

  @Override
  public int encodeStringInto(String a, byte[] dst, int dstPos) throws ConversionException {
    int aLen = a.length();
    // The string's chars are first copied into the inherited charBuffer so the loop can index an
    // array. A surrogate pair is consumed by the ++i below.
    ensureCharCapacity(aLen);
    a.getChars(0, aLen, charBuffer, 0);
    char c;
    int bytePos = 0;
    for (int i = 0; i < aLen; i++) {
      c = charBuffer[i];

      if (c >= 0 && c <= 127) {
        dst[dstPos + bytePos++] = (byte) c; // Only 7 rightmost bits will be
        // used!!
        // ignore bits 8-15
      } else {
        if (c > 2047) {
          if ((c & 0xf800) == 0xd800) { // Supplementary character
            char k = charBuffer[++i];
            int cc = 0x10000 + (c << 10) + k - 0xd800 * 1024 - 0xdc00;
            // :nls.hexc [Supplementary Characters.]
            // 0000 0001 1111 1111 1111 1111 1111
            // 0000000xxxxx xxxxxxxxxxxx xxxxxxxx
            dst[dstPos + bytePos++] = (byte) (cc >>> 18 | 0xf0);
            dst[dstPos + bytePos++] = (byte) ((cc >>> 12) & 0x3f | 0x80);
            dst[dstPos + bytePos++] = (byte) ((cc >>> 6) & 0x3f | 0x80);
            dst[dstPos + bytePos++] = (byte) (cc & 0x3f | 0x80);
          } else {
            // :nls.bit [Byte 1 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
            // :nls.bit [Byte 2 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            // :nls.bit [Byte 3 (3+ bytes)]
            dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
          }
        } else {
          // Character range 0000 0000 1000 0000 to 0000 0111 1111 1111
          // this is interpreted as 2 bytes
          // yyy yyxx xxxx
          // 110yyyyy 10xxxxxx
          // :nls.bit [Byte 1 (2+ bytes)]
          dst[dstPos + bytePos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
          // :nls.bit [Byte 2 (2+ bytes)]
          dst[dstPos + bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
        }
      }
    }
    // Number of bytes written into dst, counted from dstPos.
    return bytePos;
  }

  // -----------------------------------------------------------------------
  @Override
  public byte[] encodeStringToBytes(String a, int lenOut[]) throws ConversionException {
    // Fills the shared byteBuffer rather than a new array and reports the used length through
    // lenOut[0]. Only the first lenOut[0] bytes belong to this string.
    int aLen = a.length();
    ensureCapacity(aLen);
    a.getChars(0, aLen, charBuffer, 0);
    char c;
    int bytePos = 0;
    for (int i = 0; i < aLen; i++) {
      c = charBuffer[i];

      if (c >= 0 && c <= 127) {
        byteBuffer[bytePos++] = (byte) c; // Only 7 rightmost bits will be used!!
        // ignore bits 8-15
      } else {
        if (c > 2047) {
          if ((c & 0xf800) == 0xd800) { // Supplementary character
            char k = charBuffer[++i];
            int cc = 0x10000 + (c << 10) + k - 0xd800 * 1024 - 0xdc00;
            // :nls.hexc [Supplementary Characters.]
            // 0000 0001 1111 1111 1111 1111 1111
            // 0000000xxxxx xxxxxxxxxxxx xxxxxxxx
            byteBuffer[bytePos++] = (byte) (cc >>> 18 | 0xf0);
            byteBuffer[bytePos++] = (byte) ((cc >>> 12) & 0x3f | 0x80);
            byteBuffer[bytePos++] = (byte) ((cc >>> 6) & 0x3f | 0x80);
            byteBuffer[bytePos++] = (byte) (cc & 0x3f | 0x80);
          } else {
            // :nls.bit [Byte 1 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0xe0 | ((c >> 12) & 0x0f));
            // :nls.bit [Byte 2 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 6) & 0x3f));
            // :nls.bit [Byte 3 (3+ bytes)]
            byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
          }
        } else {
          // Character range 0000 0000 1000 0000 to 0000 0111 1111 1111
          // this is interpreted as 2 bytes
          // yyy yyxx xxxx
          // 110yyyyy 10xxxxxx
          // :nls.bit [Byte 1 (2+ bytes)]
          byteBuffer[bytePos++] = (byte) (0xc0 | ((c >> 6) & 0x1f));
          // :nls.bit [Byte 2 (2+ bytes)]
          byteBuffer[bytePos++] = (byte) (0x80 | ((c >> 0) & 0x3f));
        }
      }
    }
    lenOut[0] = bytePos;
    // The caller gets byteBuffer itself, so the next conversion on this instance overwrites it;
    // encodeString copies the bytes out for that reason.
    return byteBuffer;
  }

  @Override
  public void convertStream(InputStream in, int len, OutputStream out) throws ConversionException {
    // Works in chunks of at most bufferSize units, the amount requested from ensureCapacity here;
    // len counts input bytes.
    ensureCapacity(bufferSize);
    try {
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);
      while (len > 0) {
        int l = len;
        if (l > bufferSize) {
          l = bufferSize;
        }
        l = in.read(byteBuffer, 0, l);
        // A stream that ends before len bytes arrive is treated as an error, not as a short copy.
        if (l == -1) {
          throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
        }
        for (int i = 0; i < l; i++) {
          // Each byte is widened to a char from 0 to 255, so the input is read as ISO-8859-1 and
          // written out as UTF-8; byte E9 becomes U+00E9, written as C3 A9. The 0xff mask stops
          // negative bytes from sign-extending into chars above 0xFF.
          charBuffer[i] = (char) (0xff & byteBuffer[i]); // Mask off sign
          // extension
        }
        // writes the chars UTF8-encoded to the output stream
        w.write(charBuffer, 0, l);
        len -= l;
      }
      // Flushes the writer without closing it, so out stays open for the caller.
      w.flush();
    } catch (IOException e) {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  @Override
  public void convertReader(Reader in, int len, OutputStream out) throws ConversionException {
    // Same chunked loop as convertStream, except that len counts chars taken from the Reader, and
    // those chars are written unchanged through the UTF-8 writer.
    ensureCapacity(bufferSize);
    try {
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);

      while (len > 0) {
        int l = len;
        if (l > bufferSize) {
          l = bufferSize;

        }
        l = in.read(charBuffer, 0, l);
        if (l == -1) {
          throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
        }
        w.write(charBuffer, 0, l);
        len -= l;
      }
      w.flush();
    } catch (IOException e) {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  public void copyReaderLimited(Reader in, long len, OutputStream out) throws ConversionException {
    ensureCapacity(bufferSize);
    try {
      OutputStreamWriter w = new OutputStreamWriter(out, encoding);

      // len is a long here. It is compared with bufferSize as a long and cast to int only when it
      // is smaller, so lengths above Integer.MAX_VALUE are read in bufferSize chunks without
      // overflow.
      long lng = bufferSize;
      while (len > 0) {
        int l;
        if (len < lng) {
          l = (int) len;
        } else {
          l = bufferSize;

        }
        l = in.read(charBuffer, 0, l);
        if (l == -1) {
          throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
        }
        w.write(charBuffer, 0, l);
        len -= l;
      }
      w.flush();
    } catch (IOException e) {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

  /* ===================================================================== */

  private int decodeUtf8(byte b[], int bOffs, int bLen, char[] output, int outPos) throws ConversionException {
    // Decodes up to bLen bytes of b from bOffs into output from outPos and returns the count of
    // chars written. Here i counts bytes consumed and bytePos, despite its name, counts chars.
    int i = 0;
    int bytePos = 0;
    // stops when the input is consumed or the output can't hold any more
    while (i < bLen && bytePos < output.length - outPos) {
      int c = b[i + bOffs] & 0xff;

      // The lead byte's high nibble selects the sequence length: 0–7 one byte, 12–13 two, 14
      // three, 15 four. Nibbles 8–11 are continuation bytes in lead position and fall through to
      // default.
      switch (c >> 4) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          /* 0x0000 to 0x007f */
          /* 0xxxxxxx */

          // :nls.bit [Byte 1 (1 byte)]
          i++;
          output[bytePos + outPos] = (char) c;
          bytePos++;
          break;

        case 12:
        case 13:
          /* 0x0080 to 0x07ff */
          /* 110yyyyy 10xxxxxx */
          i += 2;
          // i has already moved past the whole sequence, so a truncated sequence ends the loop
          // after one 0x3f is written when exceptions are off.
          if (i > bLen) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }

          // The continuation byte is read signed, but only its masked bits are used below, so sign
          // extension has no effect on the result.
          int char2 = b[bOffs + i - 1];

          // A continuation byte must match 10xxxxxx. If it does not and exceptions are off, both
          // bytes are skipped and one 0x3f is written.
          if ((char2 & 0xc0) != 0x80) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }
          // :nls.bit [Byte 2 (of 2)]
          // :nls.bit [Byte 1 (of 2)]
          output[bytePos + outPos] = (char) (((c & 0x1f) << 6) | (char2 & 0x3f));
          bytePos++;
          break;

        case 14:
          /* 0x0800 to 0xffff */
          /*
           * 1110yyyy 10yxxxxx 10xxxxxx
           */

          i += 3;
          if (i > bLen) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }
          char2 = b[bOffs + i - 2];

          int char3 = b[bOffs + i - 1];

          // Both trailing bytes must be continuation bytes. Example: E2 82 AC gives (2 << 12) | (2
          // << 6) | 0x2C = 0x20AC.
          if ((char2 & 0xc0) != 0x80 || (char3 & 0xc0) != 0x80) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }

          // :nls.bit [Byte 3 (of 3)]
          // :nls.bit [Byte 2 (of 3)]
          // :nls.bit [Byte 1 (of 3)]
          output[bytePos + outPos] = (char) (((c & 0x0f) << 12) | ((char2 & 0x3f) << 6) | ((char3 & 0x3f) << 0));
          bytePos++;
          break;

        case 15: // Supplementary character.
          i += 4;
          if (i > bLen) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }
          // A four-byte sequence needs two output chars. If there is room for only one, the method
          // returns the count so far and leaves this sequence undecoded.
          if (output.length - outPos - bytePos < 2) { // Supplemetary characters
            // take the room of 2
            // ordinary characters.
            return bytePos;
          }
          // For F0 9F 98 80 the lines below build cc = 0x1F600. The high surrogate is (cc >> 10) +
          // 0xd7c0, where 0xd7c0 is 0xd800 minus (0x10000 >> 10), so the offset is removed in the
          // same step and the result is 0xD83D. The low surrogate is (cc & 0x3ff) | 0xdc00 =
          // 0xDE00.
          char2 = b[bOffs + i - 3];
          char3 = b[bOffs + i - 2];
          int char4 = b[bOffs + i - 1];

          // (c & 8) rejects lead bytes F8–FF, which start no four-byte sequence.
          if ((c & 8) != 0 || (char2 & 0xc0) != 0x80 || (char3 & 0xc0) != 0x80 || (char4 & 0xc0) != 0x80) {
            if (BaseConverter.allowExceptions) {
              throw ConversionException.fromMessage("invalid UTF8 data");
            } else {
              output[bytePos + outPos] = (char) 0x3f;
              bytePos++;
              break;
            }
          }

          // :nls.hexc [Supplementary Characters.]
          // 11110zzz 10zzyyyy 10yyyyxx 10xxxxxx
          int cc = ((c & 0x0f) << 18) | ((char2 & 0x3f) << 12) | ((char3 & 0x3f) << 6) | ((char4 & 0x3f) << 0);

          // high surrogate
          output[bytePos + outPos] = (char) ((cc >> 10) + 0xd7c0);
          bytePos++;
          // :nls.bit [low Surrogate]
          output[bytePos + outPos] = (char) ((cc & 0x3ff) | 0xdc00);
          bytePos++;
          break;

        // Unlike the other invalid cases, i advances by only one here, so decoding resumes at the
        // very next byte.
        default:
          if (BaseConverter.allowExceptions) {
            throw ConversionException.fromMessage("invalid UTF8 data");
          } else {
            output[bytePos + outPos] = (char) 0x3f;
            bytePos++;
            i++;
            break;
          }
      }
    }
    return bytePos;
  }

  @Override
  public String decodeBytes(byte[] a, int aPos, int aLen) throws ConversionException {
    if (aLen == 0) {
      return EMPTY_STRING;
    }
    // Requests aLen units of capacity before decoding; decoding never yields more chars than it
    // reads bytes.
    ensureCapacity(aLen);
    int count = decodeUtf8(a, aPos, aLen, charBuffer, 0);
    return new String(charBuffer, 0, count);
  }

  @Override
  public int decodeBytesInto(byte[] a, int aPos, int aLen, char[] dst, int dstPos) throws ConversionException {
    // Empty input returns 0 before decodeUtf8 is called. Otherwise decoding stops once dst is full
    // from dstPos, so a short dst yields a short count.
    if (aLen == 0) {
      return 0;
    }

    return decodeUtf8(a, aPos, aLen, dst, dstPos);
  }

  @Override
  public String decodeBytesPadded(byte[] inData, int begin, int actualSrcLength, int desiredByteLength) throws ConversionException {
    // The result always has exactly desiredByteLength chars, with the decoded text padded with
    // spaces or cut short. Decoding "ab" with desiredByteLength 5 gives "ab   ", and text that
    // decodes to more than 5 chars keeps only the first 5.
    int resultLength = Math.max(actualSrcLength, desiredByteLength);
    ensureCapacity(resultLength);
    int i;

    for (i = decodeUtf8(inData, begin, actualSrcLength, charBuffer, 0); i < desiredByteLength; i++) {
      charBuffer[i] = ' ';
    }
    return new String(charBuffer, 0, desiredByteLength);
  }

  @Override
  public Reader newDecodingReader(InputStream in) throws ConversionException {
    try {
      return new InputStreamReader(in, encoding);
    } catch (UnsupportedEncodingException e) {
      // An unsupported encoding name becomes a ConversionException carrying code 1007 and the
      // name.
      throw new ConversionException(1007, encoding);
    }
  }

  @Override
  public synchronized InputStream newSwappedStream(InputStream in, final int inLen) throws ConversionException {
    // The method is synchronized because the source stream passes through the instance field _in,
    // which the anonymous stream below copies during its construction.
    _in = in;
    InputStream newInputStream = new InputStream() {
      InputStream _in = Utf8Converter.this._in;
      InputStream in = _in;
      private int pendingChar = 0;

      // Fills b from off with big-endian UTF-16, two bytes per char, and returns the byte count,
      // or -1 when the source ends before any byte is written. A four-byte lead that arrived when
      // too little room remained is held in pendingChar and handled first on the next call.
      private int readSwapped(byte[] b, int off, int len) throws IOException {
        int bytePos = off;
        int c;
        if (pendingChar != 0) {
          c = pendingChar;
          pendingChar = 0;
        } else {
          c = _in.read();
          if (c == -1) {
            return -1;
          }
        }

        for (;;) {
          // Uses the same nibble dispatch as decodeUtf8, but c ends up as one char value that the
          // code after the switch writes as two bytes. ASCII 0x41 becomes 00 41, and C3 A9 becomes
          // 00 E9.
          switch (c >> 4) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
              /* 0x0000 to 0x007f */
              /* 0xxxxxxx */

              // :nls.bit [Byte 1 (1 byte)]
              // No need to mask off extra bits (UTF8/account for 7 bits)
              break;

            case 12:
            case 13:
              /* 0x0080 to 0x07ff */
              /* 110yyyyy 10xxxxxx */

              int a = _in.read();
              if (a == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }

              // With exceptions off, a bad continuation byte is consumed and dropped, and 0x3f is
              // written in place of the pair.
              if ((a & 0xc0) != 0x80) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }

              // :nls.bit [Byte 2 (of 2)]
              // :nls.bit [Byte 1 (of 2)]
              c = (char) (((c & 0x1f) << 6) | (a & 0x3f));
              break;

            case 14:
              /* 0x0800 to 0xffff */
              /*
               * 1110yyyy 10yxxxxx 10xxxxxx
               */

              a = _in.read();
              if (a == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }
              int char3 = _in.read();
              if (char3 == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }

              if ((a & 0xc0) != 0x80 || (char3 & 0xc0) != 0x80) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }

              // :nls.bit [Byte 3 (of 3)]
              // :nls.bit [Byte 2 (of 3)]
              // :nls.bit [Byte 1 (of 3)]
              c = (char) (((c & 0x0f) << 12) | ((a & 0x3f) << 6) | ((char3 & 0x3f) << 0));
              break;

            case 15: // Supplementary character.
              // A surrogate pair needs four bytes. If they don't fit, the lead byte is saved and
              // the call returns what it already has, so the next read starts with that lead byte.
              if (bytePos + 4 > off + len) {
                pendingChar = c;
                return (bytePos - off);
              }

              a = _in.read();
              if (a == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }
              char3 = _in.read();
              if (char3 == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }
              int char4 = _in.read();
              if (char4 == -1) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }
              if ((c & 8) != 0 || (a & 0xc0) != 0x80 || (char3 & 0xc0) != 0x80 || (char4 & 0xc0) != 0x80) {
                if (BaseConverter.allowExceptions) {
                  throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
                } else {
                  c = (char) 0x3f;
                  break;
                }
              }

              // :nls.hexc [Supplementary Characters.]
              // 11110zzz 10zzyyyy 10yyyyxx 10xxxxxx
              int cc = ((c & 0x0f) << 18) | ((a & 0x3f) << 12) | ((char3 & 0x3f) << 6) | ((char4 & 0x3f) << 0);

              // high surrogate is written here, the low surrogate below
              b[bytePos++] = (byte) (((cc >> 10) + 0xd7c0) >>> 8);
              // These two bytes are the high surrogate, high byte first. The low surrogate is left
              // in c, so the common write after the switch emits it.
              b[bytePos++] = (byte) (((cc >> 10) + 0xd7c0));
              c = (char) ((cc & 0x3ff) | 0xdc00);
              break;

            default:
              if (BaseConverter.allowExceptions) {
                throw new IOException(ConversionException.formatMessage(1009, "invalid UTF8 data"));
              } else {
                c = (char) 0x3f;
                break;
              }
          }

          b[bytePos++] = (byte) (c >> 8);
          b[bytePos++] = (byte) c;

          // Because read forces an even len and each step writes two bytes, the buffer fills
          // exactly here and is never overrun.
          if (bytePos >= off + len) {
            return bytePos - off;
          }

          // Reads the next lead byte. At end of input the call returns the bytes produced so far,
          // or -1 if none were produced.
          c = _in.read();
          if (c == -1) {
            if (bytePos == off) {
              return -1;
            } else {
              return bytePos - off;
            }
          }
        }
      }

      @Override
      public int read() throws IOException {
        throw new IOException("Single byte reads are not supported by this InputStream derivative");
      }

      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        // Throw off any odd count specified by the caller.
        len = len & 0xfffffffe;
        // The mask clears the low bit of len, so 7 becomes 6. A request of 1 becomes 0 and returns
        // 0 without reading the source.
        if (len == 0) {
          return 0;
        }
        return readSwapped(b, off, len);
      }

      @Override
      public void close() throws IOException {
        // Closing the swapped stream also closes the source stream.
        _in.close();
      }

    };
    return newInputStream;
  }

  @Override
  protected ByteDecoder createDecodeContext() throws ConversionException {
    return new Utf8Decoder();
  }

  @Override
  protected CharToByteCoder createEncodeContext() throws ConversionException {
    return new Utf8Encoder();
  }

}
