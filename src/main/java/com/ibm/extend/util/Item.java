package com.ibm.extend.util;

import java.util.Vector;

/**
* This class is the interface to an Item (part of a doubly linked list).
*/
public class Item {

   private static String Copyright =
   "\r\n\r\nLicensed Materials - Property of Acme Holdings.\r\n" +
   "(C) Copyright Acme Holdings 1997.\r\n" +
   "All Rights Reserved US Government Users Restricted Rights -\r\n" +
   "Use, duplication or disclosure\r\n" +
   "restricted by GSA ADP Schedule Contract\r\n" +
   "with Acme Holdings.\r\n\r\n";

   protected Item    parent          = null;
   protected Item    nextSibling     = null;
   protected Item    previousSibling = null;
   protected Item    aChild          = null;
   protected Object  description;
   protected Object  data;
   protected Vector  children;
   protected boolean hideChildren;


   //****************************************************************************************
   //*** constructors
   //****************************************************************************************

   /**
   * Builds an item with undefined description and data.
   */
   public Item() {
      this(null,null);
   }


   /**
   * Builds an item with undefined data.
   */
   public Item(Object theDescription) {
      this(theDescription,null);
   }


   /**
   * Builds an item.
   * @param theDescription
   *        Object
   *        A description for the item
   * @param theData
   *        Object
   *        Data of item (Object)
   */
   public Item(Object theDescription, Object theData) {
      data         = theData;
      description  = theDescription;
      hideChildren = true;
      // children is only appended to or removed from; all navigation uses the sibling links and
      // aChild.
      children     = new Vector(10,5);
   }

   //****************************************************************************************
   //*** add, remove and find methods
   //****************************************************************************************


   public Item addBefore(Item i) {
      // Links this in front of i and adopts i's parent; any previous links of this are
      // overwritten, so callers moving an item use moveBefore, which unlinks it first.
      nextSibling     = i;
      previousSibling = i.previousSibling;
      parent          = i.parent;
      i.previousSibling = this;
      if (previousSibling != null)
         previousSibling.nextSibling = this;
      addAsChild(parent);
      return this;
   }


   public Item moveBefore(Item i) {
      remove();
      return addBefore(i);
   }


   /**
    * Mirror of addBefore; i must not be null.
    */
   public Item addAfter(Item i) {
      previousSibling = i;
      nextSibling = i.nextSibling;
      parent      = i.parent;
      i.nextSibling = this;
      if (nextSibling != null) {
          nextSibling.previousSibling = this;
      }
      addAsChild(parent);
      return this;
   }


   public Item moveAfter(Item i) {
      remove();
      return addAfter(i);
   }


   public Item addFirst(Item i) {
      // Links before the head of i's chain, whatever position i has.
      return addBefore(i.getFirst());
   }


   public Item moveFirst(Item i) {
      remove();
      return addFirst(i);
   }


   public Item addLast(Item i) {
      return addAfter(i.getLast());
   }


   public Item moveLast(Item i) {
      remove();
      return addLast(i);
   }


   /**
    * Takes i's place in its chain and under its parent; i is then unlinked and detached from its
    * parent.
    */
   public Item replace(Item i) {
       if (i != null) {
            addBefore(i);
            i.remove();
        }
      return this;
   }


   /**
    * Neighbours are joined to each other so the chain stays intact without this item; this item's
    * own children stay attached.
    */
   public Item remove() {
      removeAsChild();
      if (nextSibling != null)
         nextSibling.previousSibling = previousSibling;
      if (previousSibling != null)
         previousSibling.nextSibling = nextSibling;
      nextSibling = null;
      previousSibling = null;
      return this;
   }


   /**
    * Captures aChild before remove, because remove calls removeAsChild, which clears parent but
    * keeps aChild.
    */
   public Item prune() {
      Item next,child;
      child = aChild;
      remove();
      if (child != null) {
         Item first = child.getFirst();
         while (first != null) {
            next = first.nextSibling;
            // next is saved first because prune unlinks the child and clears its nextSibling.
            first.prune();
            first = next;
         }
      }
      return this;
   }

