package com.ibm.es.nuvo.ilel.markup.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Variable length 7/8 bit encoding of a 32-bit integer into successively larger numbers of bytes (up to 5).
 * 
 */
public class Vint8
{
    private static final String copyright = "Example Vendor Confidential OCO Source Materials \u00A9 Copyright Example Vendor 2006, 2012.   US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Vendor.";

    public static final int MAXIMUM_BYTES_NEEDED = 5;

    /***
     * position type used to pass either by reference or value to a function
     */
    static public class Position
    {
        public int pos;

        public Position()
        {
            this.pos = 0;
        }

        public Position(final int initialPosition)
        {
            this.pos = initialPosition;
        }
    }

    /***
     * Returns the number of bytes needed to be encoded 32-bit unsigned integer.
     *
     * @param value
     *            The unsigned integer to encode.
     *
     * @return The number of bytes required to be encoded.
     *
     */
    public static int bytesNeeded(final int value)
    {
        int numBytes = 1;
        // Each mask tests the bits above the next 7-bit group: 0xFFFFFF80 checks bits above 7,
        // 0xFFFFC000 above 14, 0xFFE00000 above 21 and 0xF0000000 above 28. For example, 300 needs
        // 2 bytes and 20000 needs 3. A negative value always needs 5 bytes.
        if ((value & 0xFFFFFF80) != 0)
        {
            numBytes++; // at least 2 bytes
        }
        else
        {
            return numBytes;
        }

        if ((value & 0xFFFFC000) != 0)
        {
            numBytes++; // at least 3 bytes
        }
        else
        {
            return numBytes;
        }

        if ((value & 0xFFE00000) != 0)
        {
            numBytes++; // at least 4 bytes
        }
        else
        {
            return numBytes;
        }

        if ((value & 0xF0000000) != 0)
        {
            numBytes++; // 5 bytes
        }
        return numBytes;
    }

    /***
     * Uses the variable length 7/8 bit encoding scheme.
     * The value is shifted 7 bits at a time from the higest 7 bits of the 32 bit integer to the lowest 7 bits.
     * Each byte is written out after bitwise OR-ing it with the continuation bit except for the final byte that does not have this
     * continuation bit set.
     *  
     * @param value Integer to be encoded.
     * @param outputStream OutputStream into which bytes of encoded value is written.
     * @throws IOException 
     */
    public static void encode(final int value, final OutputStream outputStream) throws IOException
    {
        // OutputStream.write keeps only the low 8 bits, so each (value >> n) with the continuation
        // bit set puts out one 7-bit group; any higher bits left in the int are dropped by write.
        if ((value & 0xFFFFFF80) == 0)
        {
            outputStream.write(value);
        }
        else if ((value & 0xFFFFC000) == 0)
        {
            outputStream.write(0x80 | (value >> 7));
            outputStream.write(0x7F & value);
        }
        else if ((value & 0xFFE00000) == 0)
        {
            outputStream.write(0x80 | (value >> 14));
            outputStream.write(0x80 | (value >> 7));
            outputStream.write(0x7F & value);
        }
        else if ((value & 0xF0000000) == 0)
        {
            outputStream.write(0x80 | (value >> 21));
            outputStream.write(0x80 | (value >> 14));
            outputStream.write(0x80 | (value >> 7));
            outputStream.write(0x7F & value);
        }
        else
        {
            outputStream.write(0x80 | (value >> 28));
            outputStream.write(0x80 | (value >> 21));
            outputStream.write(0x80 | (value >> 14));
            outputStream.write(0x80 | (value >> 7));
            outputStream.write(0x7F & value);
        }
    }

