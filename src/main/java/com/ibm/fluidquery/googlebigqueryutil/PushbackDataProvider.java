package com.ibm.fluidquery.googlebigqueryutil;

/**
 *
 * PushbackDataProvider implements data providers for our package using a
 * byte by byte interface. It's great for residual data that needs to be
 * buffered/pushed back a byte at a time.
 *
 */
public class PushbackDataProvider implements UtilDataProvider
{
  static String footprint = "$Revision$";

  /**
   * Size of our data buffer.
   */
  int bufferSize;

  /**
   * Our input data provider
   */
  UtilDataProvider provider;

  /**
   * Our reading buffer
   */
  ReadBuffer buffer;

  /**
   * A one-byte buffer for single byte reads
   */
  private byte [] singleByte = new byte[1];

  /**
   * A push back buffer
   */
  private byte [] pushback;

  /**
   * The byte count for our pushback buffer
   */
  private int pushbackCount;
  /**
   * Pushback storage grows in steps of this many bytes: 10, then 20, then 30.
   */
  static final int PUSHBACK_CHUNK = 10;

  /**
   * Constructor for the PushbackDataProvider object
   *
   * @param dataProvider data provider we're to read data from
   * @param bufferSize size for the buffer
   */
  public PushbackDataProvider(UtilDataProvider dataProvider, int bufferSize)
  {
    this.bufferSize = bufferSize;
    this.provider = dataProvider;
    buffer = null;
    pushback = null;
  }

  /**
   * Push back a data byte
   * @param aByte value to push back
   */
  public void pushBack(byte aByte) throws ConversionException
  {
    // Allocated only on the first push back.
    if (pushback == null) {
      pushback = new byte[PUSHBACK_CHUNK];
      pushbackCount = 0;
    } else if (pushbackCount == pushback.length) {
      // When full, grow by one chunk and keep the existing bytes in order.
      byte [] newBuffer = new byte[pushbackCount + PUSHBACK_CHUNK];
      System.arraycopy(pushback, 0, newBuffer, 0, pushbackCount);
      pushback = newBuffer;
    }

    // Bytes come back last-in first-out: pushing 1 then 2 makes getByte return 2, then 1.
    pushback[pushbackCount++] = aByte;
  }

  /**
   * Prepares the buffer for the next set of data
   *
   * @return true if there is no more data in the source; otherwise the
   * result of filling the buffer from the source.
   *
   * @exception ConversionException on internal error
   */
  public boolean prepareBuffer() throws ConversionException
  {
    // When the source is exhausted this returns true and no buffer is allocated.
    if (!hasMore()) {
      return true;
    } else if (buffer == null) {
      buffer = new ReadBuffer(bufferSize);
    }

    return buffer.fill(provider);
  }

  /**
   * Get the next byte of data
   *
   * @return the byte read
   * @exception ConversionException if the end of data is reached
   */
  @Override
  public byte getByte() throws ConversionException
  {
    // Sources are drawn in this order: pushed-back bytes, then the read buffer, then the provider
    // directly.
    if (pushbackCount > 0) {
      return pushback[--pushbackCount];
    } else if ((buffer != null) && (buffer.available() > 0)) {
      buffer.read(singleByte, 0, singleByte.length);
      return singleByte[0];
    } else {
      return provider.getByte();
    }
  }

  /**
   * Read data into a buffer.
   *
   * @return number of bytes read
   * @exception ConversionException on internal error
   */
  @Override
  public int readBytes(byte[] buffer, int offset, int length) throws ConversionException
  {
    int count = 0;
    int pushedCount = 0;

    if (length <= 0) {
      return 0;
    }

    // Read the pushback, then the buffer, then goto the source data provider.

    if (pushbackCount > 0) {
      int toGo = Math.min(length, pushbackCount);
      for (int i = 0; i < toGo; i++) {
        // Pushed-back bytes are copied in reverse push order, matching getByte.
        buffer[offset+i] = pushback[--pushbackCount];
      }
      length -= toGo;
      offset += toGo;
      pushedCount = toGo;
    }

    if ((length > 0) && (this.buffer != null) && (this.buffer.available() > 0)) {
      count += this.buffer.read(buffer, offset, length);
      // At this point count holds only the bytes taken from the buffer, so only those are
      // subtracted.
      length -= count;
    }

    if (length > 0) {
      try {
        count += provider.readBytes(buffer, offset + count, length);
      } catch (ConversionException e) {
        // Reason 1001 is swallowed only when this call has already produced bytes. A later read
        // that yields nothing rethrows it.
        if ((e.getReason() == 1001) &&
            (count + pushedCount != 0)) {
          // We did read some data so don't give them eod yet.
        } else {
          throw e;
        }
      }
    }

    return count + pushedCount;
  }

  /**
   * Marks the data stream
   *
   * @exception ConversionException on internal error
   */
  @Override
  public void mark() throws ConversionException
  {
    if (buffer != null) {
      buffer.mark();
    }
    // Marking drops any pushed-back bytes, and resetMark() does not bring them back.
    pushbackCount = 0;
    provider.mark();
  }

  /**
   * Resets the data stream
   *
   * @exception ConversionException on internal error
   */
  @Override
  public void resetMark() throws ConversionException
  {
    // The read buffer and the provider go back to their marks; pushback is left as it is.
    if (buffer != null) {
      buffer.resetMark();
    }
    provider.resetMark();
  }

  /**
   * @return true if the data stream has more data
   */
  @Override
  public boolean hasMore()
  {
    return provider.hasMore();
  }

  /**
   * Resets this data source
   */
  @Override
  public void reset()
  {
  }

}