   /**
   * AddAsChild declares this item as a 'child' to the specified item.
   * If this item is not yet in the list of the parent's children, it is
   * appended to that list before being declared a child.
   * @param item
   *        The item for which this item is being declared a child
   */
   public Item addAsChild(Item item) {
      // With a null item this only clears parent; no list is touched.
      parent = item;
      if (parent != null) {
         if (parent.aChild == null) {
            parent.aChild = this;
            parent.children.addElement(this);
         } else if (getItemPosition(parent.aChild) < 0) {
            addLast(parent.aChild);
            parent.children.addElement(this);
         } else {
            // Guards against duplicate Vector entries when re-entered from addAfter.
            if (parent.children.indexOf(this) == -1)
               parent.children.addElement(this);
            // aChild is reset to the head of the chain so getChild(0) and traversal start from the
            // first child.
            parent.aChild = getFirst();
         }
      }
      return this;
   }


   public Item removeAsChild() {
      if ((parent != null) && (parent.aChild != null)) {
         // Is this item the parent's reference to its children?
         if (parent.aChild.equals(this)) {
            // decide which of the previous or next becomes the aChild...
            if (previousSibling != null) {
               // The parent keeps a link into the chain: the previous sibling is preferred, and
               // aChild becomes null only when this was the sole child.
               parent.aChild = previousSibling;
            } else {
               parent.aChild = nextSibling;
            }
            parent.children.removeElementAt(parent.children.indexOf(this));
         } else if (getItemPosition(parent.aChild) >= 0) {
            parent.children.removeElementAt(parent.children.indexOf(this));
            // parent is cleared before remove so the nested removeAsChild call returns without
            // touching the Vector again.
            parent = null;
            remove();
         }
      }
      parent = null;
      return this;
   }


   //************************************************************************************************************
   //*** functional set and get methods
   //************************************************************************************************************

   /**
   * Sets the description for this item.
   * @param description -
   *        Item description (Object)
   */
   public void setDescription(Object description) {
      this.description = description;
   }


   /**
   * Gets the description for this item.
   * @return Item description (Object)
   */
   public Object getDescription() {
      return description;
   }


   /**
   * Sets the data described by this item.
   * @param data -
   *        corresponding data for this item (Object)
   */
   public void setData(Object data) {
      this.data = data;
   }


   /**
   * Gets the data corresponding to this item.
   * @return data corresponding to this item (Object)
   */
   public Object getData() {
      return data;
   }


   /**
   * Sets the visibility of this item's children for traversal purposes.
   * If one of these children has its own children, this does not
   * affect the visibility of those children for traversal purposes
   * (those children keep their current visibility).
   * @param makeChildrenVisible -
   *        true if the children are visible for traversal, false if not
   */
   public void setChildrenVisible(boolean makeChildrenVisible) {
      hideChildren = !makeChildrenVisible;
   }


   /**
   * Checks the visibility of this item's children for traversal purposes.
   * @return true if the children are visible for traversal, false if not
   */
   public boolean isChildrenVisible() {
      return !hideChildren;
   }


   //**********************************************************************************************************
   //*** navigation methods
   //**********************************************************************************************************

   public Item getFirst() {
      Item theFirst = this;
      while (theFirst.previousSibling != null) {
         theFirst = theFirst.previousSibling;
      }
      return theFirst;
   }


   public Item getNext() {
      return nextSibling;
   }


   public Item getPrevious() {
      return previousSibling;
   }


   public Item getLast() {
      Item theLast = this;
      while (theLast.nextSibling != null) {
         theLast = theLast.nextSibling;
      }
      return theLast;
   }


   /**
    * Position is counted from the head of the chain, not from this item; for example p = 0 returns
    * getFirst().
    */
   public Item getItem(int p) {
      Item theItem = getFirst();
      while ((p > 0) && (theItem != null)) {
         theItem = theItem.nextSibling;
         p--;
      }
      if (theItem != null)
         return theItem;
      // Raised when p is past the end of the chain; a negative p returns the first item.
      throw new IllegalArgumentException("No such item");
   }


