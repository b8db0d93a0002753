package com.ibm.fluidquery.googlebigqueryutil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedActionException;
import java.util.HashMap;

//${begin-javadoc-internal}
//-----------------------------------------------------------------------------
// A table-driven converter.  A table file maps each Unicode character to a
// one- or two-byte code; the tables loaded for each table name are cached.
//
// Characters without a mapping are encoded as 0x3f (question mark), and
// bytes without a mapping decode to the same character.
//${end-javadoc-internal}
//-----------------------------------------------------------------------------
public class SingleByteCharset extends BaseConverter
{
  private static String footprint = "$Revision$";

  // Tables
  // 65536-integer array maps each Unicode character to its one- or two-byte code.
  private int[] charToByteMap;

  // 256-integer array maps each byte into a Unicode character.
  private int[] byteToCharMap;
  // 256x256 integer array allowing individual maps from double-byte sequences
  // to Unicode chars.  The first byte of each pair is an index into
  // this array, returning a 256-integer array of second bytes; these are
  // indexed by the second byte.  If the returned array is null, the byte is
  // a single-byte character; otherwise it is the first byte of a pair.
  private int[][] doubleByteToChar;

  // We keep a small byte buffer here for convertStream()
  protected byte[] encodedBuffer;

  private int[] lengthHolder;

  private static final int BUFFER_SIZE = 256;

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// The static cache of tables loaded for converters. Maps table names to
// cache entries.
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  private static HashMap tableCache;

  // Name of the table file this converter was loaded from
  private String tableName;

  // Input stream recorded for use by the nested stream classes
  private InputStream sourceStream;

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// Constructor - create a converter and preload the tables
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  public SingleByteCharset(String tableName)
    throws ConversionException
  {
    this.tableName = tableName;

    // The cache is created lazily without synchronization, so building converters at the same time
    // on different threads can race on it.
    if (tableCache == null)
    {
      tableCache = new HashMap();
    }

    // If we can get an entry from the cache, restore the converter from it.
    // Otherwise, load it from the table file.
    CacheEntry cacheEntry = (CacheEntry)tableCache.get(tableName);
    // Cached tables are shared by reference. Converters made from the same table name use the same
    // arrays, so the arrays must never be changed after loadTable.
    if (cacheEntry != null) {
      restoreFromCache(cacheEntry);
    } else {
      Object f = null;
      PropertiesResource r = new PropertiesResource(new BuildInfo().getClass(),
                                                    tableName);
      InputStream fileStream;
      try {
        fileStream = r.openResourceStream();
      } catch (PrivilegedActionException e) {
          throw new ConversionException(1005, tableName);
      }
      if (fileStream == null) {
        throw new ConversionException(1005, tableName);
      }
      try {
        // Table files are always read as Cp1252, whatever the platform default charset is.
        InputStreamReader fileReader = new InputStreamReader(fileStream, "Cp1252");
        loadTable(new BufferedReader(fileReader));
      } catch (UnsupportedEncodingException e) {
        throw new ConversionException(1007, "Cp1252");
      }
      // The table is cached only after a complete load. A failed load throws before this point, so
      // the failure is not cached and the next attempt reads the file again.
      saveToCache(tableName);
    }

    // Ensure the initial buffer capacity
    ensureCapacity(BUFFER_SIZE);
  }

