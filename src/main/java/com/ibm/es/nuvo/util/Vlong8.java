package com.ibm.es.nuvo.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class Vlong8 {

  private static final String COPYRIGHT = "Examplecorp Confidential OCO Source Materials "+ "\u00a9 Copyright Examplecorp Corp. "+ "2006, 2012.   "+ "US Government Users Restricted Rights - Use, duplication or disclosure "+ "restricted by GSA ADP Schedule Contract with Examplecorp Corp.";

  /**
   * Identify the number of bytes required to maintain a given long value when
   * represented in a byte array.
   * 
   * @param data
   *          the number being sized.
   * @return the number of bytes that will represent the given long number in an
   *         elastic byte array.
   */
  public static int bytesNeeded(long data) {

    // The same 7-bit grouping as Vint8 but over 64 bits. The limits step by 7 up to 56 value bits;
    // anything larger takes 9 bytes, and a negative long 10, the first of them holding the sign bit.
    if ((data & 0xffffffffffffff80L) == 0) {
      return 1;
    } else if ((data & 0xffffffffffffc000L) == 0) {
      return 2;
    } else if ((data & 0xffffffffffe00000L) == 0) {
      return 3;
    } else if ((data & 0xfffffffff0000000L) == 0) {
      return 4;
    } else if ((data & 0xfffffff800000000L) == 0) {
      return 5;
    } else if ((data & 0xfffffc0000000000L) == 0) {
      return 6;
    } else if ((data & 0xfffe000000000000L) == 0) {
      return 7;
    } else if ((data & 0xff00000000000000L) == 0) {
      return 8;
    } else {
      return data < 0 ? 10 : 9;
    }
  }

  /**
   * Store a given long value into a byte array as an elastic byte array
   * representation.
   * 
   * @param data
   *          the long number to store in the bytes array.
   * @param bytes
   *          the byte array in which to store the long.
   * @param start
   *          the starting position around which to store the long.
   * @return the number of bytes actually used during storage of the long.
   */
  public static int encode(long data, byte[] bytes, int start) {

    // The branches must agree with bytesNeeded(long), because callers size the target array from
    // it. Each branch writes its most significant group first and leaves the high bit clear only
    // on the final byte.
    if ((data & 0xffffffffffffff80L) == 0) {
      bytes[start] = (byte) data;
      return 1;
    } else if ((data & 0xffffffffffffc000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1] = (byte) (data & 0x000000000000007fL);
      return 2;
    } else if ((data & 0xffffffffffe00000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 2] = (byte) (data & 0x000000000000007fL);
      return 3;
    } else if ((data & 0xfffffffff0000000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 2] = (byte) (data & 0x000000000000007fL);
      return 4;
    } else if ((data & 0xfffffff800000000L) == 0) {
      // Values here are below 2^35, so the wide mask still leaves only bits 28..34 for this byte.
      bytes[start] = (byte) (0x80 | ((data & 0xfffffffff0000000L) >> 28));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 2] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 3] = (byte) (data & 0x000000000000007fL);
      return 5;
    } else if ((data & 0xfffffc0000000000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x000003f800000000L) >> 35));
      bytes[start + 1] = (byte) (0x80 | ((data & 0xfffffffff0000000L) >> 28));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1 + 2] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 3] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 4] = (byte) (data & 0x000000000000007fL);
      return 6;
    } else if ((data & 0xfffe000000000000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x0001fc0000000000L) >> 42));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x000003f800000000L) >> 35));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0xfffffffff0000000L) >> 28));
      bytes[start + 1 + 2] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1 + 3] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 4] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 5] = (byte) (data & 0x000000000000007fL);
      return 7;
    } else if ((data & 0xff00000000000000L) == 0) {
      bytes[start] = (byte) (0x80 | ((data & 0x00fe000000000000L) >> 49));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x0001fc0000000000L) >> 42));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0x000003f800000000L) >> 35));
      bytes[start + 1 + 2] = (byte) (0x80 | ((data & 0xfffffffff0000000L) >> 28));
      bytes[start + 1 + 3] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1 + 4] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 5] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 6] = (byte) (data & 0x000000000000007fL);
      return 8;
    } else {
      // The maximum form takes 9 bytes, so the array needs room for start..start+8; a negative
      // value takes a 10th byte in front for the sign bit.
      if (data < 0) {
        bytes[start++] = (byte) 0x81;
      }
      bytes[start] = (byte) (0x80 | ((data & 0x7f00000000000000L) >> 56));
      bytes[start + 1] = (byte) (0x80 | ((data & 0x00fe000000000000L) >> 49));
      bytes[start + 1 + 1] = (byte) (0x80 | ((data & 0x0001fc0000000000L) >> 42));
      bytes[start + 1 + 2] = (byte) (0x80 | ((data & 0x000003f800000000L) >> 35));
      bytes[start + 1 + 3] = (byte) (0x80 | ((data & 0xfffffffff0000000L) >> 28));
      bytes[start + 1 + 4] = (byte) (0x80 | ((data & 0x000000000fe00000L) >> 21));
      bytes[start + 1 + 5] = (byte) (0x80 | ((data & 0x00000000001fc000L) >> 14));
      bytes[start + 1 + 6] = (byte) (0x80 | ((data & 0x0000000000003f80L) >> 7));
      bytes[start + 1 + 7] = (byte) (data & 0x000000000000007fL);
      return data < 0 ? 10 : 9;
    }

  }

  /**
   * Decoding follows the same scheme as Vint8.decode, but it accumulates into a long. pos advances
   * past the value, and reading beyond the array end throws ArrayIndexOutOfBoundsException.
   */
  public static long decode(byte[] bytes, Vint8.Position pos) {
    long res = 0;

    while (true) {
      byte b = bytes[pos.pos];
      pos.pos++;
      res |= (b & 0x7f);
      if ((b & 0x80) == 0) {
        break;
      }
      res <<= 7;
    }
    return res;
  }
  
  public static long decode(InputStream is) throws IOException {
    long res = 0;
    int b;

    while (true) {
      b = is.read();
      // End of stream before the terminating byte raises EOFException.
      if (b < 0) {
        throw new EOFException();
      }
      res |= (b & 0x7f);
      if ((b & 0x80) == 0) {
        break;
      }
      res <<= 7;
    }
    return res;
  }
  /**
   * This is a round trip of Long.MAX_VALUE, which needs 9 bytes. The assert only runs when
   * assertions are enabled with -ea.
   */
  public static void main(String[] args) {
    long value = Long.MAX_VALUE;
    int size = bytesNeeded(value); 
    byte[] data = new byte[size];
    encode(value,data,0);
    Vint8.Position position = new Vint8.Position(0);
    long decoded = decode(data,position);
    assert value == decoded;
  }
}
