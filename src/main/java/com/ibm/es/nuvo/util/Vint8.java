package com.ibm.es.nuvo.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements tools for encoding and decoding elastic bytes arrays of
 * ints. Elastic byte arrays are defined as arrays that can transform between
 * Java primitive types and byte arrays. The size of an elastic byte array for a
 * given primitive type may vary, but specific methods exist to encapsulate the
 * functionality to determine the correct storage size required. An elastic byte
 * array is often used when storage of integer values will be effected greatly
 * by the size of the value being represented. This way small values can be
 * stored in a small array while large values are stored in a large array.
 */
public class Vint8 {
  private static final String COPYRIGHT = "Examplecorp Confidential OCO Source Materials "+ "\u00a9 Copyright Examplecorp Corp. "+ "2006, 2012.   "+ "US Government Users Restricted Rights - Use, duplication or disclosure "+ "restricted by GSA ADP Schedule Contract with Examplecorp Corp.";

  public static class Position {
    public int pos; 
    public Position() {}
    public Position(int pos) {
      super();
      this.pos = pos;
    }
    
  }
  
  /**
   * Identify the number of bytes required to maintain a given integer value
   * when represented in a byte array.
   * 
   * @param data
   *          the number being sized.
   * @return the number of bytes that will represent the given int number in an
   *         elastic byte array.
   */
  public static int bytesNeeded(int data) {
    // The limits are 7, 14, 21 and 28 value bits. Any negative int falls through to 5 bytes.
    if ((data & 0xffffff80) == 0) {
      return 1;
    } else if ((data & 0xffffc000) == 0) {
      return 2;
    } else if ((data & 0xffe00000) == 0) {
      return 3;
    } else if ((data & 0xf0000000) == 0) {
      return 4;
    } else {
      return 5;
    }
  }

  /**
   * Store a given int value into a byte array as an elastic byte array
   * representation.
   * 
   * @param data
   *          the int number to store in the bytes array.
   * @param bytes
   *          the byte array in which to store the int.
   * @param start
   *          the starting position around which to store the int.
   * @return the number of bytes actually used during storage of the int.
   */
  public static int encode(int data, byte[] bytes, int start) {

    // Values go out as 7-bit groups, most significant first, with bit 0x80 set on every byte
    // except the last. For example, 300 becomes 0x82 then 0x2C. Each branch must use the same
    // limits as bytesNeeded so that callers who size the array from it write exactly that many
    // bytes.
    if ((data & 0xffffff80) == 0) {
      bytes[start] = (byte) data;
      return 1;
    } else if ((data & 0xffffc000) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x00003f80) >> 7));
      bytes[start + 1] = (byte) (data & 0x0000007f);
      return 2;
    } else if ((data & 0xffe00000) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x001fc000) >> 14));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x00003f80) >> 7));
      bytes[start + 2] = (byte) (data & 0x0000007f);
      return 3;
    } else if ((data & 0xf0000000) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x0fe00000) >> 21));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x001fc000) >> 14));
      bytes[start + 2] = (byte) (0x80 | ((data & 0x00003f80) >> 7));
      bytes[start + 3] = (byte) (data & 0x0000007f);
      return 4;
    } else {
      // Only negative values and values of 2^28 and above reach this branch. The array needs room
      // for start..start+4.
      bytes[start] = (byte) (0x80 | ((data & 0xf0000000) >> 28));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x0fe00000) >> 21));
      bytes[start + 2] = (byte) (0x80 | ((data & 0x001fc000) >> 14));
      bytes[start + 3] = (byte) (0x80 | ((data & 0x00003f80) >> 7));
      bytes[start + 4] = (byte) (data & 0x0000007f);
      return 5;
    }

  }
  
  /**
   * Reconstruct an int value from an elastic byte representation.
   * 
   * @param bytes
   *          the array of data containing a number.
   * @param pos
   *          the position offset through which the number is extracted.
   * @return  the decoded data.
   */
  public static int decode(byte[] bytes, Position pos) {
    // The loop stops at the first byte with a clear high bit. Each earlier byte adds 7 bits, so
    // for 0x82 0x2C the result is (2 << 7) | 44 = 300.
    int res = 0;

    while (true) {
      byte b = bytes[pos.pos];
      // pos is left just past the decoded value, so repeated calls walk a packed sequence of
      // values. Reading past the array end throws ArrayIndexOutOfBoundsException.
      pos.pos++;
      res |= b & 0x7f;
      if ((b & 0x80) == 0) {
        break;
      }
      res <<= 7;
    }
    return res;
  }
  
  /**
   * Reconstruct an int value from an elastic byte representation.
   * 
   * 
   * @param is
   *          the input stream from which the number is extracted.
   * @return the decoded data as an integer
   * @throws IOException
   *           upon failure.
   */
  public static int decode(InputStream is) throws IOException {
    int res = 0;
    int b;

    while (true) {
      b = is.read();
      // A stream that ends before the terminating byte, including an empty stream, raises
      // EOFException rather than returning a partial value.
      if (b < 0) {
        throw new EOFException();
      }
      res |= b & 0x7f;
      if ((b & 0x80) == 0) {
        break;
      }
      res <<= 7;
    }
    return res;
  }
  
  /**
   * Store a given int value into a OutputStream as an elastic byte array
   * representation.
   * 
   * @param data
   *          the int number to write to the stream.
   * @param os
   *          the OutputStream in which to store the int.
   * @throws IOException 
   *           if writing to the stream fails.
   */
  public static void encode(int data, OutputStream os) throws IOException {

    // OutputStream.write keeps only the low 8 bits, so the plain shifts here drop the higher bits
    // that the array version masks off explicitly. The byte sequence matches encode(int, byte[],
    // int).
    if ((data & 0xffffff80) == 0) {
      os.write(data);
    } else if ((data & 0xffffc000) == 0) {
      os.write(0x80 | (data >> 7));
      os.write(data & 0x0000007f);
    } else if ((data & 0xffe00000) == 0) {
      os.write(0x80 | (data >> 14));
      os.write(0x80 | (data >> 7));
      os.write(data & 0x0000007f);
    } else if ((data & 0xf0000000) == 0) {
      os.write(0x80 | (data >> 21));
      os.write(0x80 | (data >> 14));
      os.write(0x80 | (data >> 7));
      os.write(data & 0x0000007f);
    } else {
      os.write(0x80 | (data >> 28));
      os.write(0x80 | (data >> 21));
      os.write(0x80 | (data >> 14));
      os.write(0x80 | (data >> 7));
      os.write(data & 0x0000007f);
    }

  }
}
