/*
 * Converts between chars and single bytes through a 256-entry decode table, where entry i is the
 * char for byte value i. Encoding uses two structures built from that table: a direct 256-entry
 * map for chars below U+0100, and a sorted pair of arrays that a binary search reads for all other
 * chars. A table comes from a named resource or from a caller's array. Once built, it goes into a
 * static cache keyed by name, and later converters of that name reuse those arrays without
 * reloading. Several methods work in the inherited charBuffer and byteBuffer, so a result that
 * returns one of those buffers holds only until the next call on the same instance.
 */
package com.ibm.fluidquery.googlebigqueryutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A TableConverter is a type of converter that
 * uses a translation table to convert between
 * Unicode chars and a single-byte character set.
 */
public class TableConverter extends BaseConverter
{

	// STATICS
	private static String footprint = "$Revision$";

	// INSTANCE DATA
	private byte[] lowByteMap;
	/**
	 * Decode table. It always has 256 entries: the first constructor allocates 256, and the second
	 * rejects any other length.
	 */
	private char[] charTable;
	/**
	 * highCodes[k] is the byte for highChars[k]. highChars is sorted ascending so that
	 * lookupHighByte can binary-search it.
	 */
	private byte[] highCodes;
	private char[] highChars;
	/**
	 * Number of decode entries whose char is U+0100 or above. It equals the length of both high
	 * arrays.
	 */
	private int highCount;
	/**
	 * Byte written for any char with no entry. It comes from the resource's last byte or from the
	 * second constructor's argument.
	 */
	private byte defaultByte;
	/**
	 * One-element holder for the length out-parameter of encodeStringToBytes. encodeString creates
	 * it on first use and reuses it after that.
	 */
	private int[] lengthHolder;


	// static cache used for faster conversions
	private static HashMap tableCache;


        /**
	 * Construct a table converter from a named table resource.
	 * Computed tables are cached by name.
	 *
	 * @param tableName The name of the table to use.
	 * @exception ConversionException
	 */
	public TableConverter(String tableName) throws ConversionException {
		// The cache is created lazily on the first construction and is shared by every instance of
		// the class.
		if (tableCache == null) {
			tableCache = new HashMap();
		}
		// A cache hit reuses the arrays already built for this name and reads no resource. All
		// instances of one name hold the same array objects, so writing into them would change
		// every such converter.
		TableState tableState = (TableState) tableCache.get(tableName);
		if (tableState != null) {
			restoreState(tableState);
   		}
                else
                {
			InputStream in = null;
			// Allocated before loading so that loadTable can fill it in place.
			charTable = new char[256];
			// The resource is looked up relative to BuildInfo's class. A PrivilegedActionException
			// or a null stream raises error 1005 with the table name.
			PropertiesResource resource =
				new PropertiesResource(new BuildInfo().getClass(),
					tableName);
			try {
				in = resource.openResourceStream();
			} catch (PrivilegedActionException pax) {
				throw new ConversionException(1005,
					tableName);
			}

			if (in == null)
				throw new ConversionException(1005,
					tableName);
			// Order matters: loadTable must fill the decode table and default byte before
			// buildTables derives the encode maps from them, and both must finish before
			// storeInCache records the result.
			loadTable(in, tableName);
			buildTables();
			storeInCache(tableName);
	
			// A failure while closing the stream is ignored; by then the tables are built and
			// cached.
			try
			{
	    			in.close();
			}
			catch (Exception e)
			{
			}
     
		}
		// Runs on both the cache-hit path and the load path, after the tables are in place.
		initBuffers();

	}


