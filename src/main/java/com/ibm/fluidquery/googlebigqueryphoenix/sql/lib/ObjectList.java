/*
 * An abstract List base that builds lookup, removal by value, bulk appends, printing and its own
 * ObjectIterator on top of get, size, add and remove(int), which subclasses supply. Subclasses
 * must also keep count equal to the number of elements, since isEmpty, toString and the iterator
 * read count while indexOf calls size().
 */
package com.ibm.fluidquery.googlebigqueryphoenix.sql.lib;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

abstract class ObjectList
  implements List<Object>
{
  /** Number of elements in the list. */
  protected int count;

  public boolean contains(Object obj)
  {
    return indexOf(obj) != -1;
  }

  /**
   * idx is an int, so this calls remove(int) to drop the element by position; only the first equal
   * element goes, and false means nothing matched.
   */
  public boolean remove(Object obj)
  {
    // Get the index
    int idx = indexOf(obj);
    if (idx == -1)
      return false;
    remove(idx);
    return true;
  }

  /**
   * A null argument matches a null element; otherwise the stored element's equals decides,
   * scanning from index 0.
   */
  public int indexOf(Object obj)
  {
    final int n = size();
    for (int i = 0; i < n; i++)
    {
      Object item = get(i);
      if (item == null)
      {
        if (obj == null)
          return i;
      }
      else if (item.equals(obj))
        return i;
    }
    return -1;
  }

  /**
   * Returns true whenever objs yielded at least one element, whatever add itself returned.
   */
  public boolean appendAll(ObjectCollection objs)
  {
    boolean updated = false;
    ObjectIterator it = objs.objectIterator();
    while (it.hasNext())
    {
      updated = true;
      add(it.next());
    }
    return updated;
  }

  public boolean appendArray(Object[] objs)
  {
    boolean updated = false;
    for (int i = 0, n = objs.length; i < n; i++)
    {
      updated = true;
      add(objs[i]);
    }
    return updated;
  }

  public boolean isEmpty()
  {
    return count == 0;
  }

  /**
   * Return a string representation of the list.
   */
  public String toString()
  {
    // Sized for the header plus about three chars per element; output looks like List : size=2 {a,
    // b}.
    StringBuilder b = new StringBuilder(32 + (count * 3));

    b.append("List : size=");
    b.append(count);
    b.append(' ');
    b.append('{');
    ObjectIterator it = objectIterator();
    while (it.hasNext())
    {
      b.append((Object)it.next());
      if (it.hasNext())
      {
        b.append(',');
        b.append(' ');
      }
    }
    b.append('}');

    return b.toString();
  }

  /**
   * Internal iterator class supporting the ObjectIterator protocol.
   */
  private class ObjectListIterator
    implements ObjectIterator
  {
    /** Current position. */
    int position = 0;

    /** Set once remove() has been called since the last next(). */
    boolean canRemove;


    /**
     * Reads count live, so removals made through this iterator are seen at once.
     */
    public boolean hasNext()
    {
      return position < count;
    }

    public Object next()
    {
      if (position < count)
      {
        canRemove = false;
        Object next = get(position);
        position++;
        return next;
      }
      throw new NoSuchElementException();
    }

    /**
     * Only object traversal is supported; nextInt, nextLong and insert always throw.
     */
    public int nextInt()
    {
      throw new NoSuchElementException();
    }

    public long nextLong()
    {
      throw new NoSuchElementException();
    }

    /**
     * Removes the element last returned by next and steps position back so the following element
     * is not skipped; a second call before next, or a call before any next, throws.
     */
    public void remove()
    {
      if (canRemove)
        throw new NoSuchElementException("Iterator");
      canRemove = true;
      if (position != 0)
      {
        ObjectList.this.remove(position - 1);
        position--;
      }
      else
        throw new NoSuchElementException();
    }

    public void insert(Object next)
    {
      throw new NoSuchElementException();
    }

  }; // ObjectListIterator

  public ObjectIterator objectIterator()
  {
    return new ObjectListIterator();
  }

  /**
   * Returns the same ObjectListIterator, so its remove rules also hold for plain Iterator use.
   */
  public Iterator iterator()
  {
    return objectIterator();
  }
}
