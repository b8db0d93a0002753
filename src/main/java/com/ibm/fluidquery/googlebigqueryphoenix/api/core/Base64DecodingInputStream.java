package com.ibm.fluidquery.googlebigqueryphoenix.api.core;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.fluidquery.googlebigqueryphoenix.api.type.Base64Codec;

/**
 * A FilterInputStream that decodes the base64-encoded byte stream
 * provided by its parent InputStream. Data is read and decoded
 * up to 8192 encoded characters at a time. Valid characters in the base64-encoded
 * data are a..z, A..Z, "0".."9", "+", "/", "_" (underscore as a URL-safe "/" substitute),
 * "-" (dash as a URL-safe "+" substitute) and "=" (padding). Other characters are skipped.
 *
 * This class does not support mark and reset.
 */
public class Base64DecodingInputStream extends FilterInputStream
{
    private byte[] encodedBuffer;
    private int bufferedCount;
    private byte[] decodedBuffer;
    private int readPos;
    private boolean eof;

    public Base64DecodingInputStream(final InputStream stream)
    {
        // Wraps the source so that the one-byte reads in readBase64Char do not each go to the
        // source.
        super(stream instanceof BufferedInputStream ? stream : new BufferedInputStream(stream));
        encodedBuffer = new byte[8192];
        bufferedCount = 0;
        // 8192 encoded characters decode to at most 6144 bytes.
        decodedBuffer = new byte[8192 / 4 * 3];
        // Starting at the end makes the first read call fillBuffer.
        readPos = decodedBuffer.length;
    }

    /**
     * Reads a buffer from the parent <code>InputStream</code>
     * and decodes the byte-array on it.  The decoded buffer
     * is cached until it is exhausted.
     * 
     * @return true if decodedBuffer contains more data, false if the 
     * end of stream has been reached
     */
    private boolean fillBuffer() throws IOException
    {

        if (eof)
            return false;

        // Starts after any leftover characters carried over from the last fill.
        for (int i = bufferedCount; i < encodedBuffer.length; i++)
        {
            int ch = readBase64Char();
            if (ch != -1)
            {
                // Fills the buffer until it has 8192 characters, or stops early at end of stream.
                encodedBuffer[bufferedCount++] = (byte)ch;
            }
            else
            {
                // handle EOF - incomplete partial sequence
                switch (bufferedCount % 4)
                {
                    case 0 : {
                        // this is a valid end, just do nothing
                    } break;
                    case 1 : {
                        // this is a partial sequence
                        // reset buffer bufferedCount to skip the partial sequence
                        bufferedCount--;
                    } break;
                    case 2 : {
                        // the sequence is missing padding, so process it by
                        // adding "==" to complete it
                        encodedBuffer[bufferedCount++]='=';
                        encodedBuffer[bufferedCount++]='=';
                    } break;
                    case 3 : {
                        // the sequence is missing padding, so process it by
                        // adding a '=' to complete it
                        encodedBuffer[bufferedCount++]='=';
                    } break;
                }
                break;
            }
        }
        // Only whole groups of four are decoded; the decode result replaces decodedBuffer, and its
        // length sets where reads stop.
        decodedBuffer = Base64Codec.decode(encodedBuffer, 0, bufferedCount - (bufferedCount % 4), decodedBuffer);

        // track any remaining bytes
        if ((bufferedCount % 4) > 0)
        {
            // Moves a partial group to the start of the buffer for the next fill.
            System.arraycopy(encodedBuffer, bufferedCount - (bufferedCount % 4), encodedBuffer, 0, bufferedCount % 4);
            bufferedCount=bufferedCount % 4;
        }
        else
        {
            bufferedCount = 0;
        }

        readPos = 0;
        // False once the stream has ended and no whole group was left to decode.
        return (decodedBuffer.length>0);
    }

    /**
     * Reads input characters until one belongs to the Base64 alphabet and returns it,
     * mapping the URL-safe characters ('-' and '_') to their standard equivalents.
     * 
     * @return the next base64 character, or -1 at the end of the stream
     */
    private int readBase64Char() throws IOException
    {
        int i = 0;
        while (true)
        {
            i = in.read();
            switch (i)
            {
            case -1:
                // Once set, every later fillBuffer returns false.
                eof = true;
                return -1;

            case '=':
                return '=';

                // Standard base64 characters
            case 'A': case 'B': case 'C': case 'D':
            case 'E': case 'F': case 'G': case 'H':
            case 'I': case 'J': case 'K': case 'L':
            case 'M': case 'N': case 'O': case 'P':
            case 'Q': case 'R': case 'S': case 'T':
            case 'U': case 'V': case 'W': case 'X':
            case 'Y': case 'Z':
            case 'a': case 'b': case 'c': case 'd':
            case 'e': case 'f': case 'g': case 'h':
            case 'i': case 'j': case 'k': case 'l':
            case 'm': case 'n': case 'o': case 'p':
            case 'q': case 'r': case 's': case 't':
            case 'u': case 'v': case 'w': case 'x':
            case 'y': case 'z':
            case '0': case '1': case '2': case '3':
            case '4': case '5': case '6': case '7':
            case '8': case '9':
                return i;

            // Standard and URL-safe characters, mapped to the standard character
            case '+':
            case '-':
                return '+';
            case '/':
            case '_':
                return '/';
            // Other characters are skipped
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read() throws IOException
    {
        if (readPos==decodedBuffer.length)
        {
            if (!fillBuffer())
                return -1;
        }
        return decodedBuffer[readPos++] & 0xFF;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException
    {
        int i;
        for (i = length; i > 0; i--)
        {
            if (readPos == decodedBuffer.length)
            {
                if (!fillBuffer())
                    return (length == i) ? -1 : length - i;
            }
            buffer[offset++] = decodedBuffer[readPos++];
        }
        return length - i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long skip(long length) throws IOException
    {
        long i = 0;
        // Skips by reading and discarding decoded bytes one at a time.
        while ((length-- > 0) && (read() != -1))
            i++;

        return i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int available() throws IOException
    {
        // Counts only bytes already decoded, so it is 0 before the first read.
        return decodedBuffer.length - readPos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
        in.close();
    }

    /**
     * Mark is not supported
     */
    @Override
    public synchronized void mark(int readlimit)
    {

    }

    /**
     * Reset is not supported
     */
    @Override
    public synchronized void reset() throws IOException
    {
        throw new IOException("Base64InputStream.reset() not supported");
    }

    /**
     * Mark and reset are not supported
     */
    @Override
    public boolean markSupported()
    {
        return false;
    }
}