  	/**
	 * Construct a table converter from a hardcoded table (CTABLE)
	 * and its default byte.
	 * @param tableName The name of the table to use.
	 * @param ctable 256 char array
	 * @param b0 byte used for chars that have no mapping.
	 * @exception ConversionException
	 */
	public TableConverter(String tableName, char[] ctable, byte b0) throws ConversionException {
		if (tableCache == null) {
			tableCache = new HashMap();
		}

		// When the name is already cached, ctable and b0 are ignored and the cached tables are
		// used. The length check applies only to a name seen for the first time.
		TableState tableState = (TableState) tableCache.get(tableName);
		if (tableState != null) {
			restoreState(tableState);
		} else {
			// Any length other than 256 raises error 1008 with the text ctor 2.
			if (ctable.length != 256) {
				throw new ConversionException(
					1008, "ctor 2");
			}
			// The caller's array is kept, not copied, and becomes the cached decode table for this
			// name.
			this.charTable = ctable;
			this.defaultByte = b0;
			buildTables();
			storeInCache(tableName);

		}
		initBuffers();

		}


	/**
	 * May return instance of TableConverter, if fromCache.
	 */
	public static TableConverter fromCache(String tableName) throws ConversionException {
		// Returns null when the cache does not exist yet or has no entry for the name. Otherwise
		// the name constructor builds the converter, and it takes the cache-hit path.
		if(tableCache == null) return(null);
		Object teobj = tableCache.get(tableName);
		if(teobj == null) return(null);
		TableConverter  tconv = new TableConverter(tableName);	
		return(tconv);
        }


	/**
	 * Load table into instance charTable[] array of 256 chars.
	 */
	private void loadTable(InputStream in, String tableName)
		throws ConversionException
	{
		// The stream must hold exactly 513 bytes: 256 big-endian char pairs, then the default
		// byte. A short stream or any leftover byte raises error 1008. Example: the pair 0x01 0x41
		// sets charTable[i] to 0x0141.
		try
		{
			
			for (int i = 0; i < 256; i++)
			{
    				// Read Unicode from stream.

				int b;
    				if ( (b=in.read()) == -1)
    					throw new IOException();
    				// The first byte is the high byte; multiplying by 256 shifts it into the upper
    				// half of the char.
    				char u = (char) (b * 256);
    				if ( (b=in.read()) == -1)
    					throw new IOException();
				
				u |= (char) b;
				charTable[i] = u;
			}
			int b;
			if ( (b=in.read()) == -1)
    				throw new IOException();
			defaultByte = (byte)b;
			// A 514th byte is an error, so a table with trailing data is rejected.
			if ( (b=in.read()) != -1)
    				throw new IOException();
		}
		catch (IOException exc)
		{
			throw new ConversionException(1008, tableName);
		}
        }


	/**
	 * Builds the encoding tables from instance charTable[].
	 */
        private void buildTables()
	{
		// First pass: fill the low map with the default byte, and count the entries at U+0100 or
		// above so the high arrays can be sized.
		highCount = 0;
		lowByteMap = new byte[256];
		for (int i = 0; i < 256; i++)
		{
				lowByteMap[i] = defaultByte;
				if ((charTable[i] & 0xff00) != 0)
					highCount++;
		}
		highCodes = new byte[highCount];
		highChars = new char[highCount];
		highCount = 0;
		// Second pass: a char below U+0100 maps straight through lowByteMap, and if two byte
		// values decode to the same low char, the later byte value wins. All other chars go into
		// the high arrays in byte order, still unsorted.
		for (int i = 0; i < 256; i++)
		{
				char u = charTable[i];
				if ((u & 0xff00) == 0)
					lowByteMap[u] = (byte)i;
				else
				{
					highChars[highCount] = u;
					highCodes[highCount] = (byte)i;
					highCount++;
				}
		}
		// Sort high character tables
		char[] tChars = new char[highCount];
		// Keep an unsorted copy of the pairs, because sorting highChars alone would separate each
		// char from its byte.
		for (int i = 0; i < highCount; i++)
		{
					tChars[i] = highChars[i];
		}
		byte[] tCodes = new byte[highCount];
		for (int i = 0; i < highCount; i++)
		{
					tCodes[i] = highCodes[i];
		}
		// Sort the chars, then for each original pair find where its char landed and put its byte
		// at that index. Example: pairs (0x0152, 0x8C) and (0x0100, 0xC0) give highChars [0x0100,
		// 0x0152] and highCodes [0xC0, 0x8C].
		java.util.Arrays.sort(highChars);
		for (int i = 0; i < highCount; i++)
		{
					int index = java.util.Arrays.binarySearch(highChars, tChars[i]);
					highCodes[index] = tCodes[i];
		}
	}


