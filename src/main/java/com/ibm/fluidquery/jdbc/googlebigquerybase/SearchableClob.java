/*
 * Adds in-memory searching to a wrapped clob: searchString loads the chars from start to the end
 * into the cache it inherits from CachingClob and runs a search strategy over that cache.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.BoyerMooreSearch;
import com.ibm.fluidquery.googlebigqueryutil.BruteForceSearch;
import com.ibm.fluidquery.googlebigqueryutil.ConversionException;
import com.ibm.fluidquery.googlebigqueryutil.UtilSearchStrategy;

import java.sql.SQLException;

public class SearchableClob
  extends CachingClob
{
  private static String footprint = "$Revision$";

  private UtilSearchStrategy searchStrategy = 
    new BoyerMooreSearch();

  public SearchableClob(ClobBase clob, BaseExceptions e)
  {
    super(clob, e);
  }

  @Override
  public long searchString(String pattern, long start)
    throws SQLException
  {
    // A one-char pattern uses brute force; any longer or empty pattern uses Boyer-Moore.
    UtilSearchStrategy currentStrategy = this.searchStrategy;
    if (pattern.length() == 1) {
      currentStrategy = new BruteForceSearch();
    }

    if (start > 2147483647L) {
      throw this.exceptions
        .createException(6068);
    }

    // Caches the chars from start to the end, e.g. length 100 and start 10 cache 91 chars.
    fillCache(start, (int)(getLength() - (start - 1L)));

    int intStart = (int)start;

    char[] target = pattern.toCharArray();
    try
    {
      return currentStrategy.indexOfChars(getCacheChars(), target, intStart);
    }
    catch (ConversionException ce)
    {
      throw this.exceptions.mapException(ce);
    }
  }

  @Override
  public boolean isLocal()
  {
    return true;
  }
}
