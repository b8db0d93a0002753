package com.ibm.extend.util;

/**
* An ItemProcessor is handed to Item.traverse to process each item visited and
* to Item.sort to order a list of siblings.
*/
public interface ItemProcessor {

   /**
   * Processes one item of a traversal.
   * @param item the item visited
   * @param customData the custom data passed to Item.traverse
   * @return true to go on with the traversal, false to stop it
   */
   public boolean processItem(Item item, Object customData);

   /**
   * Compares two items for Item.sort.
   * @return -1 if item1 comes before item2, 1 if it comes after, 0 if they are equal
   */
   public int compareItems(Item item1, Item item2);
}
