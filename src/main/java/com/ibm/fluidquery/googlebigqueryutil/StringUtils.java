package com.ibm.fluidquery.googlebigqueryutil;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

/**
 * Utilities for manipulating Strings
 */
public class StringUtils
{
  private static String footprint = "$Revision$";

  // Trim modes
  public static final int TRIM_BOTH     = 0;
  public static final int TRIM_LEADING  = 1;
  public static final int TRIM_TRAILING = 2;

  // cache the reflection introspection results (performance)
  public static Field  valueField = null;
  public static Field  offsetField = null;
  static
  {
    try {
      // Reflective access to String internals is set up only on Java 1.6 or older; otherwise both
      // fields stay null and the copy paths are used.
      if (JavaVersion.getSpecVersion() <= 1.6) {
        valueField = String.class.getDeclaredField("value");
        valueField.setAccessible(true);
        offsetField = String.class.getDeclaredField("offset");
        offsetField.setAccessible(true);
      }
    } catch (Exception e) {
      valueField = null;
      offsetField = null;
    }
  }

  /**
   * Returns the index of the first occurrence of searchStr within
   * mainStr, or -1 if it is not found.  Does a case-insensitive compare.
   */
  public static int indexOfIgnoreCase(String mainStr, String searchStr)
  {
    int searchLen = searchStr.length();
    // An empty search string returns -1, not 0 as String.indexOf would.
    if (searchLen == 0) return -1;

    for (int i = 0; i < mainStr.length(); i++)
    {
      if (mainStr.regionMatches(true, i, searchStr, 0, searchLen))
        return i;
    }

    return -1;
  }

  /**
   * Return the number of contiguous whitespace characters starting at the
   * position (startIdx) indicated.
   */
  public static int countLeadingWhitespace(String text, int startIdx)
  {
    int count = 0;

    for (int i = startIdx; i < text.length(); i++, count++)
      if (Character.isWhitespace(text.charAt(i)) == false)
        break;

    return count;
  }


  /**
   * Return the portion of the input string (text) that begins at
   * the position indicated (startIdx) and ends with a specified delimeter (delimit).
   * The substring returned does not include the specified ending delimeter.
   */
  public static String substringUntil(String text, int startIdx, char delimit)
  {
    String result = null;

    for (int i = startIdx; i < text.length(); i++)
    {
      char c = text.charAt(i);

      if (c == delimit)
        if (result == null)
        {
          char d[] = {delimit};
          // When the delimiter is at startIdx the delimiter itself is returned. No delimiter
          // returns the rest of the text, and startIdx at or past the end returns null.
          return new String(d);
        }
        else
          return result;
      else
      {
        if (result == null)
          result = new String();

        result += c;
      }
    }

    return result;
  }

  /**
   * Appends text to sb, splitting it on the delimiter characters in tokens[0]
   * and inserting tokens[1], tokens[2], ... after each piece, optionally
   * surrounded by single quotes.
   */
  public static void appendTokens(String text, String[] tokens, StringBuilder sb,
                                        boolean quoteReplacementTokens)
  {
    String replacedText = null;
    StringBuilder work = null;
    
    if ((text != null) && (tokens != null))
    {
      StringTokenizer st = new StringTokenizer(text, tokens[0]);
      
      // Append each piece followed by its replacement token.
      for (int tokenNdx = 1; st.hasMoreTokens() && (tokenNdx < tokens.length); tokenNdx++)
      {
        String tkn = st.nextToken();

        if (work == null)
          work = new StringBuilder(tkn);
        else
          work.append(tkn);
        
        int len = work.length();
        
        if (quoteReplacementTokens)
          // Replacement text needs to be surrounded by quotes.
          work.insert(len, "'" +tokens[tokenNdx]+ "'");
        else
          work.insert(len, tokens[tokenNdx]);
      }
      
      if (work != null)
        replacedText = work.toString();
      
      // If there is another token after the last replacement token
      // append it to the replacedText.
      if (st.hasMoreTokens())
        replacedText += st.nextToken();
    }
    else
      replacedText = text;
    
    if (replacedText != null)
      sb.append(replacedText);
  }
  
  public static boolean isAlphanumeric (char c)
  {
    if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
    {
      return true;
    }
    return false;
  }
  
  // Case-insensitive comparison returning -1, 0 or 1
  public static int compareIgnoreCase(String s1, String s2)
  {
    int len1 = s1.length(), len2 = s2.length();
    for (int i = 0; i < len1 && i < len2; i++)
    {
      char ch1 = s1.charAt(i);
      char ch2 = s2.charAt(i);
      if (ch1 != ch2)
      {
        char ch1u = Character.toUpperCase(ch1);
        char ch2u = Character.toUpperCase(ch2);
        if (ch1u != ch2u)
          if ((ch1u - ch2u) > 0)
            return 1; // Return the first location of string 1 greater in ASCII
          else
            return -1; // Return the first location of string 2 greater in ASCII
      }
    }
    
    if (len1 == len2)
      return 0; // Strings are identical
    else if (len1 < len2)
      return -1; // String 1 is shorter and equal up to this point
    else
      return 1; // String 2 is shorter and equal up to this point
  }
  
