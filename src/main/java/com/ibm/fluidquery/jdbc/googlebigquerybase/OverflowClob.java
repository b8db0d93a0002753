/*
 * Holds a character large object in memory as fixed-size char blocks and moves blocks to a temp
 * file when their slot is needed for another block. Offsets inside the class are 0-based;
 * readChars and writeChars convert from the 1-based JDBC positions, and searchString takes and
 * returns 1-based ones. The read and write paths split a position into a block number (shift by
 * blockShift) and an in-block offset (mask with blockSize - 1), then ask getBlock for that block,
 * which picks a slot, spills a dirty occupant to disk and optionally reloads the wanted block.
 * When disk overflow is off and a dirty block would be evicted, getBlock returns null and the
 * write methods report the chars stored so far as a negative count. openCount pairs open and close
 * calls, and the reader and writer it hands out are inner classes working on the same storage.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.AssertUtil;
import com.ibm.fluidquery.googlebigqueryutil.BaseConverter;
import com.ibm.fluidquery.googlebigqueryutil.ByteDecoder;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.TempFile;
import com.ibm.fluidquery.googlebigqueryutil.UtilDataProvider;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

public class OverflowClob
  extends ClobBase
{
  private static String footprint = "$Revision$";
  /**
   * Slot index in blocks of the block last returned by getBlock, not a block number; read and
   * charAt use it for a fast path.
   */
  private long currentBlockNum;

  /**
   * Slot array, grown in steps of 100 up to maxBlocks; a slot's Block can be relabelled to hold
   * different block numbers over time.
   */
  private Block[] blocks;

  /**
   * Number of Block objects allocated so far; once memory is exhausted it becomes the modulus for
   * choosing slots.
   */
  private long blockCount;

  /**
   * Cap on slots; block numbers at or above it wrap around, e.g. with 128 slots block 130 uses
   * slot 2.
   */
  private long maxBlocks;

  private char[] charBuf;

  /**
   * Chars per block, kept equal to 1 << blockShift so positions split by shift and mask.
   */
  private int blockSize;

  private long blockShift;

  private TempFile tempFile;

  /**
   * Scratch buffer of two bytes per char for moving a block to and from the temp file; dropped by
   * truncateWithMode(0).
   */
  private byte[] byteBuf;

  private Reader reader;
  private Writer writer;

  /**
   * Number of chars stored, counted from offset 0; reads are clipped to it.
   */
  long length;

  /**
   * When false, a dirty block that would be evicted is not written out and getBlock returns null
   * instead.
   */
  boolean overflowToDisk;

  /**
   * Set once allocating a new Block throws OutOfMemoryError; from then on slots are chosen modulo
   * blockCount.
   */
  boolean memoryExhausted;

  /**
   * Starts at 1 for the creator; open adds a user and close removes one.
   */
  private int openCount = 1;

  static final int DEFAULT_BLOCK_SIZE = 128;
  static final int DEFAULT_BLOCK_KB = 16;
  static final int DEFAULT_BLOCK_SHIFT = 14;

  static final String TEMP_FILE_NAME = "ddtb";

  static final int MIN_BLOCK_BYTES = 64;

  static final int KB_SHIFT = 10;

  static final int BLOCK_GROWTH = 100;

  /**
   * Modes for truncateWithMode: 0 frees the blocks and byte buffer and drops the file, 1 keeps the
   * blocks but drops the file, 2 keeps both and empties the file.
   */
  public static final int TRUNCATE_FREE_MEM_DROP_FILE = 0;
  public static final int TRUNCATE_KEEP_MEM_DROP_FILE = 1;
  public static final int TRUNCATE_KEEP_MEM_KEEP_FILE = 2;

  public OverflowClob(BaseExceptions e)
  {
    super(e);

    // 128 slots of 16 KB blocks, i.e. 16384 chars per block.
    setup(DEFAULT_BLOCK_SIZE, DEFAULT_BLOCK_KB);
  }

  public OverflowClob(int initialBufferSize, BaseExceptions e)
  {
    super(e);
    // Half the requested size, split into a slot count and a block size in KB whose product is
    // this value.
    int size = initialBufferSize / 2;

    int numBlocks;
    int blockFactor = 1;
    // An odd size gets 1 KB blocks and size slots.
    if (size % 2 != 0) {
      numBlocks = size;
      blockFactor = 1;
    }
    else {
      // pick the largest power of two (up to 2^6) that divides the size
      int shift = 1;
      // 1 << shift + 1 means 1 << (shift + 1): the factor doubles while the next power of two
      // still divides size, up to 64; e.g. initialBufferSize 48 gives size 24, factor 8 and 3
      // slots of 8 KB.
      while (shift < 6 && 0 == size % (1 << shift + 1))
        shift++;
      blockFactor = 1 << shift;

      numBlocks = (size / blockFactor);
    }

    setup(numBlocks, blockFactor);
  }

  public OverflowClob(int initialBufferSize, int blockKbytes, BaseExceptions e)
  {
    super(e);
    setup(initialBufferSize, blockKbytes);
  }

  @Override
  public int readChars(char[] target, int offset, long position, int length)
    throws SQLException
  {
    // Turns the 1-based JDBC position into the 0-based offset used inside this class.
    return read(position - 1L, target, offset, length);
  }

  @Override
  public int writeChars(long position, char[] source, int offset, int length)
    throws SQLException
  {
    return write(position - 1L, source, offset, length);
  }

  /**
   * Decodes bytes into chars from a 0-based position, block by block, and stores the total bytes
   * consumed in numBytesReadResult[0]; returns chars written, negated when a block could not be
   * obtained.
   */
  public int writeAndDecodeBytes(long position, byte[] source, int offset, int length, ByteDecoder decoder, int[] numBytesReadResult)
    throws SQLException
  {
    int numCharsWritten = 0;
    long currPos = position;

    if (length > source.length - offset) {
      length = source.length - offset;
    }
    numBytesReadResult[0] = 0;

    if (length == 0) {
      return 0;
    }

    boolean overflowToDisk = false;

    long blockNum = currPos >> (int)this.blockShift;

    Object oldBlockNo = null;
    Block block = null;
    int decodedLength;

    while (true) {
      int blockOffset = (int)(currPos & this.blockSize - 1);
      int blockLength = this.blockSize - blockOffset;

      // An existing block is reloaded from disk only when the position lies inside the current
      // data; past the end there is nothing to keep.
      block = getBlock(blockNum, currPos < this.length);

      if (block == null) {
        overflowToDisk = true;
        break;
      }

      block.blockDirty = true;

      try
      {
        // The decoder may stop before the block is full or before all bytes are used;
        // getBytesConsumed then tells how far source moved.
        decodedLength = decoder.decode(source, offset, 
          length, block.data, blockOffset, blockLength, false);
      }
      catch (ConversionException ce)
      {
        throw this.exceptions.mapException(ce);
      }
      currPos += decodedLength;

      int endPot = blockOffset + decodedLength;

      numCharsWritten += decodedLength;
      length -= decoder.getBytesConsumed();
      numBytesReadResult[0] += decoder.getBytesConsumed();
      if (length == 0) {
        break;
      }

      offset += decoder.getBytesConsumed();

      // The next block is taken only when this one was filled to its end; otherwise the loop
      // decodes more into the same block.
      if (endPot == this.blockSize) {
        blockNum += 1L;
      }
    }

    // Writing past the end extends the length; overwriting inside it leaves the length as it was.
    if (currPos > this.length) {
      this.length = currPos;
    }

    if (overflowToDisk) {
      return -numCharsWritten;
    }

    return numCharsWritten;
  }

  @Override
  public long getLength()
    throws SQLException
  {
    return this.length;
  }

  @Override
  public boolean isDefaultSupported()
  {
    return false;
  }

  @Override
  public void close()
    throws SQLException
  {
    // Only the last close empties the clob, keeping allocated blocks for reuse but closing the
    // temp file (mode 1).
    this.openCount -= 1;
    if (this.openCount == 0)
      truncateWithMode(1);
  }

  @Override
  public boolean isLocal()
  {
    return true;
  }

  public int getOpenCount()
  {
    return this.openCount;
  }

  public void open() {
    this.openCount += 1;
  }

  /**
   * Scans from the 1-based start; on a mismatch it resumes at the next occurrence of the pattern's
   * first char after matchStart, and returns the 1-based match position or -1. E.g. pattern "ab"
   * in "aab" from 1: the try at offset 0 fails on the second char, the rescan finds 'a' at 1, the
   * match completes and 2 is returned. An empty pattern returns start.
   */
  @Override
  public long searchString(String pattern, long start)
    throws SQLException
  {
    long textLength = this.length;
    long p = start - 1L;
    long s = 0L;
    long matchStart = p;
    long patternLen = pattern.length();
    long q;
    while (s < patternLen) {
      if (p == textLength) {
        return -1L;
      }

      q = s;
      s += 1L;
      if (pattern.charAt((int)q) != charAt(p++))
      {
        // mismatch: restart after the last match start at the next occurrence of the first pattern char
        s = 1L;
        char singlechar = pattern.charAt(0);
        p = matchStart + 1L;
        do {
          if (p >= textLength) {
            return -1L;
          }
          q = p; p += 1L;
        } while (singlechar != charAt(q));
        matchStart = p - 1L;
      }
    }

    return matchStart + 1L;
  }

  /**
   * Resets to an empty clob of size slots with factor-KB blocks, dropping the block array and temp
   * file references; disk overflow is on afterwards.
   */
  public void setup(int size, int factor)
  {
    this.blocks = null;
    this.currentBlockNum = 0L;
    this.blockCount = 0L;
    this.maxBlocks = size;

    setBlockSize(factor);
    this.tempFile = null;
    this.length = 0L;
    this.reader = null;
    this.writer = null;
    this.overflowToDisk = true;
  }

  public void setOverflowToDisk(boolean overflowToDisk)
  {
    this.overflowToDisk = overflowToDisk;
  }

  public int write(long offset, char[] buffer)
    throws SQLException
  {
    return write(offset, buffer, 0, buffer.length);
  }

  /**
   * Appends everything the reader supplies at the end of the clob, filling each block fully before
   * moving on, until the reader reports -1.
   */
  public void loadFrom(Reader reader)
    throws SQLException
  {
    long currPos = this.length;
    long blockNum = currPos >> (int)this.blockShift;

    int blockOffset = (int)(currPos & this.blockSize - 1);

    // The tail block is reloaded only when it is partly filled; a block starting exactly at the
    // end has nothing to keep.
    Block block = getBlock(blockNum, blockOffset != 0);

    int len = 0;
    int bytesRead;
    do {
      int blockLength = this.blockSize - blockOffset;
      if (block == null) {
        throw new SQLException("Clob data exceeds the in-memory blocks and disk overflow is off");
      }
      try
      {
        bytesRead = reader.read(block.data, blockOffset, blockLength);
        block.blockDirty = true;
      }
      catch (IOException e)
      {
        throw this.exceptions.mapException(e);
      }

      if (bytesRead != -1) {
        this.length += bytesRead;

        // A full block moves on to the next one; a short read stays in this block so the next read
        // continues after it.
        if (bytesRead == blockLength) {
          blockNum += 1L;
          block = getBlock(blockNum, false);
          blockOffset = 0;
        }
        else {
          blockOffset += bytesRead;
        }
      }
    }
    while (bytesRead != -1);
  }

  /**
   * Appends len bytes from source through a single-byte converter, reading them in chunks the size
   * of byteBuffer (two bytes per block char when none is given) and decoding each chunk with
   * writeEncoded.
   */
  public void writeTranslated(UtilDataProvider source, BaseConverter transliterator, int len, byte[] byteBuffer)
    throws SQLException
  {
    if (!transliterator.isSingleByte()) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "transliterator" });
    }

    if (byteBuffer == null) {
      byteBuffer = new byte[this.blockSize * 2];
    }

    int remainingBytes = len;
    int bytesRead = 0;

    while (remainingBytes > 0) {
      if (remainingBytes > byteBuffer.length)
        bytesRead = byteBuffer.length;
      else {
        bytesRead = remainingBytes;
      }
      try {
        source.readBytes(byteBuffer, 0, bytesRead);
        remainingBytes -= bytesRead;
      } catch (ConversionException ce) {
        throw this.exceptions.mapException(ce);
      }
      writeEncoded(byteBuffer, bytesRead, 
        transliterator);
    }
  }

  /**
   * An append is a write at the current length, the one offset past the data that write accepts.
   */
  public void append(char[] buffer, int bufferOffset, int length)
    throws SQLException
  {
    write(this.length, buffer, bufferOffset, length);
  }

  /**
   * Appends length / getMaxBytesPerChar chars decoded from buffer, e.g. 10 bytes at 2 bytes per
   * char give 5 chars, splitting the work at block boundaries.
   */
  private void writeEncoded(byte[] buffer, int length, BaseConverter transliterator)
    throws SQLException
  {
    int byteLen = transliterator.getMaxBytesPerChar();
    int remainingLength = length / byteLen;

    int byteOffset = 0;
    while (remainingLength > 0)
    {
      long currPos = this.length;

      long blockNum = currPos >> (int)this.blockShift;

      int blockOffset = (int)(currPos & this.blockSize - 1);

      Block block = getBlock(blockNum, blockOffset != 0);

      int leftInBlock = this.blockSize - blockOffset;
      // Chars that fit in this block, at most the chars still to go.
      int localLength = (leftInBlock < remainingLength) ? leftInBlock : remainingLength;

      int localByteLen = localLength * byteLen;
      try
      {
        transliterator.decodeBytesInto(buffer, byteOffset, localByteLen, block.data, blockOffset);

        block.blockDirty = true;
      }
      catch (ConversionException ce)
      {
        throw this.exceptions.mapException(ce);
      }

      this.length += localLength;
      remainingLength -= localLength;
      byteOffset += localByteLen;
    }
  }

  /**
   * Copies chars in at a 0-based offset, block by block; the offset may be anything up to the
   * current length, so writes never leave a gap, and length is clipped to what buffer holds after
   * bufferOffset. Returns chars copied, negated when a block could not be obtained.
   */
  public int write(long offset, char[] buffer, int bufferOffset, int length)
    throws SQLException
  {
    if (offset < 0L) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    if (buffer == null) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "buffer" });
    }

    if ((bufferOffset < 0) || (bufferOffset > buffer.length)) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "bufferOffset" });
    }

    if (length < 0) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "length" });
    }

    if (offset > this.length) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    if (length > buffer.length - bufferOffset) {
      length = buffer.length - bufferOffset;
    }

    if (length == 0) {
      return 0;
    }

    long currPos = offset;
    boolean overflowToDisk = false;

    long blockNum = currPos >> (int)this.blockShift;

    Object oldBlockNo = null;
    Block block = null;
    int retLength = 0;

    while (true) {
      int blockOffset = (int)(currPos & this.blockSize - 1);
      int blockLength = this.blockSize - blockOffset;

      // E.g. with 16384-char blocks, offset 16380 and 10 chars: 4 chars go into block 0, then 6
      // into block 1 at offset 0.
      if (blockLength > length) {
        blockLength = length;
      }

      // no need to fetch the block from disk if it will be fully overwritten or is new
      boolean fetchOk = true;
      if ((blockLength == this.blockSize) || (
        (currPos >= this.length) && (blockOffset == 0)))
      {
        fetchOk = false;
      }

      block = getBlock(blockNum, fetchOk);

      if (block == null) {
        overflowToDisk = true;
        break;
      }

      block.blockDirty = true;

      System.arraycopy(buffer, bufferOffset, block.data, blockOffset, blockLength);

      currPos += blockLength;
      length -= blockLength;
      retLength += blockLength;

      if (length == 0) {
        break;
      }

      bufferOffset += blockLength;

      blockNum += 1L;
    }

    if (currPos > this.length) {
      this.length = currPos;
    }

    if (overflowToDisk) {
      return -retLength;
    }

    return retLength;
  }

  /**
   * Writes everything a Reader supplies from a 0-based offset no greater than length; returns
   * chars written, or that count negated when a block could not be obtained.
   */
  public int writeStream(long offset, Reader r)
    throws SQLException
  {
    if (offset < 0L) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    if (offset > this.length) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    long currPos = offset;
    boolean overflowToDisk = false;

    long blockNum = currPos >> (int)this.blockShift;

    Object oldBlockNo = null;
    Block block = null;
    int retLength = 0;

    int totalLength = 0;
    int bytesRead;
    while (true) {
      int blockOffset = (int)(currPos & this.blockSize - 1);
      int blockLength = this.blockSize - blockOffset;

      boolean fetchOk = true;
      if ((currPos >= this.length) && (blockOffset == 0))
      {
        fetchOk = false;
      }

      if (this.charBuf == null) {
        this.charBuf = new char[2];
      }

      try
      {
        // Up to two chars are read before any block is fetched, so a reader already at its end
        // claims no block.
        bytesRead = r.read(this.charBuf, 0, blockLength < 2 ? blockLength : 2);
      }
      catch (IOException e)
      {
        throw this.exceptions.mapException(e);
      }

      if (-1 == bytesRead) {
        break;
      }

      block = getBlock(blockNum, fetchOk);
      if (block == null) {
        overflowToDisk = true;
        break;
      }

      block.data[(blockOffset++)] = this.charBuf[0];

      if (bytesRead == 2) {
        block.data[(blockOffset++)] = this.charBuf[1];
      }

      blockLength -= bytesRead;
      currPos += bytesRead;
      totalLength += bytesRead;

      block.blockDirty = true;
      do
      {
        try {
          // The rest of the block is filled straight from the reader; end of input returns at once
          // after extending the length.
          bytesRead = r.read(block.data, blockOffset, blockLength);
        }
        catch (IOException e)
        {
          throw this.exceptions.mapException(e);
        }

        if (bytesRead == -1) {
          if (currPos > this.length) {
            this.length = currPos;
          }
          return totalLength;
        }
        blockOffset += bytesRead;
        blockLength -= bytesRead;

        currPos += bytesRead;
        totalLength += bytesRead;
      }
      while (blockLength > 0);
      blockNum += 1L;
    }

    if (currPos > this.length) {
      this.length = currPos;
    }

    if (overflowToDisk) {
      return -totalLength;
    }

    return totalLength;
  }

  /**
   * Returns up to length chars from a 0-based position, clipped to the data; a short result from
   * the other read raises error 1016.
   */
  public char[] read(long position, int length)
    throws SQLException
  {
    if (position + length > this.length) {
      length = (int)(this.length - position);
    }

    char[] buffer = new char[length];

    if (read(position, buffer, 0, length) != length) {
      throw this.exceptions.createException(1016);
    }

    return buffer;
  }

  /**
   * Copies up to length chars from a 0-based position into buffer, clipping to the data and
   * rejecting a negative length or a position past the end. Returns the count copied, or 0 when
   * blocks is null or the current slot is empty.
   */
  public int read(long position, char[] buffer, int bufferOffset, int length)
    throws SQLException
  {
    if (position < 0L) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    if (buffer == null) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "buffer" });
    }

    if ((bufferOffset < 0) || (bufferOffset > buffer.length)) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "bufferOffset" });
    }

    if (length <= 0) {
      if (length == 0) {
        return 0;
      }

      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "length" });
    }

    if (position > this.length) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "offset" });
    }

    if (position + length > this.length) {
      length = (int)(this.length - position);
    }

    if (bufferOffset + length > buffer.length) {
      throw this.exceptions
        .createExceptionWithArgsOnly(6069, 
        new String[] { "bufferOffset" });
    }

    long currPos = position;

    long blockNum = currPos >> (int)this.blockShift;

    int retLength = 0;

    if ((this.blocks == null) || (this.blocks[((int)this.currentBlockNum)] == null)) {
      return retLength;
    }

    Object oldBlockNo = null;
    Block block = null;
    while (true) {
      int blockOffset = (int)(currPos & this.blockSize - 1);

      int blockLength = this.blockSize - blockOffset;

      if (blockLength > length) {
        blockLength = length;
      }

      // Reuses the block last handed out when it already holds this block number, skipping
      // getBlock.
      if ((this.currentBlockNum == blockNum) && (this.blocks[((int)this.currentBlockNum)].blockNum == blockNum) && (this.blocks[((int)this.currentBlockNum)].data.length - blockOffset >= blockLength))
      {
        block = this.blocks[((int)this.currentBlockNum)];
      }
      else
      {
        block = getBlock(blockNum, true);
      }

      System.arraycopy(block.data, blockOffset, buffer, bufferOffset, blockLength);

      retLength += blockLength;
      length -= blockLength;

      if (length == 0) {
        break;
      }

      bufferOffset += blockLength;
      currPos += blockLength;

      blockNum += 1L;
    }

    return retLength;
  }

  /**
   * Returns the char at a 0-based position, with the same fast path as read.
   */
  private char charAt(long currPos)
    throws SQLException
  {
    long blockNum = currPos >> (int)this.blockShift;

    int blockOffset = (int)(currPos & this.blockSize - 1);

    Block block = null;
    if ((this.currentBlockNum == blockNum) && (this.blocks[((int)this.currentBlockNum)].blockNum == blockNum))
    {
      block = this.blocks[((int)this.currentBlockNum)];
    }
    else
    {
      block = getBlock(blockNum, true);
    }

    return block.data[blockOffset];
  }

  /**
   * One reader lives at a time: a new request closes the previous reader, which then throws on
   * use; the new one starts at offset 0.
   */
  public Reader getReader()
  {
    closeReader();

    this.reader = new BlockReader();

    return this.reader;
  }

  /**
   * One writer lives at a time: a new request closes the previous writer; the new one starts
   * writing at offset 0.
   */
  public Writer getWriter()
  {
    closeWriter();

    this.writer = new BlockWriter();

    return this.writer;
  }

  /**
   * Sets the length, closes any reader and writer and resets slots holding blocks that lie wholly
   * past the new end. E.g. with 16384-char blocks and newLength 20000, (20000 + 16383) >> 14 = 2,
   * so blocks 2 and up are reset while block 1 keeps its data. The temp file is cut to two bytes
   * per remaining char.
   */
  @Override
  public void truncate(long newLength)
    throws SQLException
  {
    this.length = newLength;

    closeReader();
    closeWriter();

    int firstBlockToDelete = 
      (int)(newLength + this.blockSize - 1L >> (int)this.blockShift);

    for (int i = 0; i < this.blockCount; i++) {
      Block block = this.blocks[i];
      if ((block != null) && (block.blockNum >= firstBlockToDelete)) {
        block.reset();
      }

    }

    if (this.tempFile != null)
      try {
        this.tempFile.setLength(newLength * 2L);
      } catch (ConversionException ce) {
        throw this.exceptions.mapException(ce);
      }
  }

  /**
   * Empties the clob; mode takes the TRUNCATE_ values, and any mode other than 0 or 2 acts like 1.
   */
  public void truncateWithMode(int mode)
    throws SQLException
  {
    this.length = 0L;

    closeReader();
    closeWriter();

    if (this.tempFile != null) {
      if (mode == 2) {
        try {
          this.tempFile.setLength(0L);
        }
        catch (ConversionException ce) {
          throw this.exceptions.mapException(ce);
        }

      }
      else
      {
        try
        {
          // A failure to close is ignored; the reference is dropped either way.
          this.tempFile.close();
        }
        catch (IOException iess)
        {
        }
        this.tempFile = null;
      }
    }

    if (mode == 0) {
      if (this.blocks != null) {
        for (int i = 0; i < this.blockCount; i++) {
          this.blocks[i] = null;
        }

        this.blockCount = 0L;
        this.memoryExhausted = false;
      }

      this.byteBuf = null;
    }
    else
    {
      for (int i = 0; i < this.blockCount; i++) {
        Block block = this.blocks[i];
        if (block != null)
          block.reset();
      }
    }
  }

  /**
   * Turns a block size in KB into blockShift = log2(kbytes) + 10 and blockSize = 1 << blockShift;
   * e.g. for 8, 8 >> 4 is the first zero, so the shift is 13 and blocks hold 8192 chars. A size
   * that is not a power of two fails the closing assertion, and a negative one never shifts to
   * zero, so the loop reaches 54 and falls back to shift 14.
   */
  private void setBlockSize(int kbytes)
  {
    if (kbytes != 16) {
      int i = 1;
      while (i < 54) {
        if (kbytes >> i == 0) {
          this.blockShift = (i - 1 + 10);
          break;
        }
        i++;
      }

      if (i == 54) {
        AssertUtil.assertTrue("Invalid block size specified.  Block size is in KBytes and must be a power of 2", 
          false);

        this.blockShift = 14L;
      }

      this.blockSize = (1 << (int)this.blockShift);

      AssertUtil.assertTrue("Blocksize should be a power of two", this.blockSize == kbytes * 1024);
    }
    else {
      this.blockSize = 1 << DEFAULT_BLOCK_SHIFT;
      this.blockShift = DEFAULT_BLOCK_SHIFT;
    }
  }

  /**
   * Maps a 0-based block number to a slot: blockNum below maxBlocks, else blockNum mod maxBlocks,
   * or mod blockCount once memory is exhausted. If the slot holds another block, a dirty one is
   * written to the temp file first, then the slot is relabelled and, when fetchBlock is set,
   * loaded from the file. Returns null when the occupant is dirty and disk overflow is off.
   */
  private Block getBlock(long blockNum, boolean fetchBlock)
    throws SQLException
  {
    long index = 0L;
    if (this.memoryExhausted) {
      // no more blocks can be allocated, reuse the existing ones
      if (this.blockCount == 0L) {
        throw new OutOfMemoryError();
      }

      index = blockNum % this.blockCount;
    }
    else {
      if (blockNum < this.maxBlocks)
        index = blockNum;
      else {
        index = blockNum % this.maxBlocks;
      }
      if ((this.blocks == null) || (index >= this.blocks.length))
      {
        // Grows the slot array to 100 past the needed index, capped at maxBlocks; e.g. index 5 on
        // an empty clob with 128 slots gives 105 slots.
        int len = 
          (int)Math.min(index + 100L, this.maxBlocks);

        Block[] newBlocks = new Block[len];

        if (this.blocks != null) {
          for (int i = 0; i < this.blocks.length; i++) {
            newBlocks[i] = this.blocks[i];
          }

        }

        this.blocks = newBlocks;
      }

    }

    if (this.blocks == null) {
      throw new OutOfMemoryError();
    }

    if (this.blocks[((int)index)] == null) {
      try {
        this.blocks[((int)index)] = new Block(this.blockSize);
        this.blockCount += 1L;
      }
      catch (OutOfMemoryError oome) {
        // Allocation failed: no more blocks are allocated, and the slot is rechosen among the
        // existing ones.
        this.memoryExhausted = true;
        if (this.blockCount == 0L) {
          throw new OutOfMemoryError();
        }

        index = blockNum % this.blockCount;
      }

    }

    Block block = this.blocks[((int)index)];
    if (block.blockNum != blockNum) {
      // the slot holds another block: spill it to disk if modified
      if (block.blockDirty)
      {
        if (!this.overflowToDisk) {
          return null;
        }
        try
        {
          writeBlock(block);
        } catch (ConversionException ce) {
          throw this.exceptions.mapException(ce);
        }
      }

      block.blockNum = blockNum;
      block.blockDirty = false;
      if (fetchBlock)
        try {
          readBlock(block);
        } catch (ConversionException ce) {
          throw this.exceptions.mapException(ce);
        }
      // Cleared again because a block just loaded matches the file.
      block.blockDirty = false;
    }

    this.currentBlockNum = index;

    return this.blocks[((int)index)];
  }

  /**
   * Opens the temp file on first use; it stays open until truncateWithMode closes it.
   */
  private TempFile getTempFile()
    throws ConversionException
  {
    if (this.tempFile == null) {
      this.tempFile = new TempFile();
      this.tempFile.open("ddtb");
    }

    return this.tempFile;
  }

  /**
   * Writes all blockSize chars of the block, two bytes each, at byte offset blockNum * blockSize *
   * 2; e.g. block 3 of 16384 chars lands at byte 98304.
   */
  private void writeBlock(Block block)
    throws ConversionException
  {
    if (this.byteBuf == null) {
      this.byteBuf = new byte[this.blockSize * 2];
    }

    int i = this.blockSize;
    int j = 0;

    char[] localData = block.data;

    int k = 0;
    // store each char as two bytes, high byte first
    while (i-- > 0) {
      int pot = localData[(k++)];

      this.byteBuf[(j++)] = ((byte)(pot >> 8));
      this.byteBuf[(j++)] = ((byte)pot);
    }

    getTempFile();

    long bytePos = (block.blockNum << (int)this.blockShift) * 2L;
    this.tempFile.write(bytePos, this.byteBuf);
  }

  /**
   * Inverse of writeBlock: reads blockSize * 2 bytes from the block's file offset and rebuilds
   * each char from a high and a low byte.
   */
  private void readBlock(Block block)
    throws ConversionException
  {
    if (this.byteBuf == null) {
      this.byteBuf = new byte[this.blockSize * 2];
    }

    getTempFile();

    long blockPos = (block.blockNum << (int)this.blockShift) * 2L;
    this.tempFile.read(blockPos, this.byteBuf);

    int i = this.blockSize;
    int j = 0;

    char[] localData = block.data;

    int k = 0;
    while (i-- > 0) {
      char p1 = (char)((0xFF & this.byteBuf[(j++)]) << 8);
      char p2 = (char)(0xFF & this.byteBuf[(j++)]);
      localData[(k++)] = ((char)(p1 | p2));
    }
  }

  /**
   * Closing sets the old reader's position to -1, so any later call on it fails.
   */
  private void closeReader()
  {
    if (this.reader != null)
      try {
        this.reader.close();
        this.reader = null;
      }
      catch (IOException iess)
      {
      }
  }

  private void closeWriter()
  {
    if (this.writer != null)
      try {
        this.writer.close();
        this.writer = null;
      }
      catch (IOException iess)
      {
      }
  }

  /**
   * Writes through OverflowClob.write from its own 0-based position, starting at 0; position -1
   * marks it closed, and write and flush then throw error 6009.
   */
  private class BlockWriter extends Writer
  {
    private long position;

    public BlockWriter()
    {
      this.position = 0L;
    }

    @Override
    public void write(char[] cbuf, int off, int len)
      throws IOException
    {
      if (this.position == -1L) {
        throw new IOException(OverflowClob.this.exceptions.createException(6009).getMessage());
      }

      int bytesWritten = 0;
      try
      {
        bytesWritten = OverflowClob.this.write(this.position, cbuf, off, len);
        // A negative overflow result means only part of the data was stored.
        if (bytesWritten < 0) {
          // Subtracting the negative count still moves past the chars that were stored before the
          // error is raised.
          this.position -= bytesWritten;
          throw new IOException("Clob data exceeds the in-memory blocks and disk overflow is off");
        }
        this.position += bytesWritten;
      }
      catch (SQLException e) {
        throw new IOException(e.getMessage());
      }
    }

    @Override
    public void flush()
      throws IOException
    {
      if (this.position == -1L) {
        throw new IOException(OverflowClob.this.exceptions.createException(6009).getMessage());
      }
    }

    @Override
    public void close()
      throws IOException
    {
      this.position = -1L;
    }
  }

  /**
   * Reads through OverflowClob.read from its own 0-based position, starting at 0; it returns -1
   * once the position equals the clob's length and throws error 6009 after close.
   */
  private class BlockReader extends Reader
  {
    private long position;

    public BlockReader()
    {
      this.position = 0L;
    }

    @Override
    public int read(char[] cbuf, int off, int len)
      throws IOException
    {
      if (this.position == -1L) {
        throw new IOException(OverflowClob.this.exceptions.createException(6009).getMessage());
      }

      if (this.position == OverflowClob.this.length) {
        return -1;
      }

      int bytesRead = 0;
      try {
        bytesRead = OverflowClob.this.read(this.position, cbuf, off, len);
        this.position += bytesRead;
      }
      catch (SQLException e) {
        throw new IOException(e.getMessage());
      }

      return bytesRead;
    }

    @Override
    public void close()
      throws IOException
    {
      this.position = -1L;
    }
  }

  /**
   * One block of chars; blockNum -1 means it holds no block, and blockDirty marks data not yet
   * written to the temp file.
   */
  private static class Block
  {
    char[] data;
    long blockNum;
    boolean blockDirty;

    Block(int size)
    {
      this.data = new char[size];
      this.blockNum = -1L;
    }

    void reset() {
      this.blockNum = -1L;
      this.blockDirty = false;
    }
  }
}
