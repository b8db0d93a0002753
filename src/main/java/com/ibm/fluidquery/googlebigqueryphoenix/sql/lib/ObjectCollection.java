package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

/**
 * Collection of plain objects with its own iterator type, objectIterator.
 */
public interface ObjectCollection
{

  /**
   * This method returns the number of objects in the collection.
   *
   * @return the number of objects in the collection
   */
  int size();

  /**
   * This method tests if the collection is empty
   *
   * @return true if the collection is empty
   */
  boolean isEmpty();

  /**
   * This method test if the argument is a member of the collection.
   *
   * @param obj the argument being tested
   * @return true if obj is a member of the collection
   */
   boolean contains(Object obj);

  /**
   * This method returns an ObjectIterator that can be used to traverse
   * the collection.
   */
  ObjectIterator objectIterator();

  /**
   * Add the specified Object to the collection.
   */
  boolean add(Object obj);

  /**
   * Remove the specified Object from the collection
   *
   */
  boolean remove(Object obj);

  /**
   * The elements of the specified ObjectCollection are added to this
   * ObjectCollection and <code>true</code> is returned if the operation
   * alters this ObjectCollection.
   *
   * @param objs the elements to be added
   * @return <code>true</code> if the call alters this ObjectCollection,
   *         otherwise <code>false</code>
   */
  boolean appendAll(ObjectCollection objs);

  /**
   * This method causes the collection to be cleared.  The size of
   * the collection will be 0 after this method is invoked.
   */
  void clear();

  /**
   * Return the hashcode value for this object.
   */
  @Override
  int hashCode();

}
