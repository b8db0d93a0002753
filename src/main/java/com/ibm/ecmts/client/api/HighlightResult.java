package com.ibm.ecmts.client.api;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This class holds the highlighted fragments from a searched document.
 * For each searched field there will be an object of this class.
 */
public class HighlightResult
{
   /** The empty constructor */
   HighlightResult () {}

   /**
    * A constructor
    *
    * @param fieldName
    *           The field name
    * @param textFragment
    *           The text fragment
    */
   public HighlightResult(String fieldName, String textFragment)
   {
      this.fieldName = fieldName;
      this.textFragment = textFragment;
   }

   /** Converts class fields values into values that can be displayed to UI programs */
   public void convertForOutput()
   {
      // convert the field name
      if (fieldName != null)
      {
         // The suffix "_highlighting" is stripped to get the field name; the plain highlighting
         // field maps to null. A name without the suffix makes indexOf return -1 and substring
         // throws.
         if (fieldName.equals("_plain_highlighting"))
            fieldName = null;
         else
            fieldName = fieldName.substring(0, fieldName.indexOf("_highlighting"));
      }

      // convert the text
      if (textFragment != null)
      {
         // Set the value of the highlightedTextFragment field
         // Copy the text fragment to the highlighted text fragment
         // escaping backslashes ("\")
         highlightedTextFragment = textFragment.replace("\\", "\\\\");

         // escaping less than sign ("<")
         highlightedTextFragment = highlightedTextFragment.replace("<", "\\<");

         // Replace start of highlight prefix
         highlightedTextFragment = highlightedTextFragment.replace("S1T2A3R4T5_M6A7R8K9U0P", "<b>");

         // Replace end of highlight prefix
         highlightedTextFragment = highlightedTextFragment.replace("E1N2D3_M4A5R6K7U8P", "</b>");

         // Set the value of the textFragment field
         // first copy the text into the string buffer and then
         // remove the prefixes and calculate the highlighting indexes
         StringBuffer sb = new StringBuffer();
         // This pass rebuilds textFragment without the markers and records each highlight as
         // offsets into the rebuilt text. For example, "ab" + start marker + "cd" + end marker +
         // "e" gives "abcde" with the indexes 2 and 4.
         int i = 0;
         while (i < textFragment.length())
         {
            int startHighlightingIndex;

            // find the next highlightStartPrefix
            int nextPreTagIndex = textFragment.indexOf("S1T2A3R4T5_M6A7R8K9U0P", i);

            // No more highlights - append rest of text
            if (nextPreTagIndex == -1)
            {
               // No start marker is left, so the rest of the text is copied as it is and the loop
               // ends.
               sb.append(textFragment.substring(i));
               i = textFragment.length();
            }

            // append to stringBuffer until the preTag and
            // remember the startHighlightingIndex
            else
            {
               // append the string until the highlight tag
               sb.append(textFragment.substring(i, nextPreTagIndex));

               // Set the value of the start highlighting index
               startHighlightingIndex = sb.length();

               // find the next post tag after the startHighlightPrefix
               int nextPostTagIndex = textFragment.indexOf("E1N2D3_M4A5R6K7U8P", nextPreTagIndex);

               // append the string inside the highlighting tags
               sb.append(textFragment.substring(nextPreTagIndex+"S1T2A3R4T5_M6A7R8K9U0P".length(), nextPostTagIndex));

               // Set the value of the end highlighting index
               int endHighlightingIndex = sb.length();

               // Set the values for this highlighting
               this.highlightingIndexes.add(new HighlightIndexes(startHighlightingIndex, endHighlightingIndex));

               // Continue after the end tag
               i = nextPostTagIndex+"E1N2D3_M4A5R6K7U8P".length();

            }
         }

         // textFragment is replaced only after the loop, because the loop reads the raw text that
         // still holds the markers.
         this.textFragment = sb.toString();
      }
   }

