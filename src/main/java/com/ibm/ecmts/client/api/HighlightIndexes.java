package com.ibm.ecmts.client.api;

/**
 * Start and end offsets of one highlighted term in the text fragment of a HighlightResult.
 * The end is exclusive: for the text "abcde" with "cd" highlighted the indexes are 2 and 4.
 */
public class HighlightIndexes
{
   private int start;
   private int end;

   /**
    * The values are kept as given; nothing checks that start is at most end or that either lies
    * inside the fragment.
    */
   public HighlightIndexes(int start, int end)
   {
      this.start = start;
      this.end = end;
   }

   public int getStart()
   {
      return start;
   }

   public int getEnd()
   {
      return end;
   }
}