  	/**
	 * Store in memory cache any computed table arrays.
	 * Will be restored if this tablename used later.
	 */
	private void storeInCache(Object key)
	{
		
		// Keeps the arrays by reference; restoreState hands these same objects to later instances.
		TableState tableState = new TableState();
		tableState.lowByteMap = lowByteMap;
		tableState.charTable = charTable;
		tableState.highCodes = highCodes;
		tableState.highChars = highChars;
		tableState.highCount = highCount;
		tableState.defaultByte = defaultByte;
		tableCache.put(key, tableState);
	        
    	}


  	/**
	 * Restore computed table arrays for a given table, from
	 * internal memory cache.
	 */
	private void restoreState(TableState tableState)
	{

		lowByteMap = tableState.lowByteMap;
		charTable = tableState.charTable;
		highCodes = tableState.highCodes;
		highChars = tableState.highChars;
		highCount = tableState.highCount;
		defaultByte = tableState.defaultByte;
    	}


	/**
	 * Binary search in the sorted highChars. A char that is not found encodes to defaultByte, so
	 * an unmappable char never raises an error.
	 */
	private byte lookupHighByte(char c) {
		int i = Arrays.binarySearch(highChars, c);
		if (i >= 0)
			return highCodes[i];
		else
			return defaultByte;
	}

	/**
	 * Every byte decodes to exactly one char and every char encodes to exactly one byte, which is
	 * what the three constant answers report.
	 */
	@Override
	public boolean isSingleByte() {
		return true;
	}


	@Override
	public int getMaxBytesPerChar() {
		return 1;
	}


	@Override
	public int getMaxCharsPerByte() {
		return 1;
	}


	/**
	 * Same as {@link #encodeString}, but uses given byte[] and "offset".
	 */
	@Override
    	public int encodeStringInto(String str, byte[] b, int offset) throws ConversionException {
		// Writes exactly str.length() bytes starting at offset, so the caller's array needs that
		// much room past offset. The string is first copied into the shared charBuffer.
		int space = str.length();
		ensureCharCapacity(space);
		str.getChars(0, space, charBuffer, 0);

		for (int i = 0; i < space; i++) {
			char u = charBuffer[i];
			// Below U+0100 the char indexes lowByteMap directly; above that, it goes to the binary
			// search.
			if ((u & 0xff00) == 0) { // low char
				b[offset + i] = lowByteMap[u];
			} else {
				b[offset + i] = lookupHighByte(u);
			}
		}
		return space;
	}


	/**
	 * Encodes this String (unicode chars) to a byte[].
	 */
	@Override
	public byte[] encodeString(String o) throws ConversionException {
		// The returned array is a copy trimmed to the string's length, so later calls do not
		// overwrite it, unlike the buffer that encodeStringToBytes returns.
		if (lengthHolder == null)
			lengthHolder = new int[1];
		return java.util.Arrays.copyOf(encodeStringToBytes(o, lengthHolder), o.length());
	}


	/**
	 * Arg "off" is character offset.
	 * "off" + "len" are relative to chars[], not bytes[].
	 * Encodes chars[] to given bytes[].
	 */
	@Override
	public int encodeCharsInto(char[] chars, int off, int len, byte[] bytes, int bPos) throws ConversionException {
		// off advances through chars while i steps through bytes from bPos. There is one byte per
		// char, so the return value equals len.
		for (int i = 0; i < len; i++) {
			char u = chars[off++];
			if ((u & 0xff00) == 0)
				bytes[bPos + i] = lowByteMap[u];
			else
				bytes[bPos + i] = lookupHighByte(u);
		}
		return len;
	}


