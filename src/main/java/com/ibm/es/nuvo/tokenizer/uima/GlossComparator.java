/*
 * Sorts gloss objects by a rank looked up from each one's part-of-speech code, so lower-ranked
 * codes come first; two MidGloss values are compared through their feature glosses, and two
 * FeatureSetGloss values are compared directly.
 */
package com.ibm.es.nuvo.tokenizer.uima;

import com.ibm.dltj.gloss.FeatureSetGloss;
import com.ibm.dltj.gloss.MidGloss;

import java.util.Comparator;

public class GlossComparator implements Comparator 
{
  @Override
  public int compare(Object o1, Object o2)
  {
	  FeatureSetGloss fs1 = null;
	  FeatureSetGloss fs2 = null;
	  if (o1 instanceof MidGloss && o2 instanceof MidGloss) {
		  fs1 = ((MidGloss)o1).getFeatureGloss();
		  fs2 = ((MidGloss)o2).getFeatureGloss();
	  } else if (o1 instanceof FeatureSetGloss && o2 instanceof FeatureSetGloss) {
		  fs1 = ((FeatureSetGloss)o1);
		  fs2 = ((FeatureSetGloss)o2);
	  }
	  if (fs1 != null && fs2 != null) {
		  int pos1 = fs1.getPOS();
		  int pos2 = fs2.getPOS();
		  // A code outside 0..8 is compared by its raw value instead of a rank.
		  if (pos1 >= 0 && pos1 < ORDER_MAP.length)
			  pos1 = ORDER_MAP[pos1];
		  if (pos2 >= 0 && pos2 < ORDER_MAP.length)
			  pos2 = ORDER_MAP[pos2];
		  // Example: POS 6 ranks 0 and POS 0 ranks 8, giving 0 - 8 = -8, so POS 6 sorts first.
		  return(pos1 - pos2);		  
	  } else {
		  // Mixed types or missing feature glosses compare as equal.
		  return(0);
	  }
  }
  
  // sort rank for each part-of-speech code
  private static final int[] ORDER_MAP = { 8, 7, 3, 2, 5, 6, 0, 4, 1 }; 
}