    /***
     * Uses the variable length 7/8 bit encoding scheme.
     * The value is shifted 7 bits at a time from the higest 7 bits of the 32 bit integer to the lowest 7 bits.
     * Each byte is written out after bitwise OR-ing it with the continuation bit except for the final byte that does not have this
     * continuation bit set.
     *  
     * @param value Integer to be encoded.
     * @param outputBytes Bytes into which encoded value is written.
     * @param outputPosition Output byte array position
     * @return number of bytes written into outputBytes
     */
    public static int encode(final int value, final byte[] outputBytes, final int outputPosition)
    {
        // Groups are written most significant first, with bit 0x80 set on every byte except the
        // last. For example, 300 becomes 0x82 then 0x2C.
        if ((value & 0xFFFFFF80) == 0) // 1 byte
        {
            outputBytes[outputPosition] = (byte) value;
            return 1;
        }
        else if ((value & 0xFFFFC000) == 0) // 2 bytes
        {
            outputBytes[outputPosition] = (byte) (0x80 | ((value & 0x00003F80) >> 7));
            outputBytes[outputPosition + 1] = (byte) (value & 0x0000007F);
            return 2;
        }
        else if ((value & 0xFFE00000) == 0) // 3 bytes
        {
            outputBytes[outputPosition] = (byte) (0x80 | ((value & 0x001FC000) >> 14));
            outputBytes[outputPosition + 1] = (byte) (0x80 | ((value & 0x00003F80) >> 7));
            outputBytes[outputPosition + 2] = (byte) (value & 0x0000007F);
            return 3;
        }
        else if ((value & 0xF0000000) == 0) // 4 bytes
        {
            outputBytes[outputPosition] = (byte) (0x80 | ((value & 0x0FE00000) >> 21));
            outputBytes[outputPosition + 1] = (byte) (0x80 | ((value & 0x001FC000) >> 14));
            outputBytes[outputPosition + 2] = (byte) (0x80 | ((value & 0x00003F80) >> 7));
            outputBytes[outputPosition + 3] = (byte) (value & 0x0000007F);
            return 4;
        }
        else // 5 bytes
        {
            // Because >> is an arithmetic shift, for a negative value this masked shift leaves
            // sign bits above bit 3, but the cast to byte and OR with 0x80 keep only the low bits
            // of that byte.
            outputBytes[outputPosition] = (byte) (0x80 | ((value & 0xF0000000) >> 28));
            outputBytes[outputPosition + 1] = (byte) (0x80 | ((value & 0x0FE00000) >> 21));
            outputBytes[outputPosition + 2] = (byte) (0x80 | ((value & 0x001FC000) >> 14));
            outputBytes[outputPosition + 3] = (byte) (0x80 | ((value & 0x00003F80) >> 7));
            outputBytes[outputPosition + 4] = (byte) (value & 0x0000007F);
            return 5;
        }
    }

    /***
     * Decodes a variable length 7/8 bit encoded 32-bit unsigned integer.
     * The decoding method increases magnitude of each byte of the sequences, one of the encoded values, by 7 bits and
     * bitwise OR's onto the new most significant 7 bits until the continuation bit disappears in the next byte. 
     * 
     * @param bytes
     *            The byte representation of 1 to 5 variable length bytes when 7/8 bit encoding is used.
     * @param startIndex
     *            Pointer to a position that specifies the next position to read from bytes.
     *            After the call, this pointer, if success, is incremented to point to the next
     *            position after this sequence.
     * @return The decoded 32 bit unsigned integer.
     */
    public static int decode(final byte[] bytes, final Position startIndex)
    {
        int intStep1 = 0;
        for (;;)
        {
            // No bounds check is made, so a sequence whose final byte still has 0x80 set reads
            // past the array and throws ArrayIndexOutOfBoundsException. pos moves forward for each
            // byte consumed.
            final byte currentByte = bytes[startIndex.pos++];

            // Masking removes both the continuation bit and the sign extension of the byte before
            // it is OR'd in.
            intStep1 |= currentByte & 0x7F;

            if ((currentByte & 0x80) == 0)
            {
                return intStep1;
            }
            // Shifting only after the continuation check keeps the last group in the low 7 bits.
            // For example, 0x82, 0x2C gives (2 << 7) | 44 = 300.
            intStep1=intStep1<<7; // shift 7 bits left 
        }
    }
    
    /***
     * Decodes a variable length 7/8 bit encoded 32-bit unsigned integer.
     * 
     * @param in InputStream over which we read to decode variable length 7/8 bit encoded 32-bit unsigned integer 
     * @return The decoded 32 bit unsigned integer
     * @throws IOException
     */
    public static int decode(final InputStream in) throws IOException
    {
        int returnValue = 0;
        int currentValue;
        for (;;)
        {
            currentValue = in.read();
            // A stream that ends mid-value, or before the first byte, throws EOFException rather
            // than returning a partial value.
            if (currentValue < 0)
            {
                throw new EOFException();
            }
            returnValue |= (currentValue & 0x7F);

            if ((currentValue & 0x80) == 0)
            {
                return returnValue;
            }
            returnValue=returnValue<<7; // shift 7 bits left 
        }
    }

    private Vint8()
    {
        // No instances created of this class
    }

}