	@Override
	public byte[] encodeChars(char[] chars, int off, int len)
		throws ConversionException {
		// Encodes into the shared byteBuffer, then returns a copy of exactly len bytes.
		ensureCapacity(len);
		for (int i = 0; i < len; i++) {
			char u = chars[off++];
			if ((u & 0xff00) == 0)
				byteBuffer[i] = lowByteMap[u];
			else
				byteBuffer[i] = lookupHighByte(u);
		}
		return java.util.Arrays.copyOf(byteBuffer, len);
	}

	/**
	 * Encodes the first len chars into the first len bytes. Both encodeStringToBytes and
	 * convertReader use it.
	 */
	private void encodeCharsTo(char[] chars, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			char u = chars[i];
			if ((u & 0xff00) == 0)
				b[i] = lowByteMap[u];
			else
				b[i] = lookupHighByte(u);
		}
	}

	/**
	 * Treats each input byte as the char with the same value (0 to 255) and replaces it in place
	 * with that char's encoded byte. Example: input byte 0x41 becomes lowByteMap[0x41].
	 */
	private void mapBytes(byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			b[i] = lowByteMap[b[i] & 0xff];
		}
	}

	@Override
	public byte[] encodeStringToBytes(String s, int[] l) throws ConversionException {
		// Returns the shared byteBuffer itself, with its valid length in l[0]. Its contents change
		// on the next encode on this converter.
		int len = s.length();
		ensureCapacity(len);
		s.getChars(0, len, charBuffer, 0);
		encodeCharsTo(charBuffer, byteBuffer, len);
		l[0] = len;
		return byteBuffer;
	}


	@Override
	public void convertStream(InputStream in, int len, OutputStream out)
			throws ConversionException {
		// Copies len bytes from in to out in chunks of at most bufferSize, re-encoding each byte
		// through mapBytes. A stream that ends before len bytes raises END_OF_STREAM. Other I/O
		// errors become a ConversionException with the same message.
		ensureCapacity(bufferSize);
		try {
			while (len > 0) {
				int stride = Math.min(len, bufferSize);
				int count = in.read(byteBuffer, 0, stride);
				if (count == -1)
					throw new ConversionException(
							UtilLocalMessages.END_OF_STREAM);
				mapBytes(byteBuffer, count);
				out.write(byteBuffer, 0, count);
				len -= count;
			}
		} catch (IOException exc) {
			throw ConversionException.fromMessage(exc.getMessage());
		}
	}

    
    @Override
    public void convertReader(Reader reader, int len, OutputStream out)
        throws ConversionException
    {
        // Same chunked loop as convertStream, except that len counts chars read from the reader;
        // each char yields one byte.
        ensureCapacity(bufferSize);
        int stride, count = 0;
        try {
            while (len > 0) {
                stride = Math.min(len, bufferSize);
                count = reader.read(charBuffer, 0, stride);
                if (count == -1)
                    throw new ConversionException(UtilLocalMessages.END_OF_STREAM);
                encodeCharsTo(charBuffer, byteBuffer, count);
                out.write(byteBuffer, 0, count);
                len -= count;
            }
        } catch (IOException exc) {
			        throw ConversionException.fromMessage(exc.getMessage());
		    }
    }


	/**
	 * Decodes count bytes from the start of buffer into array, starting at array index offset.
	 */
	private void writeChars(byte[] buffer, char[] array, int offset, int count) {
		int index = 0;
		// unrolled in blocks of ten, the rest is done one by one
		int remaining = count;
		while (remaining >= 10) {
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
			remaining -= 10;
		}
		// Finishes the last count % 10 bytes, after index has passed every full block.
		while (index < count) {
			array[index + offset] = charTable[buffer[index] & 0xff];
			index++;
		}
	}

	/**
	 * Each input byte becomes its char, written as two bytes with the high byte first, so out
	 * receives 2 * count bytes from dst. Example: a byte whose table char is 0x0141 writes 0x01,
	 * then 0x41.
	 */
	private void decodeToBytes(byte[] in, int offset, int count,
			byte[] out, int dst) {
		count += offset;
		for (int i = offset; i < count; i++) {
			char c = charTable[in[i] & 0xff];
			out[dst++] = (byte) (c >> 8);
			out[dst++] = (byte) c;
		}
	}

	/**
	 * Like decodeAllChars, but reads bytes from offset while still writing chars from index 0.
	 */
	private void decodeOffsetChars(byte[] bytes, int offset, char[] chars,
			int len) {
		int index = 0;
		int remaining = len;
		while (remaining >= 10) {
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
			remaining -= 10;
		}
		while (index < len) {
			chars[index] = charTable[bytes[index + offset] & 0xff];
			index++;
		}
	}

	/**
	 * Decodes len bytes from index 0 into chars from index 0, ten per loop pass, then the
	 * remainder.
	 */
	private void decodeAllChars(byte[] bytes, char[] chars, int len) {
		int index = 0;
		int remaining = len;
		while (remaining >= 10) {
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
			remaining -= 10;
		}
		while (index < len) {
			chars[index] = charTable[bytes[index] & 0xff];
			index++;
		}
	}

	/**
	 * Decodes the given byte[] using the instance charBuffer.
	 */
	@Override
	public String decodeBytes(byte[] buffer, int offset, int count)
			throws ConversionException {
		// A zero count returns EMPTY_STRING without touching the buffers. Otherwise the bytes are
		// decoded into the shared charBuffer, and the new String copies them, so the result does
		// not change with later calls.
		if (count == 0)
			return EMPTY_STRING;
		ensureCapacity(count);
		if (0 == offset)
			decodeAllChars(buffer, charBuffer, count);
		else
			decodeOffsetChars(buffer, offset, charBuffer, count);
		return new String(charBuffer, 0, count);
	}


	/**
	 * Writes each of the bLen bytes from bPos as a two-byte big-endian char into b, starting at
	 * uPos. Returns the number of bytes written, 2 * bLen.
	 */
	public int decode(byte[] bytes, int bPos, int bLen, byte[] b, int uPos)
			throws ConversionException {
		if (0 == bLen)
			return 0;

		int Maskb1 = 32;
		int remaining = bLen;
		while (remaining > 0) {
			char u = charTable[bytes[bPos++] & 0xff];
			b[uPos++] = (byte) (u >> 8);
			b[uPos++] = (byte) (u & 0xff);
			remaining--;
		}
		return 2 * bLen;
	}


	/**
	 * Decodes from the last byte back to the first. The order does not change the result, since
	 * each char depends only on its own byte. Returns count, the number of chars written.
	 */
	@Override
	public int decodeBytesInto(byte[] buffer, int offset, int count, char[] array,
		int arrayOffset) throws ConversionException {
		if (0 == count) return 0;
		char[] chars = charTable;
		int i = count;
		if (0 == arrayOffset) {
			while (i-- > 0)
				array[i] = chars[buffer[offset + i] & 0xff];
		} else {
			while (i-- > 0)
				array[arrayOffset + i] = chars[buffer[offset + i] & 0xff];
		}
		return count;
	}


	/**
	 * Writes into array from index 0 whatever the offset into buffer, so array needs at least
	 * count slots.
	 */
	public int decodeCharsInto(byte[] buffer, int offset, int count, char[] array)
		throws ConversionException {
		if (0 == count) return 0;
		if (0 == offset)
			decodeAllChars(buffer, array, count);
		else
			decodeOffsetChars(buffer, offset, array, count);
		return count;
	}

    
	/** 
	 * Decodes bytes from given byte[] into charBuffer, padded with spaces
	 * up to a given field length.
	 */
	@Override
	public String decodeBytesPadded(byte[] bytes, int offset, int dataLength, int fieldLength)
		throws ConversionException {
		// The buffer is sized to the larger of the two lengths so that the padding fits. Example:
		// dataLength 3 with fieldLength 5 gives the three decoded chars plus two spaces. If
		// fieldLength is below dataLength, only the first fieldLength chars are returned.
		ensureCapacity(Math.max(dataLength, fieldLength));
		if (0 == offset)
			decodeAllChars(bytes, charBuffer, dataLength);
		else
			decodeOffsetChars(bytes, offset, charBuffer, dataLength);
		for (int i = dataLength; i < fieldLength; i++) {
			charBuffer[i] = ' ';
		}
	    	return new String(charBuffer, 0, fieldLength);
	}


	/**
	 * Set by the synchronized factory methods just before the anonymous reader or stream copies it
	 * into its own field during construction.
	 */
	private InputStream _in;


	@Override
	public synchronized Reader newDecodingReader(final InputStream in) throws ConversionException {
		_in = in;
		// Each byte read decodes to exactly one char, so the number of chars returned equals the
		// number of bytes read.
		return new Reader() {
			private InputStream in = _in;
			private int length;
			private byte[] bytes;
			@Override
			public int read() throws IOException {
				// End of stream gives -1; any other byte is returned as its table char.
				int b = in.read();
				if (b == -1)
					return -1;
				else
					return charTable[b & 255];
			}
			@Override
			public int read(char[] chars, int offset, int count) throws IOException {
				// A private byte array holds the raw bytes before decoding. It grows to the
				// largest count requested so far.
				if (bytes == null || bytes.length < count) {
					bytes = new byte[count];
				}
				int read = in.read(bytes, 0, count);
				// Zero or -1 from the stream is passed through unchanged.
				if (read <= 0)
					return read;
				writeChars(bytes, chars, offset, read);
				return read;
			}
			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}


	/**
	 * Returns a stream that yields each decoded char as two bytes,
	 * high byte first.
	 */
	@Override
	public synchronized InputStream newSwappedStream(final InputStream in, final int bufferLength)
		throws ConversionException {
		_in = in;
		return new InputStream() {
			private InputStream in = _in;
			@Override
			public int read() throws IOException {
				throw new IOException("Single byte reads are not supported by this InputStream derivative");
			}

			@Override
			public int read(byte[] bytes, int offset, int count) throws IOException {
				// Rounds count down to an even number, since each char takes two bytes; a count of
				// 1 returns 0 without reading. Example: count 7 becomes 6, and 3 raw bytes are
				// read.
				int finalCount = count & 0xfffffffe;
				if (finalCount == 0)
					return 0;
				count = finalCount >> 1;
				// raw bytes are read into the tail of the requested range and expanded towards the front
				int srcPos = offset + count;
				// This reads from the captured in, so a later call on this converter does not
				// switch the source of streams that already exist.
				int result = in.read(bytes, srcPos, count);
				if (result <= 0)
					return result;
				// Expanding front to back within one array works because the pair for raw byte k
				// never goes past that byte's own position, and decodeToBytes reads each byte
				// before writing. Example: offset 0 and 3 raw bytes at 3..5 become pairs at 0..5.
				// The return value is twice the number of bytes actually read.
				decodeToBytes(bytes, srcPos, count, bytes, offset);
				return 2 * result;
			}

			@Override
			public void close() throws IOException {
				in.close();
			}
		};
	}


	/**
	 * Builds a decoder from this converter's decode table.
	 */
	@Override
	protected ByteDecoder createDecodeContext()
		throws ConversionException {
		return new ByteToCharTable(charTable);
	}


	/**
	 * Builds an encoder from the same low map, sorted high arrays and default byte that the encode
	 * methods here use.
	 */
	@Override
	protected CharToByteCoder createEncodeContext()
		throws ConversionException {
		return new CharToByteTable(lowByteMap, highCodes, highChars, defaultByte);
	}


	/**
	 * Snapshot of the built tables, kept in the static cache under a table name. restoreState
	 * copies its references back into a converter.
	 */
	private class TableState {
		byte[] highCodes;
		char[] highChars;
		int highCount;
		byte defaultByte;
		byte[] lowByteMap;
		char[] charTable;
	}

}
