/*
 * Declares fifteen String-returning operations for a formatter, two of them taking a variable
 * number of strings. The interface has no state or code of its own. Its behaviour, including how
 * null arguments and out-of-range lengths are handled, depends wholly on the implementing class.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

public interface StringFormatter {
  public String getDefaultString();
  public String pad(int justification, int length);
  public String encodeField(int encoding, String s, int encoded_length);
  public String quote(int len, String s, String quotes); 
  public String formatNumber(int addr, int digits, String s);
  public String repeatChar(int numTabs);
  public String joinWith(String... s);
  public String truncate(String s, int maxLength);
  public String concat(String... prefix) ;
  public String repeatString(String s, String op, int limit);
  public String getNewline();    
  public String formatRange(int typeNum, int digits, int maxDigits);
  public String insertAt(String srcString, int idx, String s); 
  public String substringAt(String prefix, int startAt, int offset);
  public String padLeft(int digits, String s);
}