   /**
    * This method returns a HighlightResult instance from its string representation
    *
    * @param stringRepresentation - the string representation
    * @return a HighlightResult instance
    */
   public static HighlightResult instanceFromString(String stringRepresentation)
   {
      // handle null case
      if (stringRepresentation == null)
         return null;

      // The expected form is fieldName, delimiter, textFragment, delimiter, comma-separated index
      // pairs, delimiter, highlightedTextFragment. Only the default delimiter is parsed here, so
      // text written with the 2.0 delimiter cannot be read back.
      HighlightResult newInstance = new HighlightResult();

      // get the fieldName field from the string representation
      int indexOfFirstFieldDelimiter = stringRepresentation.indexOf(STRING_REPRESENTATION_FIELD_DELIMITER);
      String fieldName = stringRepresentation.substring(0, indexOfFirstFieldDelimiter);
      // instanceToString writes a null field name as "null", so the literal "null" is read back as
      // null.
      newInstance.fieldName = (fieldName.equals("null") ? null : fieldName);

      // get the textFragment field from the string representation
      int indexOfSecondFieldDelimiter = stringRepresentation.indexOf(STRING_REPRESENTATION_FIELD_DELIMITER,
            indexOfFirstFieldDelimiter + 1);
      newInstance.textFragment = stringRepresentation.substring(indexOfFirstFieldDelimiter + STRING_REPRESENTATION_FIELD_DELIMITER.length(),
            indexOfSecondFieldDelimiter);

      // get the startHighlightIndex and endHighlightIndex fields pairs from the string representation
      int indexOfThirdFieldDelimiter = stringRepresentation.indexOf(STRING_REPRESENTATION_FIELD_DELIMITER,
            indexOfSecondFieldDelimiter + 1);
      // The tokens come in start,end pairs. An odd count makes the second nextToken throw.
      List<HighlightIndexes> highlightingIndexes = new ArrayList<HighlightIndexes>();
      StringTokenizer st = new StringTokenizer(stringRepresentation.substring(
         indexOfSecondFieldDelimiter + STRING_REPRESENTATION_FIELD_DELIMITER.length(),
         indexOfThirdFieldDelimiter), STRING_REPRESENTATION_INDEX_DELIMITER);

      while (st.hasMoreTokens())
      {
         String startIndex = st.nextToken();
         String endIndex = st.nextToken();
         highlightingIndexes.add(new HighlightIndexes(Integer.parseInt(startIndex), Integer.parseInt(endIndex)));
      }
      // The last field is everything after the third delimiter, so highlightedTextFragment may
      // itself contain the delimiter text.
      newInstance.highlightingIndexes = highlightingIndexes;

      // get the encodedTextFragment field from the string representation
      newInstance.highlightedTextFragment = stringRepresentation.substring(indexOfThirdFieldDelimiter
            + STRING_REPRESENTATION_FIELD_DELIMITER.length());

      return newInstance;
   }

   /**
    * This method return a string representation of this instance
    *
    * @param clientVersion The client external version
    *
    * @return a string representation of this instance
    */
   public String instanceToString(String clientVersion)
   {
      // handle null case
      if (textFragment == null)
         return null;

      String fieldDelimiter;

      // get the relevant field delimiter
      if(clientVersion != null && clientVersion.contains(CLIENT_2_0_VERSION))
         fieldDelimiter =STRING_REPRESENTATION_FIELD_DELIMITER_2_0;
      else
         fieldDelimiter =STRING_REPRESENTATION_FIELD_DELIMITER;

      StringBuffer sb = new StringBuffer();

      // add the fieldName field to the string
      sb.append(fieldName);
      sb.append(fieldDelimiter);

      // add the textFragment field to the string
      sb.append(textFragment);
      sb.append(fieldDelimiter);

      // add the startHighlightIndex and endHighlightIndex fields pairs to the string
      for (int i = 0; i < highlightingIndexes.size(); i++)
      {
         HighlightIndexes indexes = highlightingIndexes.get(i);
         sb.append(indexes.getStart());
         sb.append(STRING_REPRESENTATION_INDEX_DELIMITER);
         sb.append(indexes.getEnd());
         // Each pair ends with a trailing comma, for example "2,4,7,9,". StringTokenizer skips the
         // empty token that follows it.
         sb.append(STRING_REPRESENTATION_INDEX_DELIMITER);
      }
      sb.append(fieldDelimiter);

      // the encodedTextFragment field should always be last!
      sb.append(highlightedTextFragment);

      return sb.toString();
   }

   public String getFieldName()
   {
      return fieldName;
   }

   public String getTextFragment()
   {
      return textFragment;
   }

   public List<HighlightIndexes> getHighlightingIndexes()
   {
      return highlightingIndexes;
   }

   public String getHighlightedTextFragment()
   {
      return highlightedTextFragment;
   }

   /** The field name */
   private String fieldName;

   /** The text fragment */
   private String textFragment = "";

   /** The list of indexes of the highlighted term in the text */
   private List<HighlightIndexes> highlightingIndexes = new ArrayList<HighlightIndexes>();

   /**
    * This field holds the plain text fragment, escaped with the following rules:
    *
    * "<" is escaped to "\<"
    * "\" is escaped to "\\"
    * highlighted term is surrounded by <b></b>
    */
   private String highlightedTextFragment = "";

   /** The FIELD_DELIMITER between instance variables */
   private static final String STRING_REPRESENTATION_FIELD_DELIMITER = ";-D1E2L3I4M-;";

   /** The FIELD_DELIMITER between instance variables for V 2.0 */
   private static final String STRING_REPRESENTATION_FIELD_DELIMITER_2_0= ";-DELIMITER-;";

   /** The INDEX_DELIMITER between instance variables */
   private static final String STRING_REPRESENTATION_INDEX_DELIMITER = ",";

   /** The client version whose FIELD_DELIMITER is different from the rest */
   private static final String CLIENT_2_0_VERSION = "2.0.0.0";
}
