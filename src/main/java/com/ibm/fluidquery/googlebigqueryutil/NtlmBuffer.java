/*
 * Reads and writes little-endian integers and raw bytes over a fixed byte array, using one cursor
 * that both reads and writes advance. Callers either allocate an empty array of a given length and
 * append to it with add or writeBytes, or wrap a received message and pull fields from it with
 * getByte, getShort, getInt or readBytes. setPosition moves the cursor to an absolute offset.
 * Going past the end of the array throws ConversionException; the array never grows.
 */
package com.ibm.fluidquery.googlebigqueryutil;

/**
*
* Buffer for handling little endian bytes for NTLM message fields
*/
public class NtlmBuffer
{

    /**
     * Next index to read or write. Reads and writes share it, so mixing them on one instance moves
     * the same cursor.
     */
    int position = 0;
    byte[] buffer = null;
    int size = 0;
    String charset = null;

    public NtlmBuffer(final int length)
    {
        buffer = new byte[length];
    }

    public NtlmBuffer(final byte[] message)
    {
        buffer = message;
        size = message.length;
    }

    void add(final byte b) throws ConversionException
    {
        // A full array is an error (code 1050), never a resize.
        if (position >= buffer.length)
      throw new ConversionException( 1050 );
        buffer[position++] = b;
    }

    void writeBytes(final byte[] value) throws ConversionException
    {
        // The check runs before any byte is copied, so a value that does not fit leaves both the
        // array and the cursor unchanged.
        if ((position + value.length) > buffer.length)
      throw new ConversionException( 1050 );
        for (int i = 0; i < value.length; i++)
        {
            buffer[position++] = value[i];
        }
    }

    void add(final short value) throws ConversionException
    {
        // The low byte goes first, so 0x1234 is written as 0x34 then 0x12.
        add((byte) (value & 0x00ff));
        add((byte) ((value & 0xff00) >> 8));
    }

    void add(final int value) throws ConversionException
    {
        add((byte) (value & 0x000000ff));
        add((byte) ((value & 0x0000ff00) >> 8));
        add((byte) ((value & 0x00ff0000) >> 16));
        add((byte) ((value & 0xff000000) >> 24));
    }

    byte getByte() throws ConversionException
    {
        if (position >= buffer.length)
      throw new ConversionException( 1052 );
        return buffer[position++];
    }

    byte[] getBytes( final int len) throws ConversionException
    {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++)
        {
            bytes[i] = getByte();
        }
        return bytes;
    }

    short getShort() throws ConversionException
    {
        // Java evaluates the left getByte first, so the first stream byte is the low one. Masking
        // stops sign extension: bytes 0xFF,0x00 give 255, not -1.
        return (short) (( (getByte() & 0xff) ) + (( (getByte() << 8) & 0xff00) )     );
    }

    int getInt() throws ConversionException
    {
        return ((getByte() & 0xff))
            + ((getByte() << 8) & 0xff00)
            + ((getByte() << 16) & 0xff0000)
            + ((getByte() << 24) & 0xff000000);
    }

    byte[] readBytes( final int len) throws ConversionException
    {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++)
        {
            bytes[i] = getByte();
        }
        return bytes;
    }

  void setPosition(final int newPosition) throws ConversionException
    {
        // Valid targets are 0 through length-1, so a jump to the exact end of the array is also
        // rejected, with code 1056.
        if ((newPosition >= buffer.length) || (newPosition < 0))
      throw new ConversionException( 1056, String.valueOf(newPosition) );
        position = newPosition;
    }

    int getPosition()
    {
        return position;
    }

    byte[] getBytes()
    {
        return buffer;
    }

    void reset()
    {
        position = 0;
    }

    void setCapacity(final int capacity)
    {
        // The array is reallocated only when the size changes, so a same-size call keeps the old
        // contents. The cursor is reset either way.
        if (capacity != buffer.length)
            buffer = new byte[capacity];
        position = 0;
    }

    int getCapacity()
    {
        return buffer.length;
    }
}
