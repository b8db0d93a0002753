/*
 * Defines the contract for reading query result rows: subclasses report column metadata, advance
 * one row per read() call, and return typed values for column seq1 of the current row. The base
 * class adds row-window bookkeeping, where startPosition and offset combine into
 * getCurrentPosition and maxRows holds a row limit. Three static factories pick a concrete reader
 * by input kind (a GrowableArray, an XmlResultSet or a JDBC ResultSet) and hand each the caller's
 * BaseExceptions. The default methods report no truncation, no further results and an open reader.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import java.io.Reader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractRowReader {

	
	 private static String footprint = "$Revision$";	//NON-NLS-1$

	  public static final int MODE_DEFAULT    = 0;
	  public static final int MODE_ONE      = 1;
	  public static final int MODE_TWO = 2;

	  /**
	   * Not assigned in this class; each factory passes its BaseExceptions to the subclass
	   * constructor instead.
	   */
	  BaseExceptions   exceptions;
	  int      position;

	static final short  ZERO_SHORT          = 0;
	static final short  MIN_SHORT_VALUE     = -32768;
	static final int    NO_INDEX            = -1;
	static final int    NO_COUNT            = -1;
	
	/**
	 * Nothing in this class changes offset, so it stays 0 unless a subclass or same-package code
	 * moves it; setStartPosition only takes effect while it is 0.
	 */
	public int offset = 0;
	/**
	 * Stored as a long but defaults to Integer.MAX_VALUE; setMaxRows may set any long, including
	 * values above that.
	 */
	public long maxRows = Integer.MAX_VALUE;
	/**
	 * One-based, so with startPosition 1 and offset 0 getCurrentPosition gives 0.
	 */
	public long startPosition = 1;
	  
/*****************************************************************
 ********************* Metadata access methods *******************
 *****************************************************************/
  public abstract int getFieldCount () throws SQLException;

  public abstract boolean isCurrency (int seq1) throws SQLException;

  public abstract short getScale (int seq1) throws SQLException;

  public abstract short getPrecision (int seq1) throws SQLException;

  public abstract int getDisplaySize (int seq1) throws SQLException;

  public abstract int getColumnType (int seq1) throws SQLException;

  public abstract String getColumnTypeName (int seq1) throws SQLException;

  public abstract String getColumnName (int seq1) throws SQLException;

  public abstract String getColumnLabel (int seq1) throws SQLException;

  /*
   * moveTo to the next row.
   */
  public abstract boolean read () throws SQLException;

/*****************************************************************
 ***************** Typed data access methods *******************
 *****************************************************************/
  public abstract boolean isNull (int seq1) throws SQLException;

  public abstract boolean getBoolean (int seq1) throws SQLException;

  public abstract byte getByte (int seq1) throws SQLException;

  public abstract short getShort (int seq1) throws SQLException;

  public abstract int getInteger (int seq1) throws SQLException;

  public abstract long getLong (int seq1) throws SQLException;

  public abstract double getDouble (int seq1) throws SQLException;

  public abstract float getFloat (int seq1) throws SQLException;

  public abstract BigDecimal getBigDecimal (int seq1) throws SQLException;

  public abstract TimestampValue getLocator (int seq1) throws SQLException;

  /*****************************************************************
   ************************* Character data ***********************
   *****************************************************************/
   public abstract long readChars (int seq1, long fromPos, char chars[], int seq4, int seq5) throws SQLException;

   public abstract String getString (int seq1) throws SQLException;

  /*****************************************************************
   *************************** Binary data ************************
   *****************************************************************/

  public abstract Reader getReader (int seq1) throws SQLException;
   
  public abstract byte[] getBytes (int seq1) throws SQLException;

  public abstract long readBytes (int seq1, long fromPos, byte buf[], int seq4, int seq5) throws SQLException;
  
  public abstract long readBlobBytes (int seq1, long fromPos, byte buf[], int seq4, int seq5) throws SQLException;

  /*****************************************************************
   ***************************** Other data ***********************
   *****************************************************************/

  public boolean wasTruncated (int seq1) throws SQLException { return false; }

/*****************************************************************
******************** Connection mgmt methods *******************
*****************************************************************/
  public boolean hasMore () { return false; }

  public void close () { 
    if (isClosed ()) {}
  }

/*****************************************************************
******************** Static methods ****************************
*****************************************************************/
static public AbstractRowReader ofVector (com.ibm.fluidquery.googlebigqueryutil.GrowableArray v, BaseExceptions except) {
  // Each factory builds a new reader on every call and passes its arguments straight through
  // without checking them.
  return new ListRowSource (v, except);
}

static public AbstractRowReader ofBatch (XmlResultSet batchResults, BaseExceptions except) {
  return new DelegatingResultSet2(batchResults, except);
}


static public AbstractRowReader ofResultSet (ResultSet rs, BaseExceptions except) {
  return new ResultSetSource (rs, except);
}

public boolean isClosed () { return false; }

/**
 * Stores the value as given; zero and negative values are not rejected here.
 */
public void setMaxRows (long max) {
  maxRows = max;
}

public void setStartPosition (long start) {
  // Once offset has moved from 0 the call is silently ignored, so the start can only be set before
  // offset changes.
  if (offset == 0) {
    startPosition = start;
  }
}

/**
 * Example: startPosition 5 and offset 3 give 5 - 1 + 3 = 7; with the defaults the result is 0.
 */
public long getCurrentPosition () {
  return (startPosition - 1 + offset);
}

public int getPosition () {
  // position is never assigned in this class, so this returns 0 unless a subclass or same-package
  // code sets it.
  return position;
}

}
