/*
 * Restates the ObjectCollection members and adds a keyed lookup, get, so an implementation can be
 * both iterated and queried by key; remove also takes a key.
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

public interface ObjectCollection2 extends ObjectCollection {
  @Override
  public int size();
  @Override
  public boolean isEmpty();
  @Override
  public boolean contains(Object element);
  @Override
  public ObjectIterator objectIterator();
  @Override
  public boolean add(Object element);
  public Object get(Object key);
  @Override
  public boolean remove(Object key);
  @Override
  public void clear();
  @Override
  public boolean equals(Object arg0);
  @Override
  public int hashCode();
}