  public static int compareIgnoreCaseSymbolsFirst(String s1, String s2)
  {
    int len1 = s1.length(), len2 = s2.length();
    for (int i = 0; i < len1 && i < len2; i++)
    {
      char ch1 = s1.charAt(i);
      char ch2 = s2.charAt(i);
      if (ch1 != ch2)
      {
        char ch1u = Character.toUpperCase(ch1);
        char ch2u = Character.toUpperCase(ch2);
        if (ch1u != ch2u)
        {
          // Symbols sort before letters and digits; among two of the same kind uppercase code
          // points decide.
          boolean ch1ul = isAlphanumeric(ch1);
          boolean ch2ul = isAlphanumeric(ch2);

          if(!ch1ul && ch2ul) // a non-alphanumeric character sorts first
            return -1;
          else if(ch1ul && !ch2ul) // an alphanumeric character sorts last
            return 1;
          else if ((ch1u - ch2u) > 0)
            return 1; // Return the first location of string 1 greater in ASCII
          else
            return -1; // Return the first location of string 2 greater in ASCII
        }
      }
    }
    
    if (len1 == len2)
      return 0; // Strings are identical
    else if (len1 < len2)
      return -1; // String 1 is shorter and equal up to this point
    else
      return 1; // String 2 is shorter and equal up to this point
  }
  
  public static String trimMode(String input, int trimMode)
  {
    String trimmed = null;

    int start = 0;
    int end=0, count=0;
    
    if (input != null)
    {
      if (trimMode == TRIM_BOTH)
        trimmed = input.trim();
      else 
      {
        int len = input.length();
        
        if (trimMode == TRIM_LEADING)
          start = countWhitespaceFrom(input, 0, TRIM_LEADING);
        else if (trimMode == TRIM_TRAILING)
          end = len - countWhitespaceFrom(input, 0, TRIM_TRAILING);
      

        // end 0 means no trailing trim, so an all-whitespace input trimmed from the end comes back
        // unchanged, not empty.
        if (end > 0)
          trimmed = input.substring(start, end);
        else
          trimmed = input.substring(start);
      }
    }
    
    return trimmed;
  }


  public static int countWhitespaceFrom(String s, int startPos, int direction)
  {
    int count = 0;
    int len = s.length();

    if (direction == TRIM_TRAILING)
    {
        int iLast = len - 1;
        // if the start pos is not valid then assume you want to start
        // at the end position
        if ((startPos <= 0) && (len > 0))
          startPos = iLast;

        for (int i = startPos; (i >= 0) && (i <= iLast); i--, count++)
        {
          char c = s.charAt(i);
          if (Character.isWhitespace(c) == false
              &&
              //Allow for non-printable characters.
              !(c < 32))
            break;
        }
    }
    else // I want leading whitespace
       count = countLeadingWhitespace(s, startPos);

    return count;
  }



  /**
   * Returns the index of the first occurrence of ch in mainStr at or
   * after startIdx, or -1 if there is none.
   */
  
  private static int indexOfChar(StringBuilder mainStr, char ch, int startIdx)
  {
    // non-null strings.
    
    if (startIdx >= mainStr.length())
      return -1;

    boolean found = false;
    while (found == false)
    {
      if (mainStr.charAt(startIdx) == ch)
        return startIdx;
      else
        startIdx++;
      
      if (startIdx >= mainStr.length())
        found = true;
    }

    return -1;
  }
  
  /**
   * Escape single quotes ' with a second '
   * @return null if the input String is null, else
   *         the result of escaping single quotes. 
   */
  public static String escapeQuotes(String input)
  {
    if (input == null)
      return null;
    
    int lastAtIdx = 0;
    int nxtAtIdx = input.indexOf("'", lastAtIdx);
    if (nxtAtIdx  == -1) // Not found
      return input;

    // A character is found at this point.
    StringBuilder mainSb = new StringBuilder(input);
    
    while (nxtAtIdx != -1)
    {
      mainSb.insert(nxtAtIdx, '\'');

      // Skips past both the original and the inserted quote so the same quote is not doubled
      // again. Example: "a'b" becomes "a''b".
      lastAtIdx = nxtAtIdx + 2;
      
      if (lastAtIdx < mainSb.length()) {
        // Find the next occurrence of the target character in the String.
        nxtAtIdx = indexOfChar(mainSb, '\'', lastAtIdx);
      } else {
        nxtAtIdx = -1;
      }
    }

    return mainSb.toString();
  }
  
