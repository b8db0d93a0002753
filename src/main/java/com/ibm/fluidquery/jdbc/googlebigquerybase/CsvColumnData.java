/*
 * Holds the current value of each column of a row and converts it on request into Java values.
 * Each column's value sits in one of three modes: a slice of a caller's char array, a copy in a
 * growable char buffer once further pieces are appended, or a file name whose file is opened and
 * read on demand. Callers build a value with reset, setChars, appendChars, setNull, truncate or
 * makeString, then read it through the typed getters, readChars or readBytes, which branch on the
 * mode. All per-column state lives in parallel arrays sized once by init, and errors are built
 * through the connection's exception factory.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.FileUtil;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.SQLException;

class CsvColumnData {
	private static String footprint = "$Revision$";
	
	/**
	 * Storage modes kept per column in modes; MODE_NULL_ARRAY reads the charArrays/offsets/lengths
	 * slice, MODE_BUFFER reads buffers from index 0, and MODE_FILE reads the file named in
	 * fileNames under directory.
	 */
	public static int MODE_NULL_ARRAY		= 0;
	public static int MODE_BUFFER			= 1;
	public static int MODE_FILE				= 2;
	
	// metadata values

	public int[]				modes;

	String				name;
	int					precision;
	int					scale;
	int					displaySize;
	int					nullable;
	boolean				caseSensitive;
	/**
	 * Internal type code in the 0 to 42 range produced by toTypeCode; getObject and isLong branch
	 * on it, and it is shared by every column of this instance.
	 */
	int					type;
	/**
	 * Compared against java.sql.Types codes in openFile, where only CHAR, VARCHAR and BINARY get a
	 * character reader over the file.
	 */
	int					textType;
	String				description;

	/**
	 * Passed through XmlResultSet.toJavaCharset to pick the charset of the reader opened over a
	 * file value.
	 */
	String				encoding;

	String				format;
	
	// value storage
	
	int					columnCount;
	/**
	 * A true entry makes appendChars and moveToBuffer ignore data, and makes the getters and read
	 * methods throw instead of reading.
	 */
	boolean[]			nulls;
	/**
	 * In MODE_FILE holds the name relative to directory; reset treats a non-null entry as a sign
	 * that a file may be open and closes it.
	 */
	protected String[]		fileNames;
	/**
	 * The three arrays below work together: the FileInputStream is built on the RandomAccessFile's
	 * descriptor, so both share one file position and a seek on the random file moves the stream
	 * as well.
	 */
	protected RandomAccessFile[]	randomFiles;
	protected FileDescriptor[]		fileDescriptors;
	protected FileInputStream[]		fileStreams;
	protected BufferedReader[]		readers;
	/**
	 * Together with charArrays these describe the MODE_NULL_ARRAY slice: lengths chars starting at
	 * offsets in charArrays.
	 */
	protected int[]					offsets;
	protected int[]					lengths;
	/**
	 * Holds references to the caller's arrays, not copies, so a slice stays valid only while the
	 * caller leaves that array unchanged or until moveToBuffer copies it.
	 */
	private char[][]				charArrays;
	private GrowableCharBuffer[]	buffers;

	protected String			directory;
	/**
	 * Count of characters already consumed through the reader in MODE_FILE; readChars reads
	 * sequentially only when the requested position equals this value.
	 */
	protected long[]			filePositions;
	BaseConnection connection;
	boolean closed;
	
	/**
	 * Allocates every per-column array with columnCount entries, so valid column indexes run from
	 * 0 to columnCount - 1; any earlier state is dropped.
	 */
	void init(int columnCount) {
		this.columnCount = columnCount;
		
		this.modes = new int[ columnCount ];
		this.nulls = new boolean[ columnCount ];
		this.fileNames = new String[ columnCount ];
		this.randomFiles = new RandomAccessFile[ columnCount ];
		this.fileDescriptors = new FileDescriptor[ columnCount ];
		this.fileStreams = new FileInputStream[ columnCount ];
		this.readers = new BufferedReader[ columnCount ];
		
		this.offsets = new int[ columnCount ];
		this.lengths = new int[ columnCount ];
		this.charArrays = new char[ columnCount ][];
		this.buffers = new GrowableCharBuffer[ columnCount ];
		
		this.filePositions = new long[ columnCount ];
	}

	CsvColumnData(String directory, BaseConnection connection, int columnCount) {
		this.directory = directory;
		this.connection = connection;
		this.closed = false;
		this.init(columnCount);
	}
	
	/**
	 * Builds a single-column instance and leaves directory and connection unset.
	 */
	CsvColumnData() {
		this.init(1);
	}
	
	Object getCharArray(int columnIndexZb) {
		return this.charArrays[ columnIndexZb ];
	}

	void clearCharArray(int columnIndexZb) {
		this.charArrays[ columnIndexZb ] = null;
	}
	
	Object getBuffer(int columnIndexZb) {
		return this.buffers[ columnIndexZb ];
	}

	void clearBuffer(int columnIndexZb) {
		this.buffers[ columnIndexZb ] = null;
	}
	
	/**
	 * Requires a buffer to exist for the column.
	 */
	void closeBuffer(int columnIndexZb) {
		this.buffers[ columnIndexZb ].close();
	}
	
	/**
	 * Prepares a column for a new value: mode back to the slice mode, not null, empty slice.
	 */
	void reset( int columnIndexZb ) {
		
		this.modes[ columnIndexZb ] = MODE_NULL_ARRAY;
		
		// The buffer is cleared but kept, so later rows reuse its storage instead of allocating
		// again.
		if( this.buffers[ columnIndexZb ] != null ) {
			this.buffers[ columnIndexZb ].clear();
		}
		this.charArrays[ columnIndexZb ] = null;
		this.offsets[ columnIndexZb ] = 0;
		this.lengths[ columnIndexZb ] = 0;
		this.nulls[ columnIndexZb ] = false;
		// Only a column that took a file name can hold open files, so closing is tied to fileNames
		// being set.
		if( this.fileNames[ columnIndexZb ] != null ) {
			this.closeFile( columnIndexZb );
			this.fileNames[ columnIndexZb ] = null;
		}
	}

	/**
	 * Copies a pending slice into the column's buffer and switches to MODE_BUFFER; it does nothing
	 * for null columns and for any mode other than MODE_NULL_ARRAY, so calling it twice is
	 * harmless.
	 */
	void moveToBuffer(int columnIndexZb) throws SQLException {

		if( this.nulls[ columnIndexZb ] ) {
			return;
		}
		
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			// The buffer is created once, with the current slice length as its argument, and then
			// kept across rows.
			if( this.buffers[ columnIndexZb ] == null ) {
				this.buffers[ columnIndexZb ] = new GrowableCharBuffer( this.lengths[ columnIndexZb ] );
			}
			this.buffers[ columnIndexZb ].append(
					this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
			
			this.modes[ columnIndexZb ] = MODE_BUFFER;
			// Dropping the slice fields afterwards keeps the caller's array from being read again
			// in this mode.
			this.charArrays[ columnIndexZb ] = null;
			this.offsets[ columnIndexZb ] = 0;
			this.lengths[ columnIndexZb ] = 0;
		}
	}
	
	/**
	 * Appending always goes through the buffer: any pending slice is copied first so the new chars
	 * land after it, for example a slice "ab" followed by "cd" gives a buffer holding "abcd".
	 */
	void appendChars(int columnIndexZb, char[] chars, int offset, int length) throws SQLException {

		if( this.nulls[ columnIndexZb ] ) {
			return;
		}
		
		this.moveToBuffer( columnIndexZb );
		this.buffers[ columnIndexZb ].append( chars, offset, length );
	}

	void appendBytesUnsupported(int columnIndexZb, byte[] buf, int offset, int length) throws SQLException {
		throw new SQLException("This method should only be called by an instance of BaseCsvColumnBinary.");
	}

	/**
	 * Sets the value, or extends it when one is already present.
	 */
	void setChars(int columnIndexZb, char[] chars, int offset, int length) throws SQLException {

		// Only the first piece of a value is stored by reference with no copy; a second call finds
		// lengths non-zero (or MODE_BUFFER) and appends through the buffer instead.
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY && this.lengths[ columnIndexZb ] == 0 ) {
			this.charArrays[ columnIndexZb ] = chars;
			this.offsets[ columnIndexZb ] = offset;
			this.lengths[ columnIndexZb ] = length;
		}
		else {
			this.appendChars( columnIndexZb, chars, offset, length );
		}
	}

	void setBytesUnsupported(int columnIndexZb, byte[] buf, int offset, int length) throws SQLException {
		throw new SQLException("This method should only be called by an instance of BaseCsvColumnBinary.");
	}

	/**
	 * Takes the chars at offset and length within the current value as a file name and switches
	 * the column to MODE_FILE. Offset counts from the start of the value: in slice mode it is
	 * added to offsets, in buffer mode it indexes the buffer directly; for a slice at offsets 10,
	 * offset 2 and length 5 read chars 12 to 16.
	 */
	void makeString(int columnIndexZb, int offset, int length) throws SQLException {
		
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			this.fileNames[ columnIndexZb ] = new String( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ] + offset, length );
		} else {
			this.fileNames[ columnIndexZb ] = new String( this.buffers[ columnIndexZb ].getChars(), offset, length );
		}
		
		this.modes[ columnIndexZb ] = MODE_FILE;
	}
	
	/**
	 * Drops amountToTruncate chars from the end of the value; with length 8 and amount 2 the value
	 * keeps its first 6 chars.
	 */
	void truncate(int columnIndexZb, int amountToTruncate ) {

		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			this.lengths[ columnIndexZb ] = this.lengths[ columnIndexZb ] - amountToTruncate;
		} else {
			this.buffers[ columnIndexZb ].setLength( this.buffers[ columnIndexZb ].getLength() - amountToTruncate );
		}
	}
	
	/**
	 * True for the type codes 22, 2, 5, 41 and 42 listed in the comment below.
	 */
	boolean isLong() {
		// LONGVARBINARY, LONGVARCHAR, UNICODE_LONGVARCHAR, XML_TEXT, XML_BINARY
		return (this.type == 22
				|| this.type == 2
				|| this.type == 5
				|| this.type == 41
				|| this.type == 42 ) ;
	}
	
	// value retrieval
	
	boolean isNull(int columnIndexZb) {
		return this.nulls[ columnIndexZb ];
	}
	
	void setNull(int columnIndexZb, boolean isNull) {
		this.nulls[ columnIndexZb ] = isNull;
	}
	
	/**
	 * Opens the column's file read-only and attaches a FileInputStream to the same descriptor,
	 * then for character text types wraps it in a BufferedReader with the column's encoding.
	 */
	protected void openFile(int columnIndexZb) throws SQLException {
		String fullname = this.directory + File.separator + this.fileNames[ columnIndexZb ];
		
		try {
			this.randomFiles[ columnIndexZb ] = FileUtil.openRandomAccessFile( fullname, "r" );
			this.fileDescriptors[ columnIndexZb ] = this.randomFiles[ columnIndexZb ].getFD();
			this.fileStreams[ columnIndexZb ] = new FileInputStream( this.fileDescriptors[ columnIndexZb ] );
		}
		catch( IOException e ) {
			// The full path is passed as the exception argument.
			throw this.connection.getExceptions().createExceptionWithArgsOnly(6163, new String[] { fullname } );
		}
		
		// For other text types readers stays null, so readChars would find no reader to use while
		// readBytes works on fileStreams.
		if( this.textType == java.sql.Types.CHAR || this.textType == java.sql.Types.VARCHAR || this.textType == java.sql.Types.BINARY ) { 
			try {
				String javaEncoding = XmlResultSet.toJavaCharset( this.encoding );
				
				this.readers[ columnIndexZb ] = new BufferedReader( new InputStreamReader( this.fileStreams[ columnIndexZb ], javaEncoding ) );
			} catch (Exception e) {
				throw this.connection.getExceptions().mapException(e);
			}
		}
		// A fresh file starts reading at character 0, which matches the next sequential readChars
		// call.
		this.filePositions[ columnIndexZb ] = 0;
	}
	
	/**
	 * Closes whatever openFile created; IOExceptions are swallowed so reset can always proceed.
	 */
	protected void closeFile(int columnIndexZb) {
		
		try {
			if( this.randomFiles[ columnIndexZb ] != null ) {
				this.randomFiles[ columnIndexZb ].close();
				this.randomFiles[ columnIndexZb ] = null;
			}
			// Closing the reader also closes the stream it wraps, so the stream is closed directly
			// only when no reader was made.
			if( this.readers[ columnIndexZb ] != null ) {
				this.readers[ columnIndexZb ].close();
			} else if( this.fileStreams[ columnIndexZb ] != null ) {
				this.fileStreams[ columnIndexZb ].close();
			}
		} 
		catch (IOException e) {
			/* no op, not much we can do here */
		}
		this.readers[ columnIndexZb ] = null;
		this.fileStreams[ columnIndexZb ] = null;
	}
	
	/**
	 * Returns null for SQL NULL and for type codes not listed.
	 */
	Object getObject(int columnIndexZb ) throws SQLException {

		// SQL NULL is checked before the type switch, so no typed getter is reached for a null
		// value.
		if( this.nulls[ columnIndexZb ] ) { 
			return null;
		}
		
		byte[] bytes;
		int length;
		
		switch( this.type ) {
		case 0:		// CHAR
		case 1:		// VARCHAR
		case 2:		// LONGVARCHAR
		case 3:		// UNICODE_CHAR
		case 4:		// UNICODE_VARCHAR
		case 5:		// UNICODE_LONGVARCHAR
		case 40:	// GUID
		case 41:	// XML_TEXT
			return this.getString( columnIndexZb );
		case 6:		// DECIMAL
			return this.getBigDecimal( columnIndexZb );
		case 7:		// BIT
			return new Boolean( this.getBoolean( columnIndexZb ) );
		case 8:		// TINYINT
			return new Byte( this.getTinyInt( columnIndexZb ) );
		case 9:		// SMALLINT
			return new Short( this.getShort( columnIndexZb ) );
		case 10:	// INTEGER
			return new Integer( this.getInt( columnIndexZb ) );
		case 11:	// BIGINT
			return new Long( this.getLong( columnIndexZb ) );
		case 12:	// UNSIGNED_TINYINT
			return new Byte( this.getUnsignedByte( columnIndexZb ) );
		case 13:	// UNSIGNED_SMALLINT
			return new Short( this.getUnsignedShort( columnIndexZb ) );
		case 14:	// UNSIGNED_INTEGER
			return new Integer( this.getUnsignedInt( columnIndexZb ) );
		case 15:	// UNSIGNED_BIGINT
			return new Long( this.getUnsignedLong( columnIndexZb ) );
		case 16:	// DECFLOAT_16
		case 17:	// DECFLOAT_34
			return new Double( this.getDouble( columnIndexZb ) );
		case 18:	// SINGLE_PRECISION
			return new Float( this.getFloat( columnIndexZb ) );
		case 19:	// DOUBLE_PRECISION
			return new Double( this.getDouble( columnIndexZb ) );
		case 20:	// BINARY
		case 21:	// VARBINARY
		case 22:	// LONGVARBINARY
		case 42:	// XML_BINARY
			// A null buffer asks readBytes for the total byte length only; the array is then sized
			// to it and filled from position 0.
			length = (int)this.readBytes( columnIndexZb, 0, null, 0, 0 );
			bytes = new byte[ length ];
			this.readBytes( columnIndexZb, 0, bytes, 0, length );
			return bytes;
		case 23:	// DATE
		case 24:	// TIME
		case 25:	// DATETIME
		case 26:	// DATETIME_WITH_TZ
		case 27:	// INTERVAL_MONTH
		case 28:	// INTERVAL_YEAR
		case 29:	// INTERVAL_YEAR_TO_MONTH
		case 30:	// INTERVAL_DAY
		case 31:	// INTERVAL_HOUR
		case 32:	// INTERVAL_MINUTE
		case 33:	// INTERVAL_SECOND
		case 34:	// INTERVAL_DAY_TO_HOUR
		case 35:	// INTERVAL_DAY_TO_MINUTE
		case 36:	// INTERVAL_DAY_TO_SECOND
		case 37:	// INTERVAL_HOUR_TO_MINUTE
		case 38:	// INTERVAL_HOUR_TO_SECOND
		case 39:	// INTERVAL_MINUTE_TO_SECOND
			// Every date, time and interval code is returned as the TimestampValue from getStream.
			return this.getStream( columnIndexZb );
		}
		
		return null;
	}
	
	/**
	 * Copies up to length chars starting at position into buffer and returns the count copied; a
	 * null buffer only asks for the total length. A file value opens its file on first use.
	 */
	long readChars(int columnIndexZb, long position, char[] buffer, int offset, int length) throws SQLException {

		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		// A file is opened lazily only while no reader exists, so repeated calls keep reading from
		// the same reader.
		if( this.modes[ columnIndexZb ] == MODE_FILE && this.readers[ columnIndexZb ] == null ) {
			this.openFile( columnIndexZb );
		}
		
		// With a null buffer the call only reports the length in characters. For MODE_FILE the
		// file is read in full and its length in characters is returned.
		if( buffer == null ) {
			if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
				return this.lengths[ columnIndexZb ];
			} else if( this.modes[ columnIndexZb ] == MODE_BUFFER ) {
				return this.buffers[ columnIndexZb ].getLength();
			} else { // MODE_FILE
				return this.getString( columnIndexZb ).length();
			}
		}
		
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			if( position > this.lengths[ columnIndexZb ] ) {
				throw this.connection.getExceptions().createException(6157);
			}
			// The request is clipped to the chars that remain; with 10 chars, position 7 and
			// length 5 it copies 3, and position 10 copies 0 without an exception.
			if( length > this.lengths[ columnIndexZb ] - (int)position ) {
				length = this.lengths[ columnIndexZb ] - (int)position;
			}
			System.arraycopy(
					this.charArrays[ columnIndexZb ], (int)position + this.offsets[ columnIndexZb ],
					buffer, offset, length );
		} else if( this.modes[ columnIndexZb ] == MODE_BUFFER ) {
			if( position > this.buffers[ columnIndexZb ].getLength() ) {
				throw this.connection.getExceptions().createException(6157);
			}
			if( length > this.buffers[ columnIndexZb ].getLength() - (int)position ) {
				length = this.buffers[ columnIndexZb ].getLength() - (int)position;
			}
			System.arraycopy(
					this.buffers[ columnIndexZb ].getChars(), (int)position, buffer, offset, length );
		} else {  // MODE_FILE
			
			// Reads from the reader stay sequential only while the requested position matches
			// filePositions. Any other position reads the whole file again and copies the
			// requested range from its content.
			if( this.filePositions[ columnIndexZb ] == position ) {
				try {
					// Reader.read can return fewer chars than requested, and that smaller count is
					// what this method returns.
					length = this.readers[ columnIndexZb ].read( buffer, offset, length );
				} catch (IOException e) {
					throw new SQLException( e.getMessage() );
				}
				// At end of stream -1 becomes 0 and filePositions stays unchanged.
				if( length == -1 ) {
					// end of stream
					length = 0;
				}
				else {
					this.filePositions[ columnIndexZb ] += length;
				}
			}
			else {
				// move file position to start, that's easiest
				this.closeFile( columnIndexZb );
				// Reopening is followed by getString, which closes and reopens again and reads the
				// whole content. It leaves filePositions at the full length, so the next call
				// continues sequentially only when it asks for that position.
				this.openFile( columnIndexZb);
				String content = this.getString( columnIndexZb );
				
				if( position > content.length() ) {
					throw this.connection.getExceptions().createException(6157);
				}
				if( length > content.length() - (int)position ) {
					length = content.length() - (int)position;
				}
				content.getChars( (int)position, (int)position + length, buffer, offset );
			}
		}

		return length;
	}

	/**
	 * Returns binary data as bytes. A slice or buffer holds hex text with two chars per byte,
	 * while a file value is read as raw bytes through the shared descriptor. A null buffer asks
	 * only for the total byte length.
	 */
	long readBytes(int columnIndexZb, long position, byte[] buffer, int offset, int length) throws SQLException {

		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		// Here a file value is opened when the stream, not the reader, is missing, since binary
		// reads never use the reader.
		if( this.modes[ columnIndexZb ] == MODE_FILE && this.fileStreams[ columnIndexZb ] == null ) {
			this.openFile( columnIndexZb );
		}
		
		if( buffer == null ) {
			if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
				boolean odd = BinaryConverter.hasHexPrefix( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
				// Two hex chars make one byte, and a prefix found by hasHexPrefix costs two chars;
				// 6 chars with the prefix give 6/2 - 1 = 2 bytes.
				return this.lengths[ columnIndexZb ]/2 - (odd ? 1 : 0);
			} else if( this.modes[ columnIndexZb ] == MODE_BUFFER ) {
				boolean odd = BinaryConverter.hasHexPrefix( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
				return this.buffers[ columnIndexZb ].getLength()/2 - (odd ? 1 : 0);
			} else { // MODE_FILE
				try {
					// For a file the byte length is the file size from the random access file.
					return this.randomFiles[ columnIndexZb ].length();
				} catch (IOException e) {
					throw this.connection.getExceptions().mapException(e);
				}
			}
		}
		
		boolean odd;
		int length2;
		
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			odd = BinaryConverter.hasHexPrefix( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
			length2 = this.lengths[ columnIndexZb ]/2 - (odd ? 1 : 0);
			if( position > length2 ) {
				throw this.connection.getExceptions().createException(6157);
			}
			if( length > length2 - (int)position ) {
				length = length2 - (int)position;
			}
			// The hex start skips the two-char prefix when present: with the prefix, position 1
			// starts at char offsets + 1*2 + 2 = offsets + 4 and converts length*2 chars.
			BinaryConverter.hexToBytes(
					this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ] + ((int)position*2 + (odd ? 2 : 0)), length*2,
					buffer, offset );
		} else if( this.modes[ columnIndexZb ] == MODE_BUFFER ) {
			odd = BinaryConverter.hasHexPrefix( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
			length2 = this.buffers[ columnIndexZb ].getLength()/2 - (odd ? 1 : 0);
			if( position > length2 ) {
				throw this.connection.getExceptions().createException(6157);
			}
			if( length > length2 - (int)position ) {
				length = length2 - (int)position;
			}
			BinaryConverter.hexToBytes(
					this.buffers[ columnIndexZb ].getChars(), (int)position*2 + (odd ? 2 : 0), length*2,
					buffer, offset );
		} else {  // MODE_FILE
			
			try {
				long length3 = this.randomFiles[ columnIndexZb ].length();
				if( position > length3 ) {
					throw this.connection.getExceptions().createException(6157);
				}
				if( length > length3 - position ) {
					length = (int)(length3 - position);
				}
				
				// Because the stream shares the random file's descriptor, seeking the random file
				// moves where the stream reads; the seek is skipped when the pointer already
				// matches.
				if( this.randomFiles[ columnIndexZb ].getFilePointer() == position ) {
					length = this.fileStreams[ columnIndexZb ].read( buffer, offset, length );
				} else {
					this.randomFiles[ columnIndexZb ].seek( position );
					// A stream read may return fewer bytes than asked, or -1 at end of file, and
					// that value is returned as is.
					length = this.fileStreams[ columnIndexZb ].read( buffer, offset, length );
				}
			} catch (IOException e) {
				throw this.connection.getExceptions().mapException( e );
			}
		}

		return length;
	}
	
	long readBinaryUnsupported(int columnIndexZb, long pos, byte[] buff, int offset, int len) throws SQLException {
		throw new SQLException( "This method should only be called by an instance of BaseCsvColumnBinary." );
	}

	/**
	 * Builds the whole value as a String; a file value is always read again from the beginning,
	 * because the reader is closed and reopened first.
	 */
	String getString(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_FILE ) {
			this.closeFile( columnIndexZb );
			this.openFile( columnIndexZb );
		}
		
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return new String( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else if( this.modes[ columnIndexZb ] == MODE_BUFFER ) {
			return new String( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		} else { // MODE_FILE
			// Reads the whole file through the reader in 1024-character chunks until end of
			// stream, starting from the beginning of the file.
			StringBuilder ret = new StringBuilder();
			boolean stop = false;
			int amountRead;
			char[] buffer = new char[ 1024 ];
			
			while( !stop ) {
				try {
					// Reads in 1024-char chunks until end of stream, so large files are collected
					// piece by piece into the builder.
					amountRead = this.readers[ columnIndexZb ].read( buffer, 0, buffer.length );
				} catch( IOException e ) {
					throw this.connection.exceptions.mapException( e );
				}
				if( amountRead == -1 ) {
					stop = true;
				} else {
					ret.append( buffer, 0, amountRead );
				}
			}
			// Leaves the reader at the end and records the char count, so a readChars call at that
			// position continues sequentially and gets 0.
			this.filePositions[ columnIndexZb ] = ret.length();
			return ret.toString();
		}
	}

	/**
	 * Like the other typed getters below, it throws for a null value and otherwise hands the
	 * slice, or the buffer from index 0, to the matching BinaryConverter method.
	 */
	BigDecimal getBigDecimal(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toBigDecimal( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toBigDecimal( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	double getDouble(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toDouble( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toDouble( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	float getFloat(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toFloat( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toFloat( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	long getLong(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toLong( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toLong( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	long getUnsignedLong(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toUnsignedLong( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toUnsignedLong( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	int getInt(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toInt( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toInt( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	int getUnsignedInt(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toUnsignedInt( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toUnsignedInt( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	short getShort(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toShort( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toShort( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	short getUnsignedShort(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toUnsignedShort( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toUnsignedShort( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	byte getTinyInt(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toTinyInt( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toTinyInt( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	/**
	 * Delegates to getByte, so the same conversion as a signed byte applies.
	 */
	byte getUnsignedByte(int columnIndexZb) throws SQLException {
		return this.getByte( columnIndexZb );
	}
	
	/**
	 * Converts through the same byte conversion and treats any non-zero value as true, so a value
	 * of 0 gives false.
	 */
	boolean getBoolean(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toByte( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] ) != 0;
		} else {
			return BinaryConverter.toByte( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() ) != 0;
		}
	}
	
	/**
	 * Used by getObject for all date, time and interval type codes.
	 */
	TimestampValue getStream(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toTimestampValue( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toTimestampValue( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	byte getByte(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			return BinaryConverter.toByte( this.charArrays[ columnIndexZb ], this.offsets[ columnIndexZb ], this.lengths[ columnIndexZb ] );
		} else {
			return BinaryConverter.toByte( this.buffers[ columnIndexZb ].getChars(), 0, this.buffers[ columnIndexZb ].getLength() );
		}
	}
	
	char getChar(int columnIndexZb) throws SQLException {
		if( this.nulls[ columnIndexZb ] ) {
			throw this.connection.getExceptions().createException(6156);
		}
		// this is a bit of cheat
		if( this.modes[ columnIndexZb ] == MODE_NULL_ARRAY ) {
			// Returns the first char of the value only, taken straight from the slice or from
			// buffer index 0.
			return this.charArrays[ columnIndexZb ][ this.offsets[ columnIndexZb ] ];
		} else {
			return this.buffers[ columnIndexZb ].getChars()[ 0 ];
		}
	}
	
	// maps a type name to the internal type code
	static int toTypeCode(String typeString ) {
		
		// Upper-casing makes the match case-insensitive, so "varchar" and "VarChar" both give 1.
		String temp = typeString.toUpperCase();
		int typeCode;
		
		if( temp.equals( "CHAR" ) ) {
			typeCode = 0;
		} else if( temp.equals( "VARCHAR" ) ) {
			typeCode = 1;
		} else if( temp.equals( "LONGVARCHAR" ) ) {
			typeCode = 2;
		} else if( temp.equals( "UNICODE_CHAR" ) ) {
			typeCode = 3;
		} else if( temp.equals( "UNICODE_VARCHAR" ) ) {
			typeCode = 4;
		} else if( temp.equals( "UNICODE_LONGVARCHAR" ) ) {
			typeCode = 5;
		} else if( temp.equals( "DECIMAL" ) ) {
			typeCode = 6;
		} else if( temp.equals( "BIT" ) ) {
			typeCode = 7;
		} else if( temp.equals( "TINYINT" ) ) {
			typeCode = 8;
		} else if( temp.equals( "SMALLINT" ) ) {
			typeCode = 9;
		} else if( temp.equals( "INTEGER" ) ) {
			typeCode = 10;
		} else if( temp.equals( "BIGINT" ) ) {
			typeCode = 11;
		} else if( temp.equals( "UNSIGNED_TINYINT" ) ) {
			typeCode = 12;
		} else if( temp.equals( "UNSIGNED_SMALLINT" ) ) {
			typeCode = 13;
		} else if( temp.equals( "UNSIGNED_INTEGER" ) ) {
			typeCode = 14;
		} else if( temp.equals( "UNSIGNED_BIGINT" ) ) {
			typeCode = 15;
		} else if( temp.equals( "DECFLOAT_16" ) ) {
			typeCode = 16;
		} else if( temp.equals( "DECFLOAT_34" ) ) {
			typeCode = 17;
		} else if( temp.equals( "SINGLE_PRECISION" ) ) {
			typeCode = 18;
		} else if( temp.equals( "DOUBLE_PRECISION" ) ) {
			typeCode = 19;
		} else if( temp.equals( "BINARY" ) ) {
			typeCode = 20;
		} else if( temp.equals( "VARBINARY" ) ) {
			typeCode = 21;
		} else if( temp.equals( "LONGVARBINARY" ) ) {
			typeCode = 22;
		} else if( temp.equals( "DATE" ) ) {
			typeCode = 23;
		} else if( temp.equals( "TIME" ) ) {
			typeCode = 24;
		} else if( temp.equals( "DATETIME" ) ) {
			typeCode = 25;
		} else if( temp.equals( "DATETIME_WITH_TZ" ) ) {
			typeCode = 26;
		} else if( temp.equals( "INTERVAL_MONTH" ) ) {
			typeCode = 27;
		} else if( temp.equals( "INTERVAL_YEAR" ) ) {
			typeCode = 28;
		} else if( temp.equals( "INTERVAL_YEAR_TO_MONTH" ) ) {
			typeCode = 29;
		} else if( temp.equals( "INTERVAL_DAY" ) ) {
			typeCode = 30;
		} else if( temp.equals( "INTERVAL_HOUR" ) ) {
			typeCode = 31;
		} else if( temp.equals( "INTERVAL_MINUTE" ) ) {
			typeCode = 32;
		} else if( temp.equals( "INTERVAL_SECOND" ) ) {
			typeCode = 33;
		} else if( temp.equals( "INTERVAL_DAY_TO_HOUR" ) ) {
			typeCode = 34;
		} else if( temp.equals( "INTERVAL_DAY_TO_MINUTE" ) ) {
			typeCode = 35;
		} else if( temp.equals( "INTERVAL_DAY_TO_SECOND" ) ) {
			typeCode = 36;
		} else if( temp.equals( "INTERVAL_HOUR_TO_MINUTE" ) ) {
			typeCode = 37;
		} else if( temp.equals( "INTERVAL_HOUR_TO_SECOND" ) ) {
			typeCode = 38;
		} else if( temp.equals( "INTERVAL_MINUTE_TO_SECOND" ) ) {
			typeCode = 39;
		} else if( temp.equals( "GUID" ) ) {
			typeCode = 40;
		} else if( temp.equals( "XML_TEXT" ) ) {
			typeCode = 41;
		} else if( temp.equals( "XML_BINARY" ) ) {
			typeCode = 42;
		} else {
			// Unknown names fall back to 0, the same code as CHAR.
			typeCode = 0;
		}

		return typeCode;
	}
	
	/**
	 * Maps the internal type code to a java.sql.Types constant; several internal codes share one
	 * JDBC type.
	 */
	static int toJdbcType( int iceType ) {
		int jdbcType;
		
		switch( iceType ) {
		
		case 0:		// CHAR
		case 1:		// VARCHAR
		case 2:		// LONGVARCHAR
		case 3:		// UNICODE_CHAR
		case 4:		// UNICODE_VARCHAR
		case 5:		// UNICODE_LONGVARCHAR
		// DATETIME_WITH_TZ is reported as CHAR, unlike DATE, TIME and DATETIME, which get their
		// own JDBC types below.
		case 26:	// DATETIME_WITH_TZ
		case 41:	// XML_TEXT
			jdbcType = java.sql.Types.CHAR;
			break;
		case 6:		// DECIMAL
			jdbcType = java.sql.Types.DECIMAL;
			break;
		case 7:		// BIT
			jdbcType = java.sql.Types.BIT;
			break;
		case 8:		// TINYINT
		// Each unsigned code reports the JDBC type of its signed counterpart of the same width.
		case 12:	// UNSIGNED_TINYINT
			jdbcType = java.sql.Types.TINYINT;
			break;
		case 9:		// SMALLINT
		case 13:	// UNSIGNED_SMALLINT
			jdbcType = java.sql.Types.SMALLINT;
			break;
		case 10:	// INTEGER
		case 14:	// UNSIGNED_INTEGER
			jdbcType = java.sql.Types.INTEGER;
			break;
		case 11:	// BIGINT
		case 15:	// UNSIGNED_BIGINT
			jdbcType = java.sql.Types.BIGINT;
			break;
		case 16:	// DECFLOAT_16
		case 17:	// DECFLOAT_34
		case 19:	// DOUBLE_PRECISION
			jdbcType = java.sql.Types.DOUBLE;
			break;
		case 18:	// SINGLE_PRECISION
			jdbcType = java.sql.Types.REAL;
			break;
		case 20:	// BINARY
		case 21:	// VARBINARY
		case 22:	// LONGVARBINARY
		case 42:	// XML_BINARY
			jdbcType = java.sql.Types.BINARY;
			break;
		case 23:	// DATE
			jdbcType = java.sql.Types.DATE;
			break;
		case 24:	// TIME
			jdbcType = java.sql.Types.TIME;
			break;
		case 25:	// DATETIME
			jdbcType = java.sql.Types.TIMESTAMP;
			break;
		// GUID, the interval codes and any unlisted code end up here and report CHAR.
		default:
			jdbcType = java.sql.Types.CHAR;
		}
		
		return jdbcType;
	}
}
