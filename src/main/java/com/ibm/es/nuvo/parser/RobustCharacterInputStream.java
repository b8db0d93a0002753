/*
 * Wraps a byte stream so that, for UTF-8 input, the read methods hand out only bytes that lie
 * before the `safe` mark. `fill()` compacts the caller-supplied buffer, reads more input behind
 * the leftover bytes, and scans forward. While scanning it replaces bytes that cannot start a
 * well-formed sequence with a space, and it stops at a sequence whose continuation bytes have not
 * arrived yet. `read`, `read(byte[]...)` and `available` all serve the region between `index` and
 * `safe`, and call `fill` once that region is used up. `mark`, `reset` and `skip` throw instead of
 * working.
 */
package com.ibm.es.nuvo.parser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class RobustCharacterInputStream extends FilterInputStream
{

    private byte[] buffer;

    /**
     * `index` is the next byte to hand out, `safe` is the end of the checked region, and `max` is
     * the end of the bytes read into `buffer`. After each scan, `index <= safe <= max`.
     */
    private int index, max, safe;

    private static final byte REPLACEMENT_BYTE = (byte) ' ';

    private RobustCharacterInputStream(InputStream is, byte[] buffer)
    {
	super(is);
	this.buffer = buffer;
	this.index = 0;
	this.max = 0;
	this.safe = 0;
    }

    /**
     * Any other encoding, including null, returns the stream unchanged. From here on the wrapper
     * writes its input into the given buffer, and the buffer's length caps how much one `fill` can
     * read.
     */
    public static InputStream wrap(InputStream is, String encoding,
	    byte[] buffer)
    {
	if ("UTF-8".equalsIgnoreCase(encoding))
	{
	    return new RobustCharacterInputStream(is, buffer);
	}
	else
	{
	    return is;
	}
    }

    public void close() throws IOException
    {
	this.buffer = null;
	super.close();
    }

    public int available() throws IOException
    {
	// `fill` runs only when the checked region is exhausted, so this call may block on the
	// underlying stream.
	if (index == safe)
	{
	    fill();
	}
	return safe - index;
    }

    public synchronized void mark(int readlimit)
    {
	throw new UnsupportedOperationException("Not implemented.");
    }

    public boolean markSupported()
    {
	return false;
    }

    public synchronized void reset() throws IOException
    {
	throw new UnsupportedOperationException("Not implemented.");
    }

    public long skip(long n) throws IOException
    {
	throw new UnsupportedOperationException("Not implemented.");
    }

    public int read() throws IOException
    {
	// A `fill` can read bytes without advancing `safe`, for example when only the first byte of a
	// three-byte sequence has arrived, so this loops. It stops once `fill` leaves nothing buffered
	// (`index == max`), which is the end of input.
	while (index >= safe)
	{
	    fill();
	    if (index == max)
	    {
		break;
	    }
	}
	return (index < safe) ? (buffer[index++] & 0xff) : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
	int read = 0;
	while (len > 0)
	{
	    // This local `max` shadows the field. The end-of-input test below uses `this.max` on
	    // purpose.
	    int max = safe - index;
	    if (max > 0)
	    {
		if (max > len)
		{
		    max = len;
		}
		System.arraycopy(buffer, index, b, off, max);
		index += max;
		off += max;
		read += max;
		len -= max;
	    }
	    if (len > 0)
	    {
		fill();
		// An empty buffer after a refill means end of input. The method returns -1 only if this
		// call copied nothing; otherwise it returns the partial count.
		if (index == this.max)
		{
		    if (read == 0)
		    {
			return -1;
		    }
		    else
		    {
			break;
		    }
		}
	    }
	}
	return read;
    }

    public int read(byte[] b) throws IOException
    {
	return read(b, 0, b.length);
    }

    // Refills the buffer and advances safe past complete UTF-8 sequences,
    // replacing malformed lead bytes with spaces.
    private void fill() throws IOException
    {
	// Moves every unconsumed byte, checked or not, to the front so the rest of the buffer can take
	// new input. All offsets shift down by `index`.
	if (index < max)
	{
	    System.arraycopy(buffer, index, buffer, 0, max - index);
	}
	max -= index;
	safe -= index;
	index = 0;
	int len = super.read(buffer, max, buffer.length - max);
	boolean noMore = false;
	// A non-positive read count is treated as end of input. With nothing left buffered there is
	// nothing to scan, so the method returns early.
	if (len <= 0)
	{
	    noMore = true;
	    if (index == max)
	    {
		return;
	    }
	}
	max += len;
	while (safe < max)
	{
	    // `first` is sign-extended, so bytes 0x80–0xff become negative and only 0x00–0x7f pass
	    // this mask test as single-byte characters.
	    int first = buffer[safe];
	    if ((first & ~0x7f) == 0)
	    {
		safe++;
		continue;
	    }
	    // Counts the 1 bits below the top bit. For example, 0xE2 (1110 0010) matches 0x40 and 0x20
	    // and then stops at 0x10, giving count 2, so two continuation bytes must follow.
	    int count = 0;
	    byte tmp = (byte) 0x40;
	    while ((first & tmp) != 0)
	    {
		count++;
		tmp >>= 1;
	    }
	    // A stray continuation byte (10xxxxxx, count 0) or a byte such as 0xFF (count 6) cannot
	    // lead a sequence and becomes a space.
	    if (count == 0 || count > 5)
	    {
		buffer[safe++] = REPLACEMENT_BYTE;
		continue;
	    }
	    else if (safe + count < max)
	    {
		boolean valid = true;
		for (int i = 0; i < count; i++)
		{
		    if ((buffer[safe + i + 1] & 0xc0) != 0x80)
		    {
			valid = false;
			break;
		    }
		}
		if (valid)
		{
		    safe += count + 1;
		}
		else
		{
		    // Only the lead byte is replaced. Scanning resumes at the next byte, so the following
		    // bytes are judged on their own.
		    buffer[safe++] = REPLACEMENT_BYTE;
		}
	    }
	    else
	    {
		// The sequence is incomplete at the buffer end, so the scan waits for more input. If input
		// has ended, the dangling bytes are dropped by pulling `max` back to `safe`.
		if (noMore)
		{
		    max = safe;
		}
		break;
	    }
	}
    }
}