  // Returns the String's backing array when reflection access is available, else a copy
  public static char[] getCharArray(String str)
  {
    if (valueField != null)
    {
      try {
        // Returns the shared backing array: callers must not modify it, and must add getOffset
        // because on old runtimes the string may start partway in.
        return (char[])valueField.get(str);
      } catch (Exception e) {
      }
    }

    return str.toCharArray();
  }
  
  public static int getOffset(String str)
  {
    if (offsetField != null)
    {
      try
      {
        return offsetField.getInt(str);
      } catch (Exception e)
      {
        return 0;
      }
    }

    return 0;
  }
  
  public static final char[] digits = {'0' , '1' , '2' , '3' , '4' , '5' ,
    '6' , '7' , '8' , '9' };

  // Writes val (0-99) as two digits and returns the next index
  public static int appendTwoDigits(char[] buffer, int bufferidx, int val)
  {
    int quotient = 0;
    int remainder = 0;

    if (val >= 10)
    {
      // val must be 0-99; 100 or more gives an index out of bounds. Example: 7 writes "07".
      quotient = val / 10;
      remainder = val - 10 * quotient;
    }
    else
      remainder = val;

    buffer[bufferidx++] = digits[quotient];

    buffer[bufferidx++] = digits[remainder];

    return bufferidx;
  }
  
  public static final int POWERS_OF_TEN[] =
  { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
    1000000000 };

  public static int writeDigits(char[] buffer, int bufferidx, int val, int len)
  {
    int quotient = 0;
    int remainder = 0;
    int testIdx = len;

    //This loop determines whether the digit is 0 to 9 and fills the char[] with
    //the proper digit.
    while (testIdx > 0)
    {
      // Writes exactly len digits, zero-padded. Example: val 42, len 4 writes "0042". len must be
      // 1-10, and a val with more than len digits overflows the first char.
      if (val >= POWERS_OF_TEN[testIdx - 1])
      {
        quotient = val / POWERS_OF_TEN[testIdx - 1];
        remainder = val - (quotient * POWERS_OF_TEN[testIdx - 1]);
        val = remainder;
      }
      else
        quotient = 0;

      buffer[bufferidx++] = (char) ('0' + quotient);

      testIdx--;
    }
    return bufferidx;
  }
  
  /**
   * Checks if the CharSequence is equivalent to "true" , "yes" , or "on" in a case insensitive way,
   * or is one of the single characters t, y, 1, T, Y.
   * @param cs the value to check
   * @return true if it equals "true" , "yes" , or "on"
   */
  public static final boolean isTrueValue(CharSequence cs)
  {   
    if ((cs == null) || cs.length() == 0)
      return false;

    // Single characters are matched case-sensitively against a fixed set, so "1" is true but "0"
    // is not.
    if (cs.length() == 1)
    {
      char c = cs.charAt(0);
      if (c == 't' || c == 'y' ||  c == '1' || c == 'T' || c == 'Y')
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    String s = cs.toString().toLowerCase();
    
    if(s.equals("true") || s.equals("yes") || s.equals("on"))
        return true;
    else
        return false;
  }
  
  
  /**
  * Checks if the CharSequence is equivalent to "false" , "no" , or "off" in a case insensitive way,
  * or is one of the single characters f, n, 0, F, N.
  * @param cs the value to check
  * @return true if it equals "false" , "no" , or "off"
  */
  public static final boolean isFalseValue(CharSequence cs)
  { 
    if ((cs == null) || cs.length() == 0)
      return false;

    // "0" counts as false, but longer numeric strings such as "00" do not.
    if (cs.length() == 1)
    {
      char c = cs.charAt(0);
      if (c == 'f' || c == 'n' ||  c == '0' || c == 'F' || c == 'N')
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    String s = cs.toString().toLowerCase();

    if(s.equals("false") || s.equals("no") || s.equals("off"))
      return true;
    else
      return false;
  }
  
  /**
   * Takes a string and returns null if the string is null or empty,
   * OR if it is just whitespace
   * @param s string to test for null / empty
   * @return s if it is not empty, or null if it is.
   */
  public static String nullIfBlank (String s)
  {
    if (s == null || s.isEmpty())
      return null;

    // Whitespace-only strings are treated like empty ones.
    if (s.trim().isEmpty())
      return null;

    return s;
  }
  
  /**
   * Takes a string and returns an empty string if the string is null
   * @param s the string to test for null
   * @return either the original String, or a empty string, of s is null
   */
  public static String nullToEmpty (String s) {
    return ((s == null) ? "" : s);
  }
}