   public int getItemPosition() {
      int ctr = 0;
      Item item = previousSibling;
      while (item != null) {
          item = item.previousSibling;
          ctr++;
        }
      return ctr;
   }


   /**
    * Returns -1 when i is not in this chain; comparison uses equals, which is identity unless
    * overridden.
    */
   public int getItemPosition(Item i) {
      Item item = getFirst();
      int retVal = -1;
      for (int ctr=0; ctr < getItemCount() && retVal < 0; ctr++) {
         if (item.equals(i))
            retVal = ctr;
         else
            item = item.nextSibling;
      }
      return retVal;
   }


   public int getItemCount() {
      int ctr = 0;
      Item item = getFirst();
      while (item != null) {
          ctr++;
          item = item.nextSibling;
      }
      return ctr;
   }


   public int getChildCount() {
      int retVal = 0;
      if (aChild != null)
         retVal = aChild.getItemCount();
      return retVal;
   }


   /**
   * Gets a pointer to the Item's parent item.
   * @return parent if the item has one, null otherwise
   */
   public Item getParent() {
      return parent;
   }


   /**
   * Gets a pointer to the first child of this item, if there is one.
   * @return pointer to the first child if there is one, null otherwise;
   */
   public Item getFirstChild() {
      Item firstChild = null;
      if (aChild != null) {
         firstChild = aChild.getFirst();
      }
      return firstChild;
   }


   /**
   * Gets a pointer to the child item of this item, with the specified index,
   * counted from the child this item refers to (index 0).
   * @param i index of the requested child
   * @return pointer to the child at the given index, null if this item has
   * no children
   */
   public Item getChild(int i) {
      // Index is counted from aChild, which addAsChild keeps at the head but removeAsChild may
      // move; an index past the end throws NullPointerException.
      Item child = null;
      if (aChild != null) {
         child = aChild;
         for (int ctr=1; ctr <= i; ctr++)
            child = child.nextSibling;
      }
      return child;
   }


   //**********************************************************************************************************
   //*** data processing methods
   //**********************************************************************************************************

   /**
   * Traverses the list from the first item, processing each item
   * according to the method processItem in an instance of the class
   * ItemProcessor.
   * Children hidden by setChildrenVisible(false) are traversed as well.
   * @param op instance of ItemProcessor that will process the items visited
   * during traversal.
   * @param customData custom data structure to be passed to the processItem
   * method.
   */
   public void traverse(ItemProcessor op, Object customData) {
      traverse(op,customData,true);
   }


   /**
   * Traverses the list from the first item, processing each item according to
   * the method processItem in an instance of the class ItemProcessor.
   * An optional parameter specifying whether children hidden from traversal
   * as a result of a setChildrenVisible(false) are traversed allows detailed
   * control of traversal through the list. A value of true traverses the
   * hidden items, a value of false traverses only those items that are 'shown'.
   * Traversal stops as soon as processItem returns false.
   * @param op instance of ItemProcessor that will process the items visited
   * during traversal.
   * @param customData custom data structure to be passed to the processItem
   * method.
   * @param traverseHidden - true will force traversal of all items in the list,
   * false will traverse only those items that are visible
   */
   public void traverse(ItemProcessor op, Object customData, boolean traverseHidden) {
      // Traversal starts at the first sibling of this item, so items before this one are visited
      // as well.
      Item item = getFirst();
      int level=0;
      while (item != null) {
         // call the ItemProcessor for this item
         boolean childrenNext = op.processItem(item, customData);
         if (childrenNext) {
            // getChildCount walks the chain from aChild, and getFirstChild rewinds to its head, so
            // descent always begins at the first child.
            if ((item.getChildCount() > 0) && ((! item.hideChildren) || traverseHidden)) {
               item = item.getFirstChild();
               level++;
            } else {
               // move to the next level of siblings if one exists
               if (item.getNext() != null) { // there are siblings
                  item = item.getNext();
               } else { // there aren't siblings do pops
                  // search through the parents for a next item where next level exists
                  item = item.getParent();
                  // level counts descents below the starting sibling chain; once it goes negative
                  // the walk has climbed above the starting list and must stop.
                  level--;
                  boolean continueSearching = (item != null && level >= 0);
                  while (continueSearching) {
                     if (item.getNext() != null) {
                        continueSearching = false;
                        item = item.getNext();
                     } else {
                        item = item.getParent();
                        level--;
                        continueSearching = (item != null) && (level >=0);
                     }
                  }
                  // Reaching here with level below zero means the climb passed the top of the
                  // starting list, so traversal ends instead of continuing into the parent's
                  // siblings.
                  if (level < 0)
                     item = null;
               }
            }
         } else { // processing stops
            // processItem returning false ends the whole traversal, not just this branch.
            item = null;
         }
      }
   }