  /**
   * Returns null instead of reading a file when the table has not been loaded yet, so callers can
   * check the cache without any I/O.
   */
  public static SingleByteCharset fromCache(String tableName)
    throws ConversionException
  {
    if (tableCache == null) return null;
    if (tableCache.get(tableName) == null) return null;
    return new SingleByteCharset(tableName);
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// loadTable()
//
// Reads a table from an open table file and populates its data structures.
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  private void loadTable(BufferedReader br)
    throws ConversionException
  {
    try
    {
      int i;

      // Initialize tables
      charToByteMap = new int[65536];
      // 63 is '?', the substitution for any character with no entry.
      for (i = 0; i < 65536; i++) charToByteMap[i] = 63;

      byteToCharMap = new int[256];
      for (i = 0; i < 256; i++) byteToCharMap[i] = 63;

      doubleByteToChar = new int[256][];

      // Read table file to populate tables
      String s;
      // Blank lines are skipped before the first entry and after every entry, so a file may begin,
      // end or be broken up with empty lines.
      for (s = br.readLine(); s != null && s.length() == 0; s = br.readLine());
      while (s != null)
      {
        // Each entry must begin with "<U" plus four hex digits and ">"; a line shorter than seven
        // characters throws StringIndexOutOfBoundsException rather than ConversionException.
        if (s.charAt(0) != '<' || s.charAt(1) != 'U' || s.charAt(6) != '>')
          throw new ConversionException(1034, tableName);

        // Exactly four hex digits are read, so only characters up to 0xFFFF can be mapped; this
        // matches the 65536-entry charToByteMap.
        int unicode = Integer.parseInt(s.substring(2, 6), 16);
        int bslash = s.indexOf('\\', 6);
        if (bslash == -1 || s.charAt(bslash+1) != 'x')
          throw new ConversionException(1034, tableName);
            
        int firstByte = Integer.parseInt(s.substring(bslash+2, bslash+4), 16);
        // double byte
        int secondBSlash = s.indexOf('\\', bslash+4);
        // The '|' flag is searched for after the last byte, so text between the bytes and the flag
        // is ignored. With no '|', vbar is -1 and the flag is read from the first character of the
        // line.
        int vbar = s.indexOf('|', secondBSlash == -1 ? bslash + 4 : secondBSlash+4);
        // The flag is a single decimal digit. Every entry sets the encoding, but only flag 0 sets
        // the decoding, so several characters may encode to one byte while that byte decodes to
        // one chosen character.
        int index = Integer.parseInt(s.substring(vbar+1, vbar+2));
            
        if (secondBSlash == -1) {
          // single-byte character
          charToByteMap[unicode] = firstByte;
          // Only mappings flagged 0 are used for decoding
          if (index == 0) byteToCharMap[firstByte] = unicode;
        } else {
          if (s.charAt(secondBSlash+1) != 'x')
            throw new ConversionException(1034, tableName);

          int secondByte = Integer.parseInt(s.substring(secondBSlash+2, secondBSlash+4), 16);
          // Packs the pair with the lead byte high. For example lead 0x81 and trail 0x40 are
          // stored as 0x8140. Any value above 0xff is later written out as two bytes.
          charToByteMap[unicode] = (firstByte << 8) | secondByte;
          // Marks the lead byte as not decoding alone. Decoding does not read this value; it
          // checks doubleByteToChar[firstByte], which is only set when the flag is 0.
          byteToCharMap[firstByte] = -1;
          // Only mappings flagged 0 are used for decoding
          if (index == 0) {
            if (doubleByteToChar[firstByte] == null) {
              doubleByteToChar[firstByte] = new int[256];
              // Trail bytes that are never mapped under this lead byte decode to 0x3f, the same
              // default as the single-byte table.
              for (int j = 0; j < 256; j++) doubleByteToChar[firstByte][j] = 63;
            }
            doubleByteToChar[firstByte][secondByte] = unicode;
          }
        }
        for (s = br.readLine(); s != null && s.length() == 0; s = br.readLine());
      }
    }
    catch (IOException e)
    {
      throw new ConversionException(1008, tableName);
    }
  }

  private void saveToCache(Object tableName)
  {
    CacheEntry ent = new CacheEntry();

    ent.charToByteMap = charToByteMap;
    ent.byteToCharMap = byteToCharMap;
    ent.doubleByteToChar = doubleByteToChar;

    tableCache.put(tableName, ent);
  }

  private void restoreFromCache(CacheEntry ent)
  {
    charToByteMap = ent.charToByteMap;
    byteToCharMap = ent.byteToCharMap;
    doubleByteToChar = ent.doubleByteToChar;
  }

  //-------------------------------------------------------------------------
  // Inherited abstract methods from BaseConverter - Javadoc is inherited
  //-------------------------------------------------------------------------
  @Override
  public boolean isSingleByte() { return false; }
  @Override
  public int getMaxBytesPerChar() { return 2; }
  @Override
  public int getMaxCharsPerByte() { return 1; }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// encodeChars - subroutine to convert a range of characters (non-substituted)
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  private int encodeChars(char[] characters, int offset, int length, byte[] buffer, int bufferOffset)
    throws ConversionException
  {
    int k;
    char c;
    int encoding;
    int byteCount = 0;

    // We have to accommodate two-byte encodings
    for (k = 0; k < length; k++) {
      c = characters[offset+k];
      encoding = charToByteMap[c];
      // Codes above 0xff are written as two bytes, high byte first, so the buffer needs up to 2 *
      // length bytes from bufferOffset. This method does not check the buffer's size.
      if (encoding > 0xff) {
        buffer[bufferOffset+(byteCount++)] = (byte)((encoding >> 8) & 0xff);
        buffer[bufferOffset+(byteCount++)] = (byte)(encoding & 0xff);
      } else buffer[bufferOffset+(byteCount++)] = (byte)encoding;
    }

    return byteCount;
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// encodeStringInto() - Encode a String into a byte buffer at the given
// offset and return the number of bytes written.
//-------------------------------------------------------------------------
//${end-javadoc-external} 
  @Override
  public int encodeStringInto(String s, byte[] buffer, int offset)
    throws ConversionException
  {
    int k;
    char c;
    int byteCount = 0;
    int encoding;
    int len = s.length();

    // charBuffer must hold the whole string. The caller must make sure buffer has room for up to 2
    // * len bytes from offset.
    ensureCharCapacity(len);
    s.getChars(0, len, charBuffer, 0);
    for (k = 0; k < len; k++) {
      c = charBuffer[k];
      encoding = charToByteMap[(int)c];
      if (encoding > 0xff) {
        buffer[offset+(byteCount++)] = (byte)((encoding >> 8) & 0xff);
        buffer[offset+(byteCount++)] = (byte)(encoding & 0xff);
      } else buffer[offset+(byteCount++)] = (byte)encoding;
    }
    
    return byteCount;
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// encodeString() - Encode a String into a new byte array of exactly the
// encoded length.
//-------------------------------------------------------------------------
//${end-javadoc-external} 
  @Override
  public byte[] encodeString(String s)
    throws ConversionException
  {
    byte[] result;

    // lengthHolder is allocated once and reused, so one converter instance is not safe to use from
    // several threads at the same time.
    if (lengthHolder == null) lengthHolder = new int[1];
    byte b[] = encodeStringToBytes(s, lengthHolder);
    result = new byte[lengthHolder[0]];
    System.arraycopy(b, 0, result, 0, result.length);
    return result;
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// encodeCharsInto() - Encode a range of characters already open in an
// character buffer, and place the bytes directly into a byte buffer.
// Return the number of bytes converted.
//-------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public int encodeCharsInto(char[] characters, int offset, int length, byte[] buffer, int bufferOffset)
    throws ConversionException
  {
    return encodeChars(characters, offset, length, buffer, bufferOffset);
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// encodeChars() - Encode a range of characters already open in an array of
// characters into a new byte array.
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  @Override
  public byte[] encodeChars(char[] characters, int offset, int length)
    throws ConversionException
  {
    int maxBytes = length * getMaxBytesPerChar();
    // Reuses the shared byteBuffer when it has room for the worst case of two bytes per char;
    // otherwise a temporary array is used and byteBuffer keeps its size.
    byte[] bb = (byteBuffer.length >= maxBytes) ? byteBuffer : new byte[maxBytes];
    byte[] result;
    
    int n = encodeChars(characters, offset, length, bb, 0);
    result = new byte[n];
    System.arraycopy(bb, 0, result, 0, result.length);
    return result;
  }

//${begin-javadoc-internal}
//-----------------------------------------------------------------------------
// encodeStringToBytes() 
// Encodes a String, using byteBuffer and charBuffer when they are large
// enough and temporary arrays otherwise.
// Returns a byte buffer with the encoded bytes; the length is stored in the
// supplied integer array.
//-----------------------------------------------------------------------------
//${end-javadoc-internal}
  @Override
  public byte[] encodeStringToBytes(String s, int[] lengthHolder)
    throws ConversionException
  {
    int l = s.length();
    int maxBytes = l * getMaxBytesPerChar();
    byte[] bb = (byteBuffer.length >= maxBytes) ? byteBuffer : new byte[maxBytes];
    char[] cb = (charBuffer.length >= l) ? charBuffer : new char[l];

    s.getChars(0, l, cb, 0);
    lengthHolder[0] = encodeChars(cb, 0, l, bb, 0);

    // The returned array may be the shared byteBuffer and may be longer than the result. Only the
    // first lengthHolder[0] bytes are valid, and the next call may overwrite them.
    return bb;
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// convertStream() - Encode each byte of an input stream as the character of
// the same value and write the result to an output stream.
//-------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public void convertStream(InputStream in,
                            int byteLength,
                            OutputStream out)
    throws ConversionException
  {
    int numBytes, remaining, readBytes;

    // We need a 256-byte input buffer.  Additionally, we need an encoding
    // buffer of twice the byte length.
    if (byteBuffer.length < BUFFER_SIZE) byteBuffer = new byte[BUFFER_SIZE];
    if (encodedBuffer == null || encodedBuffer.length < BUFFER_SIZE) {
      encodedBuffer = new byte[BUFFER_SIZE * getMaxBytesPerChar()];
    }

    // For each buffer, encode and store the bytes in the output buffer.
    // The encoded output buffer can be as much as twice the input bytes.
    // When all chunks have been converted, flush the stream.
    try
    {
      int i;
      for (remaining = byteLength; remaining > 0; remaining -= readBytes)
      {
        int n, j;
        numBytes = Math.min(remaining, BUFFER_SIZE);
        readBytes = in.read(byteBuffer, 0, numBytes);
        // A stream that ends before byteLength bytes have been read is an error, not a short
        // result.
        if (readBytes == -1) throw new ConversionException(UtilLocalMessages.END_OF_STREAM); // Unexpected end

        // Encode each input byte as the character of the same value.
        n = 0;  
        for (j = 0; j < readBytes; j++) {
          // Each byte value 0-255 is treated as the character U+0000-U+00FF, as in ISO-8859-1, and
          // then encoded through the table.
          i = ((int)byteBuffer[j] & 0xff);
          i = charToByteMap[i];
          if (i > 0xff) {
            encodedBuffer[n++] = (byte)((i >> 8) & 0xff);
            encodedBuffer[n++] = (byte)(i & 0x00ff);
          } else encodedBuffer[n++] = (byte)i;
        }
        // Write the encoded buffer to the output stream
        out.write(encodedBuffer, 0, n);
      }

      out.flush();
    }
    catch (IOException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// convertReader() - Convert a Reader stream of characters to a byte stream
//                   for storing in a database.  Characters that do not map
//                   to a byte value are written as the substitution byte.
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  @Override
  public void convertReader(Reader in,
                            int charLength,
                            OutputStream out)
    throws ConversionException
  {
    int numChars, readChars, remaining, encodedBytes;

    // encodeChars may write two bytes per char, so 256 chars can produce 512 bytes. Keep this
    // buffer size in mind before changing BUFFER_SIZE.
    if (byteBuffer.length < BUFFER_SIZE * getMaxBytesPerChar()) byteBuffer = new byte[BUFFER_SIZE * getMaxBytesPerChar()];
    if (charBuffer.length < BUFFER_SIZE) charBuffer = new char[BUFFER_SIZE];

    // For each BUFFER_SIZE chunk in the stream, extract the chars and encode
    // them.
    try
    {
      int i;
      for (remaining = charLength; remaining > 0; remaining -= readChars) {
        numChars = Math.min(remaining, BUFFER_SIZE);
        readChars = in.read(charBuffer, 0, numChars);
        if (readChars == -1) throw new ConversionException(UtilLocalMessages.END_OF_STREAM); // Unexpected end
        encodedBytes = encodeChars(charBuffer, 0, readChars, byteBuffer, 0);
        out.write(byteBuffer, 0, encodedBytes);
      }
    }
    catch (IOException e)
    {
      throw ConversionException.fromMessage(e.getMessage());
    }
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// decodeBytes()
// Subroutine used by decodeBytes(), decodeBytesInto() and newDecodingReader() to 
// decode a range of bytes into a range of characters.
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  private int decodeBytes(byte[] b, int offset, int length, char[] buffer, int bufferOffset)
    throws ConversionException
  {
    int k, decodedBytes;
    int firstByte, secondByte;
    k = 0; decodedBytes = 0;
    while (k < length)
    {
      firstByte = ((int)b[k+offset]) & 0xff;
      k++;
      // Whether a byte is a lead byte depends only on doubleByteToChar having a row for it. The
      // row is created only by a flag-0 pair entry.
      if (doubleByteToChar[firstByte] != null) {
        // Double-byte character
        if (k < length) {
          secondByte = ((int)b[k+offset]) & 0xff;
          buffer[bufferOffset+(decodedBytes++)] = (char)doubleByteToChar[firstByte][secondByte];
          k++;
        } else {
          // An invalid end of buffer
          if (allowExceptions)
            throw ConversionException.fromMessage("invalid encoded data");
          else buffer[bufferOffset+(decodedBytes++)] = '?';
        }
      } else buffer[bufferOffset+(decodedBytes++)] = (char)byteToCharMap[firstByte];
    }

    return decodedBytes;
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// decodeBytes()
// Decode a range of bytes into a String, using the member character buffer
// when it is large enough.
//-------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public String decodeBytes(byte[] b, int offset, int byteLength)
    throws ConversionException
  {
    // Each byte decodes to at most one char, so byteLength chars of room is always enough.
    int resultLength = byteLength * getMaxCharsPerByte();
    char[] ch = (charBuffer.length >= resultLength) ? charBuffer : new char[resultLength];
    int len = decodeBytes(b, offset, byteLength, ch, 0);
    return new String(ch, 0, len);
  }

//${begin-javadoc-external}
//-----------------------------------------------------------------------------
// decodeBytesInto() - Convert a range of bytes to characters, specifying the
// location of the input and output buffers.
// The number of characters decoded is returned.
//-----------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public int decodeBytesInto(byte[] buffer, int offset, int length, char[] cb, int cbOffset)
    throws ConversionException
  {
    return decodeBytes(buffer, offset, length, cb, cbOffset);
  }

//${begin-javadoc-external}
//-------------------------------------------------------------------------
// decodeBytesPadded() - Decode a range of bytes, returning a string of
// length targetLength padded with blanks.
//-------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public String decodeBytesPadded(byte[] b, int offset, int length, int targetLength)
    throws ConversionException
  {
    int len, i;
    char c;
    // Ensure the char buffer is large enough
    char[] ch;
    if (length > charBuffer.length) ch = new char[length];
    else ch = charBuffer;
    len = decodeBytes(b, offset, length, ch, 0);

    // If the buffer is long enough, pad in place
    if (ch.length >= targetLength) {
      for (i = len; i < targetLength; i++) ch[i] = ' ';
      return new String(ch, 0, targetLength);
    }

    // We need to make a copy to pad
    else
    {
      char[] resultCh = new char[targetLength];
      System.arraycopy(ch, 0, resultCh, 0, len);
      for (i = len; i < targetLength; i++) resultCh[i] = ' ';
      return new String(resultCh, 0, targetLength);
    }
  }
      
//${begin-javadoc-external}
//-------------------------------------------------------------------------
// newDecodingReader() - Returns an unbuffered Reader that extracts data from
// a stream containing encoded bytes and converts them to Unicode-encoded
// Java characters.
//-------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  synchronized public Reader newDecodingReader(final InputStream in) throws ConversionException
  {
    // Record input stream for use by nested classes
    sourceStream = in;
    
    Reader r = new Reader() {
      private InputStream in = sourceStream;
      private int length;
      private byte[] byteBuf;

      @Override
      public int read() throws IOException {
        int i = in.read();
        if (i == -1) return -1;
        i = (i & 0xff);
        if (doubleByteToChar[i] != null) {
          // A lead byte at end of stream reads -1, and & 0xff turns it into trail byte 255, which
          // is decoded without any error.
          int j = (in.read() & 0xff);
          return doubleByteToChar[i][j];
        } else return byteToCharMap[i];
      }

      @Override
      public int read(char[] cbuf, int offset, int length) throws IOException
      {
        int n, i;

        // read(cbuf) reads as many bytes as chars were requested. If the chunk ends on a lead byte,
        // one more byte is read so that the pair is decoded whole.
        if (byteBuf == null || byteBuf.length < length + 1) byteBuf = new byte[length + 1];

        n = in.read(byteBuf, 0, length);
        // Passes 0 or -1 from the source through unchanged.
        if (n <= 0) return n;
        int k = 0;
        while (k < n) k += (doubleByteToChar[byteBuf[k] & 0xff] != null) ? 2 : 1;
        if (k > n) {
          i = in.read();
          if (i != -1) byteBuf[n++] = (byte)i;
        }

        try {
          return decodeBytes(byteBuf, 0, n, cbuf, offset);
        } catch (ConversionException e) {
          // Decoding errors are reported as end of stream.
          return -1;
        }
      }

      @Override
      public void close() throws IOException
      {
        in.close();
      }

    };

    return r;
  }

//${begin-javadoc-external}
//-----------------------------------------------------------------------------
// newSwappedStream() - Returns an unbuffered InputStream that decodes the
// bytes of a stream and delivers each character as two bytes, high byte
// first.
//-----------------------------------------------------------------------------
//${end-javadoc-external}
  @Override
  public synchronized InputStream newSwappedStream(final InputStream in, final int inputBufferSize) throws ConversionException
  {
    // Record input stream for use by nested classes
    sourceStream = in;
    
    InputStream r = new InputStream() {
      private InputStream in = sourceStream;

      // Decode characters from the source stream into buffer until length
      // bytes are filled or the stream ends.
      private int readSwapped(byte[] buffer, int offset, int length) throws IOException
      {
        int n = 0;
        // Reads stop only when length is reached or at EOF, so one call may block several times on
        // the source.
        while (n < length)
        {
          // This reads the captured in, so a later call to newSwappedStream on this converter does
          // not change the stream that existing wrappers read from.
          int firstByte = in.read();
          if (firstByte == -1) {
            if (n == 0) return -1;
            return n;
          }
          char c;
          if (doubleByteToChar[firstByte] != null) {
            int secondByte = in.read();
            if (secondByte == -1) {
              if (allowExceptions) throw new IOException();
              c = '?';
            } else c = (char)doubleByteToChar[firstByte][secondByte];
          } else c = (char)byteToCharMap[firstByte];
          n += 2;
          // Each char is written as two bytes, high byte first (UTF-16BE).
          buffer[offset++] = (byte)(c >> 8);
          buffer[offset++] = (byte)c;
        }
        return n;
      }

      @Override
      public int read() throws IOException
      {
        throw new IOException("Single byte reads are not supported by this InputStream derivative");
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException
      {
        // The length is rounded down to even so that a char is never split. For example, a request
        // for 7 bytes delivers at most 6.
        length = length & 0xfffffffe;
        if (length == 0) return 0;

        return readSwapped(buffer, offset, length);
      }

      @Override
      public void close() throws IOException
      {
        in.close();
      }

    };

    return r;
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// createDecodeContext() 
// Create and return a TableByteDecoder instance appropriate for this
// converter implemenation. 
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  @Override
  protected ByteDecoder createDecodeContext()
    throws ConversionException
  {
    // The decoder shares the converter's table arrays, which are also shared through the cache.
    return new TableByteDecoder(byteToCharMap, doubleByteToChar);
  }

//${begin-javadoc-internal}
//-------------------------------------------------------------------------
// createEncodeContext() 
// Create and return a TableByteEncoder instance appropriate for this
// converter implemenation. 
//-------------------------------------------------------------------------
//${end-javadoc-internal}
  @Override
  protected CharToByteCoder createEncodeContext()
    throws ConversionException
  {
    return new TableByteEncoder(charToByteMap);
  }

  //-------------------------------------------------------------------------
  // Inner classes
  //-------------------------------------------------------------------------
  private class CacheEntry
  {
    int[] charToByteMap;
    int[] byteToCharMap;
    int[][] doubleByteToChar;
  }
}
// end public class SingleByteCharset
