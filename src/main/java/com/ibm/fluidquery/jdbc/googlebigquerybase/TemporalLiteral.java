/*
 * Wraps a temporal escape literal taken from the parse tree. The constructor reads the value of
 * the parent's third child and strips its first and last characters. The part getters then cut
 * fixed character ranges out of that value, choosing the ranges by getTokenType, and return null
 * for token types they do not handle.
 */
package com.ibm.fluidquery.jdbc.googlebigquerybase;

public class TemporalLiteral
    extends EscapeParser
{

   private static String footprint = "$Revision$";

   private String value = "";


   public TemporalLiteral(ParseNode parent,
                          BaseExceptions exceptions)
   {

      super(parent, exceptions);

      // Reads the third child of parent, so parent needs at least three children, and that child's
      // value needs two or more characters for stripQuotes.
      value = parent.getFirstChild().getNext().getNext().value;

      stripQuotes();

    }


   /**
    * Drops exactly the first and last character without checking what they are.
    */
   public final void stripQuotes()
   {
      value = value.substring(1, value.length() - 1);
   }


   public final String getYear()
      {
         // Both token types use the same offsets, which assume a value laid out like 2024-03-05:
         // year at 0-3, month at 5-6, day at 8-9.
         if (8194 == getTokenType()) {
            return value.substring(0, 4);
         } else if (8196 == getTokenType()) {
            return value.substring(0, 4);
         } else {
            return null;
         }
      }


   public final String getMonth()
      {
         if (8194 == getTokenType()) {
            return value.substring(5, 7);
         } else if (8196 == getTokenType()) {
            return value.substring(5, 7);
         } else {
            return null;
         }
      }

   public final String getDay()
   {
      if (8194 == getTokenType()) {
         return value.substring(8, 10);
      } else if (8196 == getTokenType()) {
         return value.substring(8, 10);
      } else {
         return null;
      }
   }

   public final String getHour()
   {
      // For 8193 the offsets assume a value like 13:45:30. For 8196 they assume 2024-03-05
      // 13:45:30, so hour, minute and second start at 11, 14 and 17.
      if (8193 == getTokenType()) {
         return value.substring(0, 2);
      } else if (8196 == getTokenType()) {
         return value.substring(11, 13);
      } else {
         return null;
      }
   }

   public final String getMinute()
   {
      if (8193 == getTokenType()) {
         return value.substring(3, 5);
      } else if (8196 == getTokenType()) {
         return value.substring(14, 16);
      } else {
         return null;
      }
   }

   public final String getSecond()
   {
      if (8193 == getTokenType()) {
         return value.substring(6, 8);
      } else if (8196 == getTokenType()) {
         return value.substring(17, 19);
      } else {
         return null;
      }
   }


   public final String getFraction()
   {
      // The result keeps the dot, so 13:45:30.250 gives .250. A dot at index 0, or no dot at all,
      // gives null.
      int i = value.indexOf('.');
      if (i > 0) {
         return value.substring(i, value.length());
      } else {
         return null;
      }
   }


   public final String getText()
   {
      return value;
   }
   
   public final String getLiteral()
   {
      return value;
   }
   
   public final String getDate()
   {
      return value;
   }

}