   //*********************************************************************************************************
   //*** Sort Methods
   //*********************************************************************************************************

   /**
   * Sorts this list of siblings based on the result of processors
   * compareItems method.
   * @param processor instance of ItemProcessor that is used for its
   * compareItems method
   */
   public void sort(ItemProcessor processor) {
      // Zero or one sibling is already sorted, and getItemList would fail on an empty count only
      // if this guard were removed.
      if (getItemCount() > 1) {
         Item[] itemList = getItemList();
         quickSort(processor,itemList,0,itemList.length-1);
         if (parent != null)
            parent.aChild = itemList[0];
         rebuildSiblingChain(itemList);
      }
   }


   // *** Private methods
   private Item[] getItemList() {
      int itemCount = getItemCount();
      Item[] itemList = new Item[itemCount];
      // Walks from the head of the chain so the array holds every sibling, not just those after
      // this item.
      itemList[0] = getFirst();
      for (int ctr=1; ctr<itemCount; ctr++) {
         itemList[ctr] = itemList[ctr-1].nextSibling;
      }
      return itemList;
   }


   private void quickSort(ItemProcessor ip, Item[] items, int left, int right) {
      int i = left;
      int j = right;
      if (right > left) {
         // Middle element by index; left + right stays far below int overflow for any list that
         // fits in memory.
         Item pivot = items[(right+left)/2];
         while (i<=j) {
            // Only an exact -1 or 1 from compareItems counts as less or greater; any other
            // negative or positive value is treated like equal, so comparators must return exactly
            // -1, 0 or 1.
            while ((i < right) && (ip.compareItems(items[i],pivot) == -1))
               i++;
            while ((j > left) && (ip.compareItems(items[j],pivot) == 1))
               j--;
            // Equal items are swapped too, which keeps i and j moving and guarantees termination,
            // but makes the sort unstable.
            if (i<=j) {
               swapItems(items,i,j);
               i++;
               j--;
            }
         }
         // After the partition loop j < i, so the two recursive ranges never overlap.
         if (left < j) 
            quickSort(ip,items,left,j);
         if (i < right)
            quickSort(ip,items,i,right);
      }
   }


   private void swapItems(Item[] items, int i, int j) {
      Item tempItem = items[i];
      items[i]=items[j];
      items[j] = tempItem;
   }


   /**
    * Requires at least one element; sort only calls this when there are two or more.
    */
   private void rebuildSiblingChain(Item[] items) {
      // relink the correct nextSibling/previousSiblings
      items[0].previousSibling = null;
      for (int ctr=1; ctr < items.length; ctr++) {
          items[ctr-1].nextSibling = items[ctr];
          items[ctr].previousSibling = items[ctr-1];
      }
      // The array order is now the sibling order; the ends are cut so no stale link survives from
      // before the sort.
      items[items.length-1].nextSibling = null;
      // zap the temporary list
      for (int ctr=1; ctr < items.length; ctr++) {
          items[ctr]=null;
      }
   }

}
