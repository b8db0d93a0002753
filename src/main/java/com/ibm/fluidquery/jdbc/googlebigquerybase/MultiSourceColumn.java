/*
 * Stores one column's values in per-row slots indexed by pointer. Each slot holds its bytes in one
 * of three ways: as a referenced slice of a caller's array (MODE_NULL_ARRAY), as an owned growable
 * buffer (MODE_BUFFER), or as a file name whose contents are read on demand (MODE_FILE). Values
 * arrive through setBytesUnsupported and appendBytesUnsupported, which start with a slice and
 * switch to the buffer on the first append; makeString turns the held bytes into a file name. The
 * readers decode the same bytes as characters in the description charset, as two-byte units, as
 * raw bytes, or through BinaryConverter as numbers, booleans and timestamps. reset returns a slot
 * to an empty slice and closes any file it had.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.SQLException;

class MultiSourceColumn extends CsvColumnData {
  /**
   * closed is also kept in initialFlag so that reset can restore it after makeString has cleared
   * it for a value.
   */
  MultiSourceColumn(String directory, BaseConnection connection, int capacity, boolean closed) {
    this.directory = directory;
    this.connection = connection;
    this.closed = closed;
    initialFlag = closed;
    init(capacity);
  }

  /**
   * Builds a single-slot column with no directory or connection set.
   */
  MultiSourceColumn() {
    init(1);
  }

  /**
   * Returns the slot's referenced byte array itself; offsets and lengths give the slice within it.
   */
  @Override
  Object getCharArray(int pointer) {
    return byteValues[pointer];
  }

  @Override
  void clearCharArray(int pointer) {
    byteValues[pointer] = null;
  }

  @Override
  Object getBuffer(int pointer) {
    return byteBuffers[pointer];
  }

  @Override
  void clearBuffer(int pointer) {
    byteBuffers[pointer] = null;
  }

  /**
   * byteBuffers[pointer] is created only by moveToBuffer, so this needs a slot that has been moved
   * to a buffer at some point.
   */
  @Override
  void closeBuffer(int pointer) {
    byteBuffers[pointer].close();
  }

  /**
   * Allocates one entry per slot in every parallel array, which drops any earlier slot state;
   * columnCount records the capacity.
   */
  @Override
  void init(int capacity) {
    this.columnCount = capacity;
    modes = new int[capacity];
    nulls = new boolean[capacity];
    fileNames = new String[capacity];
    randomFiles = new RandomAccessFile[capacity];
    fileDescriptors = new FileDescriptor[capacity];
    fileStreams = new FileInputStream[capacity];
    readers = new BufferedReader[capacity];
    offsets = new int[capacity];
    lengths = new int[capacity];
    byteValues = new byte[capacity][];
    byteBuffers = new GrowableByteBuffer[capacity];
    filePositions = new long[capacity];
  }

  @Override
  void reset(int pointer) {
    // closed goes back to its construction value because makeString may have cleared it for the
    // previous value.
    closed = initialFlag;
    modes[pointer] = MODE_NULL_ARRAY;
    // The buffer is cleared rather than dropped, so moveToBuffer reuses it the next time this slot
    // needs one.
    if(byteBuffers[pointer] != null)
      byteBuffers[pointer].clear();
    byteValues[pointer] = null;
    offsets[pointer] = 0;
    lengths[pointer] = 0;
    nulls[pointer] = false;
    // closeFile runs only when a file name was set, and then the name is dropped.
    if (fileNames[pointer] != null) {
      closeFile(pointer);
      fileNames[pointer] = null;
    }
  }

  @Override
  void moveToBuffer(int pointer) throws SQLException {
    // Null slots hold no bytes, so there is nothing to move.
    if (nulls[pointer])
      return;

    // Copies the referenced slice into the slot's buffer and drops the reference, so later appends
    // extend the buffer. For example, a slice at offset 4 with length 6 becomes buffer bytes 0..5,
    // and offsets and lengths return to 0. Slots already in another mode are left alone.
    if (modes[pointer] == MODE_NULL_ARRAY) {
      if (byteBuffers[pointer] == null)
        byteBuffers[pointer] = new GrowableByteBuffer(lengths[pointer]);
      byteBuffers[pointer].append(
          byteValues[pointer], offsets[pointer], lengths[pointer]);
      modes[pointer] = MODE_BUFFER;
      byteValues[pointer] = null;
      offsets[pointer] = 0;
      lengths[pointer] = 0;
    }
  }

  @Override
  void appendChars(
      int pointer, char[] value, int offset, int length) throws SQLException {
    // Character input is always rejected here; this column takes values only as bytes.
    throw new SQLException("This method should not be called by an instance of BaseCsvColumnBinary.");
  }

  @Override
  void appendBytesUnsupported(
      int pointer, byte[] value, int offset, int length) throws SQLException {
    // Appends to null slots are ignored.
    if (nulls[pointer])
      return;
    // The first append converts the held slice to a buffer, so the new bytes follow the old ones.
    moveToBuffer(pointer);
    byteBuffers[pointer].append(value, offset, length);
  }

  @Override
  void setChars(
      int pointer, char[] value, int offset, int length) throws SQLException {
    throw new SQLException("This method should not be called by an instance of BaseCsvColumnBinary.");
  }

  @Override
  void setBytesUnsupported(
      int pointer, byte[] value, int offset, int length) throws SQLException {
    // An empty slice slot keeps the caller's array by reference without copying. Any other state,
    // such as a slot that already has bytes or is in buffer mode, appends instead. For example,
    // calls with 3 and then 5 bytes give a slice of 3, then a buffer of 8.
    if ((modes[pointer] == MODE_NULL_ARRAY) && (lengths[pointer] == 0)) {
      byteValues[pointer] = value;
      offsets[pointer] = offset;
      lengths[pointer] = length;
    } else
      appendBytesUnsupported(pointer, value, offset, length);
  }

  @Override
  void makeString(
      int pointer, int offset, int length) throws SQLException {
    // Decodes length bytes at offset within the held value into a file name, using description as
    // the charset. In slice mode offset counts from offsets[pointer]; in buffer mode it counts
    // from the buffer's start. The bytes stay where they are.
    if (modes[pointer] == MODE_NULL_ARRAY)
      try {
        fileNames[pointer] =
            new String(byteValues[pointer], offsets[pointer] + offset,
            length, description);
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
    else
      try {
        fileNames[pointer] =
            new String(byteBuffers[pointer].getBytes(), offset, length, description);
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
    modes[pointer] = MODE_FILE;
    // closed is cleared when the slot's encoding differs from description, ignoring case; reset
    // restores it.
    if ( !encoding.equalsIgnoreCase(description))
      closed = false;
  }

  @Override
  void truncate(
      int pointer, int length) {
    // Drops length bytes from the end of the value; for example, a slice of 10 truncated by 3
    // keeps its first 7 bytes.
    if (modes[pointer] == MODE_NULL_ARRAY)
      lengths[pointer] -= length;
    else
      byteBuffers[pointer].setLength(byteBuffers[pointer].getLength() - length);
  }

  /**
   * Reads characters decoded with description. A null destination returns the length only: bytes
   * in MODE_NULL_ARRAY and MODE_BUFFER, but characters for a file. offset
   * counts characters, and length is clamped to what remains.
   */
  @Override
  long readChars(
      int pointer, long offset, char[] destination, int shift,
      int length) throws SQLException {
    // Null slots raise the exception for code 6156, and offsets past the end raise code 6157, here
    // and in the other readers.
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);
    // A file slot is opened lazily on the first read that needs it.
    if ((modes[pointer] == MODE_FILE) && (readers[pointer] == null))
      openFile(pointer);

    if (destination == null)
      if (modes[pointer] == MODE_NULL_ARRAY)
        return lengths[pointer];
      else if (modes[pointer] == MODE_BUFFER)
        return byteBuffers[pointer].getLength();
      else {
        // The length query for a file rereads the whole file from the start and leaves
        // filePositions at its end, ready for a sequential read from there.
        closeFile(pointer);
        openFile(pointer);
        int charLength = getString(pointer).length();
        filePositions[pointer] = charLength;
        return charLength;
      }

    // Slice and buffer modes decode the whole value on every call and copy a window of it. The
    // offset check compares against the byte length, while the clamp uses the decoded character
    // count.
    if (modes[pointer] == MODE_NULL_ARRAY) {
      if (offset > lengths[pointer])
        throw connection.getExceptions().createException(6157);
      char[] charValues;
      try {
        charValues =
            new String(byteValues[pointer], offsets[pointer], lengths[pointer],
                description).toCharArray();
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
      // For example, with 10 decoded characters, offset 7 and length 5, 3 characters are copied
      // and 3 is returned.
      if (length > charValues.length - (int) offset)
        length = charValues.length - (int) offset;
      System.arraycopy(charValues, (int) offset, destination, shift, length);
    } else if (modes[pointer] == MODE_BUFFER) {
      if (offset > byteBuffers[pointer].getLength())
        throw connection.getExceptions().createException(6157);
      char[] charValues;
      try {
        charValues =
            new String(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength(),
                description).toCharArray();
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
      if (length > charValues.length - (int) offset)
        length = charValues.length - (int) offset;
      System.arraycopy(charValues, (int) offset, destination, shift, length);
    } else if (filePositions[pointer] == offset)
      try {
        // When the reader already sits at offset, reading continues from it. For example, with
        // filePositions at 100 and offset 100, reading 50 characters moves it to 150. End of file
        // returns 0.
        length = readers[pointer].read(destination, shift, length);
        if (length == -1)
          length = 0;
        else
          filePositions[pointer] += length;
      } catch (IOException e) {
        throw new SQLException(e.getMessage());
      }
    else { //file is not in position!
      // A non-sequential offset reopens the file, reads it whole, and copies the window. The
      // reader ends at end of file, so filePositions is set to the full length.
      closeFile(pointer);
      openFile(pointer);
      char[] charValues = getString(pointer).toCharArray();
      filePositions[pointer] = charValues.length;
      if (offset > charValues.length)
        throw connection.getExceptions().createException(6157);
      if (length > charValues.length - (int) offset)
        length = charValues.length - (int) offset;
      System.arraycopy(charValues, (int) offset, destination, shift, length);
    }
    return length;
  }

  @Override
  long readBytes(
      int pointer, long offset, byte[] destination, int shift,
      int length) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);
    if ((modes[pointer] == MODE_FILE) && (fileStreams[pointer] == null))
      openFile(pointer);

    // Treats slice and buffer values as two-byte units: offsets and lengths count units. A leading
    // byte-order mark, when BinaryConverter finds one, takes one unit and is skipped. A file is
    // measured in plain bytes.
    if (destination == null)
      if (modes[pointer] == MODE_NULL_ARRAY) {
        boolean bigEndian =
            BinaryConverter.hasByteOrderMark(byteValues[pointer],
            offsets[pointer], lengths[pointer]);
        // For example, 10 bytes with a mark report 10/2 - 1 = 4 units, and without a mark 5.
        return (lengths[pointer] / 2) - (bigEndian ? 1 : 0);
      } else if (modes[pointer] == MODE_BUFFER) {
        boolean bigEndian =
            BinaryConverter.hasByteOrderMark(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
        return (byteBuffers[pointer].getLength() / 2) -
            (bigEndian ? 1 : 0);
      } else
        try {
          return randomFiles[pointer].length();
        } catch (IOException e) {
          throw connection.getExceptions().mapException(e);
        }

    if (modes[pointer] == MODE_NULL_ARRAY) {
      boolean bigEndian =
          BinaryConverter.hasByteOrderMark(byteValues[pointer], offsets[pointer],
          lengths[pointer]);
      int decodedLength =
          (lengths[pointer] / 2) - (bigEndian ? 1 : 0);
      if (offset > decodedLength)
        throw connection.getExceptions().createException(6157);
      if (length > decodedLength - (int) offset)
        length =
            decodedLength - (int) offset;
      // Units start after the mark. For example, offset 1 with a mark starts at byte offsets+2+2 =
      // offsets+4, and length 3 passes 6 bytes to copyBytes.
      BinaryConverter.copyBytes(byteValues[pointer],
          offsets[pointer] + ( ( ( (int) offset) * 2) +
          (bigEndian ? 2 : 0)), (length * 2), destination, shift);
    } else if (modes[pointer] == MODE_BUFFER) {
      boolean bigEndian =
          BinaryConverter.hasByteOrderMark(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
      int decodedLength =
          (byteBuffers[pointer].getLength() / 2) - (bigEndian ? 1 : 0);
      if (offset > decodedLength)
        throw connection.getExceptions().createException(6157);
      if (length > decodedLength - (int) offset)
        length =
            decodedLength - (int) offset;
      BinaryConverter.copyBytes(byteBuffers[pointer].getBytes(),
          (int) offset * 2 + (bigEndian ? 2 : 0),
          length * 2, destination, shift);
    } else
      try {
        // File reads clamp to the file length and seek the random-access file only when its
        // pointer is not already at offset. They then read through the file stream and return the
        // stream's count.
        long fileLength = randomFiles[pointer].length();
        if (offset > fileLength)
          throw connection.getExceptions().createException(6157);
        if (length > fileLength - offset)
          length =
              (int) (fileLength - offset);
        if (randomFiles[pointer].getFilePointer() == offset)
          length =
              fileStreams[pointer].read(destination, shift, length);
        else {
          randomFiles[pointer].seek(offset);
          length =
              fileStreams[pointer].read(destination, shift, length);
        }
      } catch (IOException e) {
        throw connection.getExceptions().mapException(e);
      }
    return length;
  }

  @Override
  long readBinaryUnsupported(
      int pointer, long offset, byte[] destination, int shift,
      int length) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);
    if ((modes[pointer] == MODE_FILE) && (fileStreams[pointer] == null))
      openFile(pointer);

    // Follows the readBytes layout but counts raw bytes, with no byte-order handling, in every
    // mode.
    if (destination == null)
      if (modes[pointer] == MODE_NULL_ARRAY)
        return lengths[pointer];
      else if (modes[pointer] == MODE_BUFFER)
        return byteBuffers[pointer].getLength();
      else
        try {
          return randomFiles[pointer].length();
        } catch (IOException e) {
          throw connection.getExceptions().mapException(e);
        }

    if (modes[pointer] == MODE_NULL_ARRAY) {
      if (offset > lengths[pointer])
        throw connection.getExceptions().createException(6157);
      if (length > lengths[pointer] - (int) offset)
        length =
            lengths[pointer] - (int) offset;
      // Slice offsets count from the slot's start, so offsets[pointer] is added; for example,
      // start 4 and offset 2 copy from index 6. Buffer data starts at index 0, so no start is
      // added there.
      System.arraycopy(byteValues[pointer], ( (int) offset) + offsets[pointer],
          destination, shift, length);
    } else if (modes[pointer] == MODE_BUFFER) {
      if (offset > byteBuffers[pointer].getLength())
        throw connection.getExceptions().createException(6157);
      if (length > byteBuffers[pointer].getLength() - (int) offset)
        length =
            byteBuffers[pointer].getLength() - (int) offset;
      System.arraycopy(byteBuffers[pointer].getBytes(), ( (int) offset),
          destination, shift, length);
    } else
      try {
        long fileLength = randomFiles[pointer].length();
        if (offset > fileLength)
          throw connection.getExceptions().createException(6157);
        if (length > fileLength - offset)
          length =
              (int) (fileLength - offset);
        if (randomFiles[pointer].getFilePointer() == offset)
          length =
              fileStreams[pointer].read(destination, shift, length);
        else {
          randomFiles[pointer].seek(offset);
          length =
              fileStreams[pointer].read(destination, shift, length);
        }
      } catch (IOException e) {
        throw connection.getExceptions().mapException(e);
      }
    return length;
  }

  /**
   * In MODE_FILE the whole file is read through the reader in 1024-character chunks, from the
   * start of the file on every call.
   */
  @Override
  String getString(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_FILE) {
      closeFile(pointer);
      openFile(pointer);
    }

    if (modes[pointer] == MODE_NULL_ARRAY)
      try {
        return new String(byteValues[pointer], offsets[pointer], lengths[pointer],
            description);
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
    else if (modes[pointer] == MODE_BUFFER)
      try {
        return new String(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength(),
            description);
      } catch (UnsupportedEncodingException e) {
        throw connection.getExceptions().mapException(e);
      }
    else {
      StringBuilder value = new StringBuilder();
      char[] charArray = new char[1024];
      boolean end = false;
      while ( !end) {
        int actual;
        try {
          actual = readers[pointer].read(charArray, 0, charArray.length);
        } catch (IOException e) {
          throw connection.exceptions.mapException(e);
        }
        if (actual == -1)
          end = true;
        else
          value.append(charArray, 0, actual);
      }
      // filePositions records the characters read, which matches the reader's place at end of
      // file, so readChars can continue sequentially from there.
      filePositions[pointer] = value.length();
      return value.toString();
    }
  }

  @Override
  BigDecimal getBigDecimal(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    // Numeric getters decode the held bytes with BinaryConverter. Any mode other than
    // MODE_NULL_ARRAY, including MODE_FILE, is read from the buffer.
    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toBigDecimal(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toBigDecimal(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  double getDouble(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toDouble(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toDouble(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  float getFloat(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toFloat(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toFloat(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  long getLong(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toLong(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toLong(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  long getUnsignedLong(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toUnsignedLong(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toUnsignedLong(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  int getInt(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toInt(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toInt(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  int getUnsignedInt(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toUnsignedInt(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toUnsignedInt(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  short getShort(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toShort(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toShort(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  short getUnsignedShort(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toUnsignedShort(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toUnsignedShort(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  byte getTinyInt(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toTinyInt(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toTinyInt(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  byte getUnsignedByte(int pointer) throws SQLException {
    // Delegates to getByte, so the same signed byte comes back.
    return getByte(pointer);
  }

  @Override
  boolean getBoolean(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    // Any nonzero byte from BinaryConverter.toByte is true.
    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toByte(byteValues[pointer],
          offsets[pointer], lengths[pointer]) != 0;
    else
      return BinaryConverter.toByte(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength()) !=
          0;
  }

  @Override
  TimestampValue getStream(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    // Returns the held bytes decoded by BinaryConverter.toTimestamp.
    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toTimestamp(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toTimestamp(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  byte getByte(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    if (modes[pointer] == MODE_NULL_ARRAY)
      return BinaryConverter.toByte(byteValues[pointer],
          offsets[pointer], lengths[pointer]);
    else
      return BinaryConverter.toByte(byteBuffers[pointer].getBytes(), 0, byteBuffers[pointer].getLength());
  }

  @Override
  char getChar(int pointer) throws SQLException {
    if (nulls[pointer])
      throw connection.getExceptions().createException(6156);

    // Casts the first held byte to char with no charset decoding; in buffer mode it reads index 0
    // of the buffer's array.
    if (modes[pointer] == MODE_NULL_ARRAY)
      return (char) byteValues[pointer][offsets[pointer]];
    else
      return (char) byteBuffers[pointer].getBytes()[0];
  }

  /**
   * Owned per-slot buffers for MODE_BUFFER, kept across reset and reused.
   */
  private GrowableByteBuffer[] byteBuffers;
  /**
   * The closed value given at construction, which reset restores.
   */
  private boolean initialFlag;
  /**
   * Referenced per-slot arrays for MODE_NULL_ARRAY; offsets and lengths select the slice inside
   * each.
   */
  private byte[][] byteValues;
  private char[] charValues;

  private static String footprint = "$Revision$";
}
