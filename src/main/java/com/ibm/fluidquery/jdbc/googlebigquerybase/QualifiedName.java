/*
 * Collects the pieces of a dotted identifier, storing each "." as a part of its own, and reads
 * catalog, schema and name from the part count; joinParts glues the parts back together without
 * separators.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

import com.ibm.fluidquery.googlebigqueryutil.GrowableArray;

public final class QualifiedName
{
  private static String footprint = "$Revision$";
  GrowableArray parts = new GrowableArray();
  private int dotCount = 0;
  String alias = "";

  void addPart( String part )
  {
    if ( part.equalsIgnoreCase( "." ) )
      dotCount++;
    parts.add( part );
  }

  void setAlias( String a )
  {
    alias = a;
  }

  public String getAlias()
  {
    return alias;
  }

  public String getCatalog()
  {
    // Example: cat . sch . tbl is five parts, giving catalog part 0 and schema part 2; sch . tbl
    // is three parts, giving schema part 0 and an empty catalog.
    return parts.size() >= 4 ? (String) parts.elementAt( 0 ) : "";
  }
  public String getSchema()
  {
    int l = parts.size();
    return l == 5 ? (String) parts.elementAt( 2 ) : l == 3 ? (String) parts.elementAt( 0 ) : "";
  }
  public String getName( BaseConnection con )
  {
    String n = (String) parts.elementAt( parts.size() - 1 );
    if ( con.resultSetMetaDataOptions == 1 )
      n = normalizeCase( n, con );
    return n;
  }

  static String normalizeCase( String n, BaseConnection con )
  {
    if ( n == null )
      return n;

    // A name counts as quoted only if it has more than two characters, so a bare pair of quote
    // marks stays as written. Quoted names use flags 1 and 3, others use flags 0 and 2, and lower
    // case wins when both flags are set.
    boolean quoted = n.length() > 2 && n.charAt( 0 ) == '"' && n.charAt( n.length() - 1 ) == '"';

    boolean[] r = con.getIdentifierCaseFlags();

    if ( quoted )
    {
      n = n.substring( 1, n.length() - 1 );
      if ( r[1] )
      {
        return n.toLowerCase();
      }
      if ( r[3] )
      {
        return n.toUpperCase();
      }
    }
    else
    {
      if ( r[0] )
      {
        return n.toLowerCase();
      }
      if ( r[2] )
      {
        return n.toUpperCase();
      }
    }
    
    return n;
  }

  String joinParts()
  {
    int l = parts.size();
    StringBuilder s = new StringBuilder( parts.size() );
    for ( int x = 0; x < l; x++ )
    {
      s.append( (String) parts.elementAt( x ) );
    }
    return s.toString();

  }
}
